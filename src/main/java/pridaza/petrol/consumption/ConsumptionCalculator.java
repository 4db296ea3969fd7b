/*
 * Computes fuel consumption figures for one car from its stored consumption entries. The
 * constructor looks the car up once, and getConsumptions then reads that car's entries and sorts
 * them oldest first to fill in missing absolute or relative kilometres and total the distance and
 * money. It then takes an overall average from all counted fills, re-sorts the entries newest
 * first to give each one its own average, and wraps everything in a CalculatedConsumption. Derived
 * kilometres and averages are set only on the loaded entry objects; no update is issued here.
 */
package pridaza.petrol.consumption;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableConsumptionEntry;
import pridaza.petrol.essentials.Utils;

import hirondelle.date4j.DateTime;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper for calculating consumption for a car.
 * @see ConsumptionValue
 * @see CalculatedConsumption
 */
public class ConsumptionCalculator {

    //for logs
    private static final String TAG = "ConsumptionCalculatorTAG";
    //car to calculate consumption for
    private TableCar car;
    //data needed to operate
    private long carId;
    private Context context;

    /**
     * Constructor.
     * @param context
     * @param carId
     */
    public ConsumptionCalculator(Context context, long carId) {
        this.context = context;
        this.carId = carId;

        // A null car here makes getConsumptions return an empty result instead of querying
        // entries.
        this.car = FastDb.getCarWithId(context, carId);
    }

