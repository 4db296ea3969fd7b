package pridaza.petrol.api.petrol.gas_station;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A station property of /gas-station/properties (car wash, shop, ...), used to filter stations.
 * The natural order is by the label val.
 */
public class Filter implements Parcelable, Comparable<Filter> {

    private String id;
    private String val;

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel source) {
            return new Filter(source);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    public Filter() {
    }

    private Filter(Parcel in) {
        this();
        id = in.readString();
        val = in.readString();
    }

    public String getId() {
        return id;
    }

    /**
     * Label shown to the user, in the language the properties were requested in.
     */
    public String getVal() {
        return val;
    }

    @Override
    public int compareTo(Filter another) {
        return val.compareTo(another.val);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(val);
    }
}
