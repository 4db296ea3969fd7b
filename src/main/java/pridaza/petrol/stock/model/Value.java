/*
 * Data point of a share price series; sorting a list of them puts them in date order regardless of
 * value or change.
 */
package pridaza.petrol.stock.model;

import java.util.Date;

/**
 * Share price on one day, with its change against the day before in percent. Ordering uses the
 * date only, so the earlier day sorts first.
 */
public class Value implements Comparable<Value> {

    private Date date;
    private float value;
    private float percentChange;

    public Value() {

    }

    public Date getDate() {
        return date;
    }

    public float getValue() {
        return value;
    }

    public float getPercentChange() {
        return percentChange;
    }

    @Override
    public int compareTo(Value another) {
        // A null date on either side throws NullPointerException; two values on the same instant
        // compare equal.
        return getDate().compareTo(another.getDate());
    }
}
