/*
 * Dialog fragment with a 24-hour time picker that reports the chosen time to its host activity.
 * onAttach requires the activity to implement OnRouteTimeSetListener. onCreate reads the start
 * time in epoch milliseconds from the ARGS_TIME argument, and onTimeSet hands the choice to the
 * listener as a Date.
 */
package pridaza.petrol.traffic.route;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DialogTimePicker extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {

    public static final String ARGS_TIME = "time";
    private Calendar mTime;

    public interface OnRouteTimeSetListener {
        public void onTimeSet(Date time);
    }

    private OnRouteTimeSetListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity is the only receiver of the result; an activity that does not
            // implement the interface fails at attach with a message naming it.
            mListener = (OnRouteTimeSetListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(String.format("Activity (%s) must implement OnRouteTimeSetListener", activity.toString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mTime = new GregorianCalendar();
        // Arguments must be set before the dialog is shown; without ARGS_TIME the picker starts at
        // the current time.
        Date time = new Date(args.getLong(ARGS_TIME, System.currentTimeMillis()));
        mTime.setTime(time);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the given time as the default values for the picker
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, mTime.get(Calendar.HOUR_OF_DAY), mTime.get(Calendar.MINUTE), true);
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The chosen hour and minute are set on today's date with the current seconds kept, so
        // picking 18:05 yields today at 18:05.
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.HOUR_OF_DAY, hourOfDay);
        gc.set(Calendar.MINUTE, minute);
        mListener.onTimeSet(gc.getTime());
    }
}
