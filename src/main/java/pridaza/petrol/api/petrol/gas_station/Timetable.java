package pridaza.petrol.api.petrol.gas_station;

import android.os.Parcel;
import android.os.Parcelable;

import pridaza.petrol.R;

import java.util.List;

/**
 * Working hours of one station from /gas-station/timetable, as calculated by the server: whether
 * the station is open now and its list of opening times.
 */
public class Timetable implements Parcelable {

    private OtCalculated otCalculated;

    public static final Creator<Timetable> CREATOR = new Creator<Timetable>() {
        @Override
        public Timetable createFromParcel(Parcel source) {
            return new Timetable(source);
        }

        @Override
        public Timetable[] newArray(int size) {
            return new Timetable[size];
        }
    };

    public Timetable() {
    }

    private Timetable(Parcel in) {
        this();
        otCalculated = in.readParcelable(OtCalculated.class.getClassLoader());
    }

    public OtCalculated getOtCalculated() {
        return otCalculated;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(otCalculated, flags);
    }

    /**
     * The days a {@link Time} applies to. Gson maps the JSON string to the constant of the same
     * name. OPENED means open round the clock and has no hours.
     */
    public static enum Dates {

        OPENED(R.string.non_stop),
        EVERY_DAY(R.string.vsak_dan),
        WORKDAYS(R.string.vsak_delavnik),
        MONDAYS(R.string.vsak_delovni_ponedeljek),
        TUESDAYS(R.string.vsak_delovni_torek),
        WEDNESDAYS(R.string.vsako_delovno_sredo),
        THURSDAYS(R.string.vsak_delovni_cetrtek),
        FRIDAYS(R.string.vsak_delovni_petek),
        SATURDAYS(R.string.sobote),
        SUNDAYS(R.string.nedelje),
        HOLIDAYS(R.string.prazniki),
        SUNDAYS_AND_HOLIDAYS(R.string.nedelje_in_prazniki);

        private int stringResource;

        private Dates(int stringResource) {
            this.stringResource = stringResource;
        }

        /**
         * Label of these days.
         */
        public int getStringResource() {
            return stringResource;
        }
    }

    /**
     * The calculated state: open right now or not, and the opening times.
     */
    public static class OtCalculated implements Parcelable {

        private boolean open;
        private List<Time> times;

        public static final Creator<OtCalculated> CREATOR = new Creator<OtCalculated>() {
            @Override
            public OtCalculated createFromParcel(Parcel source) {
                return new OtCalculated(source);
            }

            @Override
            public OtCalculated[] newArray(int size) {
                return new OtCalculated[size];
            }
        };

        public OtCalculated() {
        }

        private OtCalculated(Parcel in) {
            this();
            open = in.readByte() != 0;
            times = in.createTypedArrayList(Time.CREATOR);
        }

        public boolean isOpen() {
            return open;
        }

        public List<Time> getTimes() {
            return times;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (open ? 1 : 0));
            dest.writeTypedList(times);
        }
    }
}
