/*
 * Maps one row of the consumption_entry table for ORMLite, with each annotated field stored under
 * the column named by its Helper constant. An entry belongs to one TableCar through the car_id
 * column, and the car's consumption_entries collection is built from that link. avg, kmAbsTotal
 * and isAbs carry no annotation, so they live only on the object in memory. Accessors copy values
 * without checks or derived results.
 */
package pridaza.petrol.consumption.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TableConsumptionEntry.Helper.TABLE_NAME)
public class TableConsumptionEntry {

    /**
     * Column holding the owning car's id. TableExpensesCategory declares its own constant with the
     * same string.
     */
    public static final String CAR_ID_FIELD_NAME = "car_id";

    /**
     * Generated by the database on create, unless a non-zero id has been set first.
     */
    @DatabaseField(generatedId = true, columnName = Helper.KEY_ID, allowGeneratedIdInsert = true)
    private long id;

    @DatabaseField(columnName = Helper.KEY_PORABA_ID)
    private long poraba_id;

    /**
     * The date is stored as text with no format enforced, so any ordering on this column compares
     * strings.
     */
    @DatabaseField(columnName = Helper.KEY_DATE)
    private String buy_date;

    @DatabaseField(columnName = Helper.KEY_FUEL_TYPE)
    private long fuel_type;

    /**
     * liters, fuel_price and total_price are independent floats: setting 40 liters at 1.5 does not
     * make total_price 60. total_price keeps whatever was last assigned, which is 0 on a fresh
     * object. A float also holds most decimal prices only approximately; 1.1, for instance,
     * becomes the nearest binary value.
     */
    @DatabaseField(columnName = Helper.KEY_LITERS)
    private float liters;

    @DatabaseField(columnName = Helper.KEY_FUEL_PRICE)
    private float fuel_price;

    @DatabaseField(columnName = Helper.KEY_TOTAL_PRICE)
    private float total_price;

    /**
     * The currency is free text, and the paired exchange_rate float is 0 when it was never set.
     */
    @DatabaseField(columnName = Helper.KEY_CURRENCY)
    private String currency;

    @DatabaseField(columnName = Helper.KEY_EXCHANGE_RATE)
    private float exchange_rate;

    /**
     * km_type, km_rel and km_abs are stored side by side; no setter updates one from another.
     */
    @DatabaseField(columnName = Helper.KEY_KM_TYPE)
    private long km_type;

    @DatabaseField(columnName = Helper.KEY_KM_REL)
    private long km_rel;

    @DatabaseField(columnName = Helper.KEY_KM_ABS)
    private long km_abs;

    /**
     * tank_state, gas_station, location, drive_type and drive_mode are plain numbers with no
     * foreign link, so nothing here resolves them to other rows.
     */
    @DatabaseField(columnName = Helper.KEY_TANK_STATE)
    private long tank_state;

    @DatabaseField(columnName = Helper.KEY_GAS_STATION)
    private long gas_station;

    @DatabaseField(columnName = Helper.KEY_LOCATION)
    private long location;

    @DatabaseField(columnName = Helper.KEY_DRIVE_TYPE)
    private long drive_type;

    @DatabaseField(columnName = Helper.KEY_DRIVE_MODE)
    private long drive_mode;

    @DatabaseField(columnName = Helper.KEY_NOTES)
    private String notes;

    @DatabaseField(columnName = Helper.KEY_CREATED)
    private String created;
    @DatabaseField(columnName = Helper.KEY_UPDATED)
    private String updated;
    @DatabaseField(columnName = Helper.KEY_SYNCED)
    private String synced;

