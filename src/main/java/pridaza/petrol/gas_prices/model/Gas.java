/*
 * Holds one fuel price record: its update time, priceNeto, price, tax, exciseDuty and taxCo2. It
 * can travel between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order: the time first, then the five floats.
 * Records compare by update time, which the widget providers use to pick the newest entry for a
 * fuel.
 */
package pridaza.petrol.gas_prices.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Gas implements Parcelable, Comparable<Gas> {

    private Date updated;
    private float priceNeto;
    private float price;
    private float tax;
    private float exciseDuty;
    private float taxCo2;

    public Gas() {

    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them; any mismatch would shift
     * every later float. A stored time above -1 becomes a Date. The -1 sentinel, or any earlier
     * time, leaves updated null.
     */
    private Gas(Parcel in) {
        this();

        long date = in.readLong();

        if (date > -1) {
            updated = new Date(date);
        }
        priceNeto = in.readFloat();
        price = in.readFloat();
        tax = in.readFloat();
        exciseDuty = in.readFloat();
        taxCo2 = in.readFloat();
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    public float getPriceNeto() {
        return priceNeto;
    }

    public void setPriceNeto(float priceNeto) {
        this.priceNeto = priceNeto;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getTax() {
        return tax;
    }

    public void setTax(float tax) {
        this.tax = tax;
    }

    public float getExciseDuty() {
        return exciseDuty;
    }

    public void setExciseDuty(float exciseDuty) {
        this.exciseDuty = exciseDuty;
    }

    public float getTaxCo2() {
        return taxCo2;
    }

    public void setTaxCo2(float taxCo2) {
        this.taxCo2 = taxCo2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A Parcel long cannot be null, so -1 marks a missing update time.
        if (updated == null) {
            parcel.writeLong(-1);
        }
        else {
            parcel.writeLong(updated.getTime());
        }

        parcel.writeFloat(priceNeto);
        parcel.writeFloat(price);
        parcel.writeFloat(tax);
        parcel.writeFloat(exciseDuty);
        parcel.writeFloat(taxCo2);
    }

    /**
     * Orders by update time, so Collections.reverseOrder() puts the newest record first. Both
     * records need a non-null updated, or this throws NullPointerException.
     */
    @Override
    public int compareTo(Gas another) {
        return getUpdated().compareTo(another.getUpdated());
    }

    public static final Parcelable.Creator<Gas> CREATOR = new Creator<Gas>() {
        @Override
        public Gas createFromParcel(Parcel parcel) {
            return new Gas(parcel);
        }

        @Override
        public Gas[] newArray(int i) {
            return new Gas[i];
        }
    };
}
