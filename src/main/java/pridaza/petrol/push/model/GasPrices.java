/*
 * Wraps an array of GasPrice so it can travel in a Parcel, such as inside an Intent or Bundle.
 * writeToParcel and the private Parcel constructor, reached through CREATOR, must stay symmetric.
 */
package pridaza.petrol.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable list of {@link GasPrice}
 */
public class GasPrices implements Parcelable {

    private GasPrice[] prices;

    public static final Creator<GasPrices> CREATOR = new Creator<GasPrices>() {
        @Override
        public GasPrices createFromParcel(Parcel source) {
            return new GasPrices(source);
        }

        @Override
        public GasPrices[] newArray(int size) {
            return new GasPrices[size];
        }
    };

    public GasPrices() {
    }

    private GasPrices(Parcel in) {
        this();
        // readParcelableArray returns a Parcelable[], which cannot be cast to GasPrice[], so the
        // elements are copied into a new typed array. GasPrice's class loader is passed so the
        // elements can be rebuilt.
        Parcelable[] array = in.readParcelableArray(GasPrice.class.getClassLoader());
        prices = new GasPrice[array.length];
        System.arraycopy(array, 0, prices, 0, array.length);
    }

    public GasPrice[] getPrices() {
        return prices;
    }

    public void setPrices(GasPrice[] prices) {
        this.prices = prices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelableArray(prices, flags);
    }
}