    /**
     * Only the car's id is stored. foreignAutoRefresh makes every loaded entry query its car, and
     * that car in turn loads its user, so reading many entries adds queries per row.
     */
    @DatabaseField(columnName = CAR_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    private TableCar car;


    public TableCar getCar() {
        return car;
    }

    public void setCar(TableCar car) {
        this.car = car;
    }

    /*
     * Not saved in database
     * */
    private float avg;
    /**
     * Every object loaded from the database starts with kmAbsTotal 0 and isAbs false, because
     * these fields are set only by code that assigns them directly. The explicit false equals the
     * default.
     */
    public long kmAbsTotal;
    public boolean isAbs = false;


    public TableConsumptionEntry() {
        // ORMLite needs a no-arg constructor
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPoraba_id() {
        return poraba_id;
    }

    public void setPoraba_id(long poraba_id) {
        this.poraba_id = poraba_id;
    }

    public String getBuy_date() {
        return buy_date;
    }

    public void setBuy_date(String buy_date) {
        this.buy_date = buy_date;
    }

    public long getFuel_type() {
        return fuel_type;
    }

    public void setFuel_type(long fuel_type) {
        this.fuel_type = fuel_type;
    }

    public float getLiters() {
        return liters;
    }

    public void setLiters(float liters) {
        this.liters = liters;
    }

    public float getFuel_price() {
        return fuel_price;
    }

    public void setFuel_price(float fuel_price) {
        this.fuel_price = fuel_price;
    }

    public float getTotal_price() {
        return total_price;
    }

    public void setTotal_price(float total_price) {
        this.total_price = total_price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getExchange_rate() {
        return exchange_rate;
    }

    public void setExchange_rate(float exchange_rate) {
        this.exchange_rate = exchange_rate;
    }

    public long getKm_type() {
        return km_type;
    }

    public void setKm_type(long km_type) {
        this.km_type = km_type;
    }

    public long getKm_rel() {
        return km_rel;
    }

    public void setKm_rel(long km_rel) {
        this.km_rel = km_rel;
    }

    public long getKm_abs() {
        return km_abs;
    }

    public void setKm_abs(long km_abs) {
        this.km_abs = km_abs;
    }

    public long getTank_state() {
        return tank_state;
    }

    public void setTank_state(long tank_state) {
        this.tank_state = tank_state;
    }

    public long getGas_station() {
        return gas_station;
    }

    public void setGas_station(long gas_station) {
        this.gas_station = gas_station;
    }

    public long getLocation() {
        return location;
    }

    public void setLocation(long location) {
        this.location = location;
    }

    public long getDrive_type() {
        return drive_type;
    }

    public void setDrive_type(long drive_type) {
        this.drive_type = drive_type;
    }

    public long getDrive_mode() {
        return drive_mode;
    }

    public void setDrive_mode(long drive_mode) {
        this.drive_mode = drive_mode;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getSynced() {
        return synced;
    }

    public void setSynced(String synced) {
        this.synced = synced;
    }

    /**
     * Returns whatever was last passed to setAvg, or 0; the class never computes it from liters or
     * km.
     */
    public float getAvg() {
        return avg;
    }

    public void setAvg(float avg) {
        this.avg = avg;
    }

    /**
     * Holds compile-time column names for the annotations above; renaming one changes the column
     * ORMLite maps.
     */
    public class Helper {

        public static final String TABLE_NAME = "consumption_entry";

        public static final String KEY_ID = "_id";
        public static final String KEY_PORABA_ID = "poraba_id";
        public static final String KEY_DATE = "buy_date";
        public static final String KEY_FUEL_TYPE = "fuel_type";
        public static final String KEY_LITERS = "liters";
        public static final String KEY_FUEL_PRICE = "fuel_price";
        public static final String KEY_TOTAL_PRICE = "total_price";
        public static final String KEY_CURRENCY = "currency";
        public static final String KEY_EXCHANGE_RATE = "exchange_rate";
        public static final String KEY_KM_TYPE = "km_type";
        public static final String KEY_KM_REL = "km_rel";
        public static final String KEY_KM_ABS = "km_abs";
        public static final String KEY_TANK_STATE = "tank_state";
        public static final String KEY_GAS_STATION = "gas_station";
        public static final String KEY_LOCATION = "location";
        public static final String KEY_DRIVE_TYPE = "drive_type";
        public static final String KEY_DRIVE_MODE = "drive_mode";
        public static final String KEY_NOTES = "notes";
        public static final String KEY_CREATED = "created";
        public static final String KEY_UPDATED = "updated";
        public static final String KEY_SYNCED = "synced";

    }
}
