/*
 * Parcelable record of one fuel's old and new price, so a push payload can travel in an Intent or
 * Bundle. writeToParcel and the private Parcel constructor must write and read the same fields in
 * the same order: name, old price, new price.
 */
package pridaza.petrol.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Price change of one fuel in a gas price push. The name is a fuel key such as gas95 or diesel.
 */
public class GasPrice implements Parcelable {

    private String name;
    private float oldPrice;
    private float newPrice;

    /**
     * Android rebuilds instances from a parcel through this field, which Parcelable requires to be
     * public static and named CREATOR.
     */
    public static final Creator<GasPrice> CREATOR = new Creator<GasPrice>() {
        @Override
        public GasPrice createFromParcel(Parcel source) {
            return new GasPrice(source);
        }

        @Override
        public GasPrice[] newArray(int size) {
            return new GasPrice[size];
        }
    };

    public GasPrice() {
    }

    private GasPrice(Parcel in) {
        this();
        name = in.readString();
        oldPrice = in.readFloat();
        newPrice = in.readFloat();
    }

    public String getName() {
        return name;
    }

    public float getOldPrice() {
        return oldPrice;
    }

    public float getNewPrice() {
        return newPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeFloat(oldPrice);
        dest.writeFloat(newPrice);
    }
}
