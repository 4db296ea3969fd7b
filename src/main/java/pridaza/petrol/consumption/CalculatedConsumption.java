package pridaza.petrol.consumption;

import java.util.ArrayList;

/**
 * Wrapper for calculated consumption. Holds the average, the array of values,
 * driven kilometers and money spent.
 * @see ConsumptionCalculator
 * @see pridaza.petrol.consumption.db.model.TableConsumptionEntry
 */
public class CalculatedConsumption {
    /**
     * Litres per 100 km, rounded to one decimal by ConsumptionCalculator.
     */
    private float average;
    private ArrayList<ConsumptionValue> values;
    private int kms;
    /**
     * Sum of entry totals divided by each entry's exchange rate. A first absolute-km entry is not
     * counted.
     */
    private float money;

    public float getAverage() {
        return average;
    }
    public void setAverage(float average) {
        this.average = average;
    }
    public ArrayList<ConsumptionValue> getValues() {
        return values;
    }
    public void setValues(ArrayList<ConsumptionValue> values) {
        this.values = values;
    }
    public int getKms() {
        return kms;
    }
    public void setKms(int kms) {
        this.kms = kms;
    }
    public float getMoney() {
        return money;
    }
    public void setMoney(float money) {
        this.money = money;
    }
}