    /**
     * Main calculator function that works with TableConsumptionEntry.
     * @return result wrapped for logical organization
     * @see TableConsumptionEntry
     */
    public CalculatedConsumption getConsumptions() {

        // Fields that are never set keep their defaults, so an empty result has 0 kms and 0 money.
        CalculatedConsumption result = new CalculatedConsumption();

        try {

            long t = System.currentTimeMillis();
            // Init
            if (this.car == null) {
                // With no car, the values list is empty rather than null. Callers only see null
                // values if the query throws.
                result.setAverage(0);
                result.setValues(new ArrayList<ConsumptionValue>());
            } else {
                //consumption calculation input/output
                ArrayList<ConsumptionValue> values = new ArrayList<ConsumptionValue>();

                // DB connector
                Dao<TableConsumptionEntry, Long> consumptionsDao = Utils
                        .getHelper(this.context).getConsumptionDao();

                // Prepare / fill the values
                List<TableConsumptionEntry> entries = consumptionsDao
                        .queryBuilder().where()
                        .eq("car_id", this.carId)
                        .query();

                int kmsDriven = 0;
                float moneySpent = 0;


                // Compute absolute and relative kms and consumptions
                // Sort ascending by buy date
                Collections.sort(entries,
                        new Comparator<TableConsumptionEntry>() {
                            @Override
                            public int compare(TableConsumptionEntry a,
                                               TableConsumptionEntry b) {
                                String aDate = a.getBuy_date();
                                String bDate =  b.getBuy_date();
                                DateTime aDatetime = new DateTime(aDate);
                                DateTime bDatetime = new DateTime(bDate);
                                // Equal dates compare as 0, and Collections.sort is stable, so
                                // such entries keep the order the query returned them in.
                                int compare = aDatetime.compareTo(bDatetime);
                                if(compare==0){//tie-break, again by buy date
                                    aDate = a.getBuy_date();
                                    bDate =  b.getBuy_date();
                                    aDatetime = new DateTime(aDate);
                                    bDatetime = new DateTime(bDate);
                                    compare = aDatetime.compareTo(bDatetime);
                                }
                                return compare;
                            }
                        });

                long kmAbsAll = 0;
                // Only the first entry, and only if it is an odometer reading, serves as the
                // starting baseline.
                boolean isFirst = true;
                TableConsumptionEntry previousEntry = null;
                long kmsTotal;


                for (TableConsumptionEntry entry : entries) {

                    // kmAbsTotal keeps the odometer value as stored, before the loop below can
                    // overwrite km_abs. Later, absolute entries report this value as their
                    // kilometres.
                    if(entry.getKm_type() == 0){
                        entry.isAbs = true;//this kms data is absolute
                        entry.kmAbsTotal = entry.getKm_abs();
                    }

                    // A first entry that is not km_type 0 goes through this branch with kmAbsAll
                    // still 0. In that case its absolute value becomes just its relative
                    // kilometres.
                    if(!(isFirst && entry.getKm_type() == 0)){//if it is not first kms data
                        //set absolute value if relative exist
                        if(entry.getKm_abs() < 1){
                            // Example: the previous baseline is 10000 and this trip has km_rel
                            // 350, so km_abs becomes 10350.
                            entry.setKm_abs(entry.getKm_rel() + kmAbsAll);
                        }
                        //calculate relative km if 0
                        if((entry.getKm_rel() < 1) & (entry.getTank_state() != 0)){
                            // Example: the previous km_abs is 10000 and this reading is 10500 with
                            // no relative value, so km_rel becomes 500. Entries with tank state 0
                            // are left with km_rel 0.
                            if(kmAbsAll==0) entry.setKm_rel(entry.getKm_abs());
                            else entry.setKm_rel(entry.getKm_abs() - previousEntry.getKm_abs());
                        }
                        // An odometer reading is the new baseline as well.
                        kmAbsAll = entry.getKm_abs();
                        kmsDriven+=entry.getKm_rel();
                    }else{ // if it is first kms data
                        // The baseline entry adds neither kilometres nor money to the totals.
                        isFirst = false;
                        previousEntry = entry;
                        kmAbsAll = entry.getKm_abs();
                        continue;
                    }


                    // Prices are divided by the stored exchange rate, so money is summed in one
                    // currency.
                    moneySpent += entry.getTotal_price() / entry.getExchange_rate();


                    
                    isFirst = false;
                    previousEntry = entry;
                }
                


                // Only entries with positive relative kilometres and a nonzero tank state count
                // towards the overall average.
                long kmAll = 0;  float litresAll = 0; //general total full+empty tank approach
                for (TableConsumptionEntry entry : entries){
                    if (entry.getKm_rel() > 0 && entry.getTank_state() != 0){
                        litresAll += entry.getLiters();
                        kmAll += entry.getKm_rel();
                    }

                }
                // This is float division, so kmAll 0 gives NaN (or Infinity) instead of an
                // exception. Math.round later turns NaN into 0.
                float average = litresAll/(float)kmAll;


                //Sort descending by buy date for the per-entry consumption.
                Collections.sort(entries,
                        new Comparator<TableConsumptionEntry>() {
                            @Override
                            public int compare(TableConsumptionEntry a,
                                               TableConsumptionEntry b) {
                                String aDate = a.getBuy_date();
                                String bDate =  b.getBuy_date();
                                DateTime aDatetime = new DateTime(aDate);
                                DateTime bDatetime = new DateTime(bDate);
                                int compare = aDatetime.compareTo(bDatetime);
                                if(compare==0){//tie-break, again by buy date
                                    aDate = a.getBuy_date();
                                    bDate =  b.getBuy_date();
                                    aDatetime = new DateTime(aDate);
                                    bDatetime = new DateTime(bDate);
                                    compare = aDatetime.compareTo(bDatetime);
                                }
                                // The comparison is negated, so the newest entry comes first and
                                // each entry's older neighbours follow it.
                                return - compare;
                            }
                        });


                //calculate consumption for entire route (start and end entry)
                long allkm = 0;
                float allliters = 0;
                for(int i=0; i<entries.size();i++){
                    TableConsumptionEntry entry = entries.get(i);
                    // Entries with tank state 2 are folded into the nearest newer entry that is
                    // not state 2, and they get avg 0 themselves.
                    if(entry.getTank_state() != 2){
                        allkm = entry.getKm_rel();
                        allliters = entry.getLiters();
                        for(int j=i+1; j<entries.size(); j++){
                            TableConsumptionEntry olderEntry = entries.get(j);
                            if(olderEntry.getTank_state() != 2){
                                break;
                            }
                            allkm+=olderEntry.getKm_rel();
                            allliters+=olderEntry.getLiters();
                        }
                        // Example: a newer entry of 40 L over 500 km plus one older state-2 entry
                        // of 10 L over 100 km gives 50/600*100 = 8.33 L per 100 km.
                        entry.setAvg(allliters/allkm*100);
                    }else{
                        entry.setAvg(0);
                    }


                    // Absolute entries report their odometer reading, while the others report the
                    // distance of that trip.
                    if(entry.isAbs){
                        kmsTotal = entry.kmAbsTotal;
                    }else{
                        kmsTotal = entry.getKm_rel();
                    }

                    // Values are added in newest-first order, matching the descending sort above.
                    values.add(new ConsumptionValue(
                            entry.getBuy_date(),
                            entry.getAvg(),
                            entry.getKm_abs(),
                            kmsTotal,
                            entry.getLiters(),
                            entry.getTotal_price(),
                            entry.getId()));
                    Log.w("petrol", "rel:" +entry.getKm_rel() + " # " + entry.getAvg());
                }
                result.setValues(values);

                // Converts litres per km into litres per 100 km, rounded to one decimal. Example:
                // 45 L over 600 km gives 0.075, Math.round(75) = 75, so the average is 7.5.
                result.setAverage(Math.round(1000 * average) / 10.0f);
                result.setKms(kmsDriven);
                result.setMoney(moneySpent);

                Log.w("petrol", "Calculating consumption: "
                        + (System.currentTimeMillis() - t) + "ms");
            }
        } catch (SQLException e) {
            // On a database error the partly filled result is still returned. If the query itself
            // failed, values stays null.
            e.printStackTrace();
        }

        return result;
    }
}
