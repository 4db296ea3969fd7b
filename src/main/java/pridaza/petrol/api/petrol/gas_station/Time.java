package pridaza.petrol.api.petrol.gas_station;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One line of a station's working hours: the days it covers and the hours, e.g. WORKDAYS and
 * "06:00-22:00".
 */
public class Time implements Parcelable {

    private Timetable.Dates date;
    private String time;

    public static final Creator<Time> CREATOR = new Creator<Time>() {
        @Override
        public Time createFromParcel(Parcel source) {
            return new Time(source);
        }

        @Override
        public Time[] newArray(int size) {
            return new Time[size];
        }
    };

    public Time() {
    }

    private Time(Parcel in) {
        this();
        // A null date travels as a null name.
        String name = in.readString();
        if (name != null) {
            date = Timetable.Dates.valueOf(name);
        }
        time = in.readString();
    }

    public Timetable.Dates getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(date == null ? null : date.name());
        dest.writeString(time);
    }
}
