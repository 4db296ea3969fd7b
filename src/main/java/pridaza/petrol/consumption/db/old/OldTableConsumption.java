/*
 * ORMLite mapping of the "consumption" table in the old database, one object per fuel entry, read
 * through OldDatabaseHelper's consumption DAOs. An entry is tied to a car only by the plain number
 * car_id, so loading an entry never loads the car. Amounts and rates are single-precision floats,
 * codes are longs, and dates, notes and timestamps are raw strings. The inner Helper holds every
 * table and column name the annotations use.
 */
package pridaza.petrol.consumption.db.old;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OldTableConsumption.Helper.TABLE_NAME)
public class OldTableConsumption {

    /**
     * The key is read from _id and is never generated, so a created row must already carry its id.
     */
    @DatabaseField(columnName = Helper.KEY_ID, id = true)
    private long id;

    @DatabaseField(columnName = Helper.KEY_PORABA_ID)
    private long poraba_id;

    /**
     * A plain number, not a foreign field. Matching it to an OldTableCar id is left to the code
     * that reads both tables.
     */
    @DatabaseField(columnName = Helper.KEY_CAR_ID)
    private long car_id;

    /**
     * The entry date is stored as text, and this class does not parse or validate it.
     */
    @DatabaseField(columnName = Helper.KEY_DATE)
    private String date;

    @DatabaseField(columnName = Helper.KEY_FUEL_TYPE)
    private long fuel_type;

    /**
     * Single precision keeps about seven significant digits. For example, 45.37 is stored as
     * 45.369998931884766, so sums over many entries drift slightly from decimal totals.
     */
    @DatabaseField(columnName = Helper.KEY_LITERS)
    private float liters;

    /**
     * The field fuel_price is stored in the column fuel_price_eur.
     */
    @DatabaseField(columnName = Helper.KEY_FUEL_PRICE)
    private float fuel_price;

    /**
     * The field total_price is stored in the column total_price_eur. Nothing here checks it
     * against liters times fuel_price.
     */
    @DatabaseField(columnName = Helper.KEY_TOTAL_PRICE)
    private float total_price;

    @DatabaseField(columnName = Helper.KEY_CURRENCY)
    private String currency;

    /**
     * Kept next to currency with no conversion done in this class. It is 0 unless a value was read
     * or set.
     */
    @DatabaseField(columnName = Helper.KEY_EXCHANGE_RATE)
    private float exchange_rate;

    /**
     * Maps to kilometers_type. The relative and absolute kilometer fields below map to
     * kilometers_relative and kilometers_absolute, and all three are stored independently.
     */
    @DatabaseField(columnName = Helper.KEY_KM_TYPE)
    private long km_type;

    @DatabaseField(columnName = Helper.KEY_KM_REL)
    private long km_rel;

    @DatabaseField(columnName = Helper.KEY_KM_ABS)
    private long km_abs;

    /**
     * Tank state, gas station, location, drive type and drive mode are all stored as numbers.
     * Their meanings are not defined in this class.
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

    /**
     * Free-text notes that may be null when the column is empty.
     */
    @DatabaseField(columnName = Helper.KEY_NOTES)
    private String notes;

    @DatabaseField(columnName = Helper.KEY_CREATED)
    private String created;

    @DatabaseField(columnName = Helper.KEY_UPDATED)
    private String updated;

    /**
     * Created, updated and synced stay as raw strings, like the date.
     */
    @DatabaseField(columnName = Helper.KEY_SYNCED)
    private String synced;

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

    public long getCar_id() {
        return car_id;
    }

    public void setCar_id(long car_id) {
        this.car_id = car_id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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

    public class Helper{
        public static final String TABLE_NAME = "consumption";

        public static final String KEY_ID = "_id";
        public static final String KEY_PORABA_ID = "poraba_id";
        public static final String KEY_CAR_ID = "car_id";
        public static final String KEY_DATE = "date";
        public static final String KEY_FUEL_TYPE = "fuel_type";
        public static final String KEY_LITERS = "liters";
        public static final String KEY_FUEL_PRICE = "fuel_price_eur";
        public static final String KEY_TOTAL_PRICE = "total_price_eur";
        public static final String KEY_CURRENCY = "currency";
        public static final String KEY_EXCHANGE_RATE = "exchange_rate";
        public static final String KEY_KM_TYPE = "kilometers_type";
        public static final String KEY_KM_REL = "kilometers_relative";
        public static final String KEY_KM_ABS = "kilometers_absolute";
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
