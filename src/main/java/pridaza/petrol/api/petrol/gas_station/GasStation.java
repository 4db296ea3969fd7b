package pridaza.petrol.api.petrol.gas_station;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * One gas station of /gas-station/calculated. Parcelable so it can travel in Intents.
 */
public class GasStation implements Parcelable {

    private long id;
    private String title;
    private Location location;
    private String phone;
    private String fax;
    private List<String> propertiesIds;
    private String imageUri;

    public static final Creator<GasStation> CREATOR = new Creator<GasStation>() {
        @Override
        public GasStation createFromParcel(Parcel source) {
            return new GasStation(source);
        }

        @Override
        public GasStation[] newArray(int size) {
            return new GasStation[size];
        }
    };

    public GasStation() {
    }

    private GasStation(Parcel in) {
        this();
        // Read in the order writeToParcel writes.
        id = in.readLong();
        title = in.readString();
        location = in.readParcelable(Location.class.getClassLoader());
        phone = in.readString();
        fax = in.readString();
        propertiesIds = in.createStringArrayList();
        imageUri = in.readString();
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Location getLocation() {
        return location;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    /**
     * Ids of the station's properties, matching {@link Filter#getId()}.
     */
    public List<String> getPropertiesIds() {
        return propertiesIds;
    }

    public String getImageUri() {
        return imageUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeParcelable(location, flags);
        dest.writeString(phone);
        dest.writeString(fax);
        dest.writeStringList(propertiesIds);
        dest.writeString(imageUri);
    }

    /**
     * Position and address of a station.
     */
    public static class Location implements Parcelable {

        private double lat;
        private double lon;
        private String address;

        public static final Creator<Location> CREATOR = new Creator<Location>() {
            @Override
            public Location createFromParcel(Parcel source) {
                return new Location(source);
            }

            @Override
            public Location[] newArray(int size) {
                return new Location[size];
            }
        };

        public Location() {
        }

        private Location(Parcel in) {
            this();
            lat = in.readDouble();
            lon = in.readDouble();
            address = in.readString();
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public String getAddress() {
            return address;
        }

        /**
         * A new map position from lat and lon on every call.
         */
        public LatLng getLatLng() {
            return new LatLng(lat, lon);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(lat);
            dest.writeDouble(lon);
            dest.writeString(address);
        }
    }
}
