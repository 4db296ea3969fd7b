/*
 * ORMLite mapping of the "cars" table in the old database, one object per car row, read through
 * OldDatabaseHelper's car DAOs. Column names come from the inner Helper constants. Several fields
 * carry names that differ from their columns, so the Helper key, not the field name, says which
 * column is used. Flags and codes are stored as long, and the created, updated and synced values
 * as raw strings, with no parsing or checking in this class.
 */
package pridaza.petrol.consumption.db.old;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OldTableCar.Helper.TABLE_NAME)
public class OldTableCar {

    /**
     * With id = true and no generation, the database does not assign this key. It takes the _id
     * value from the stored row, and it must be set by hand before a create.
     */
    @DatabaseField(columnName = Helper.KEY_ID, id = true)
    private long id = 0;

    /**
     * A separate numeric column kept next to _id. It is 0 on an object that has not been read from
     * a row.
     */
    @DatabaseField(columnName = Helper.KEY_PORABA_ID)
    private long poraba_id = 0;

    @DatabaseField(columnName = Helper.KEY_BRAND_ID)
    private long brand_id;

    /**
     * The field model_id is stored in the column type_id.
     */
    @DatabaseField(columnName = Helper.KEY_TYPE_ID)
    private long model_id;

    /**
     * The free-text field model_info is stored in the column model.
     */
    @DatabaseField(columnName = Helper.KEY_MODEL)
    private String model_info;

    /**
     * Fuel type is stored as a number. The mapping of each value is not defined in this class.
     */
    @DatabaseField(columnName = Helper.KEY_FUEL_TYPE)
    private long fuel_type = 0;

    @DatabaseField(columnName = Helper.KEY_YEAR)
    private long year = 0;

    @DatabaseField(columnName = Helper.KEY_CCM)
    private long ccm = 0;

    /**
     * The field kw is stored in the column power.
     */
    @DatabaseField(columnName = Helper.KEY_POWER)
    private long kw = 0;

    /**
     * The three oil fields map to oil_change_last, oil_change_time and oil_change_km, in that
     * order.
     */
    @DatabaseField(columnName = Helper.KEY_OIL_CHANGE_LAST)
    private long oil_lct = 0;

    @DatabaseField(columnName = Helper.KEY_OIL_CHANGE_TIME)
    private long oil_ct = 0;

    @DatabaseField(columnName = Helper.KEY_OIL_CHANGE_KM)
    private long oil_ck = 0;

    /**
     * The field is_public is stored in the column public, and show_location in show_location. Both
     * are numeric flags that start at 0.
     */
    @DatabaseField(columnName = Helper.KEY_SHOW_PUBLIC)
    private long is_public = 0;

    @DatabaseField(columnName = Helper.KEY_SHOW_LOCATION)
    private long show_location = 0;

    /**
     * The field is_default is stored in the column default_car. Nothing here prevents several cars
     * from having a non-zero value.
     */
    @DatabaseField(columnName = Helper.KEY_DEFAULT_CAR)
    private long is_default = 0;

    /**
     * Created, updated and synced are kept as raw strings. Sorting or comparing them as time
     * values depends on how they were written.
     */
    @DatabaseField(columnName = Helper.KEY_CREATED)
    private String created;

    @DatabaseField(columnName = Helper.KEY_UPDATED)
    private String updated;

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

    public long getBrand_id() {
        return brand_id;
    }

    public void setBrand_id(long brand_id) {
        this.brand_id = brand_id;
    }

    public long getModel_id() {
        return model_id;
    }

    public void setModel_id(long model_id) {
        this.model_id = model_id;
    }

    public String getModel_info() {
        return model_info;
    }

    public void setModel_info(String model_info) {
        this.model_info = model_info;
    }

    public long getFuel_type() {
        return fuel_type;
    }

    public void setFuel_type(long fuel_type) {
        this.fuel_type = fuel_type;
    }

    public long getYear() {
        return year;
    }

    public void setYear(long year) {
        this.year = year;
    }

    public long getCcm() {
        return ccm;
    }

    public void setCcm(long ccm) {
        this.ccm = ccm;
    }

    public long getKw() {
        return kw;
    }

    public void setKw(long kw) {
        this.kw = kw;
    }

    public long getOil_lct() {
        return oil_lct;
    }

    public void setOil_lct(long oil_lct) {
        this.oil_lct = oil_lct;
    }

    public long getOil_ct() {
        return oil_ct;
    }

    public void setOil_ct(long oil_ct) {
        this.oil_ct = oil_ct;
    }

    public long getOil_ck() {
        return oil_ck;
    }

    public void setOil_ck(long oil_ck) {
        this.oil_ck = oil_ck;
    }

    public long getIs_public() {
        return is_public;
    }

    public void setIs_public(long is_public) {
        this.is_public = is_public;
    }

    public long getShow_location() {
        return show_location;
    }

    public void setShow_location(long show_location) {
        this.show_location = show_location;
    }

    public long getIs_default() {
        return is_default;
    }

    public void setIs_default(long is_default) {
        this.is_default = is_default;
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
        public static final String TABLE_NAME = "cars";

        public static final String KEY_ID = "_id";
        public static final String KEY_PORABA_ID = "poraba_id";
        public static final String KEY_BRAND_ID = "brand_id";
        public static final String KEY_TYPE_ID = "type_id";
        public static final String KEY_MODEL = "model";
        public static final String KEY_FUEL_TYPE = "fuel_type";
        public static final String KEY_YEAR = "year";
        public static final String KEY_CCM = "ccm";
        public static final String KEY_POWER = "power";
        public static final String KEY_OIL_CHANGE_LAST = "oil_change_last";
        public static final String KEY_OIL_CHANGE_TIME = "oil_change_time";
        public static final String KEY_OIL_CHANGE_KM = "oil_change_km";
        public static final String KEY_SHOW_PUBLIC = "public";
        public static final String KEY_SHOW_LOCATION = "show_location";
        public static final String KEY_DEFAULT_CAR = "default_car";
        public static final String KEY_CREATED = "created";
        public static final String KEY_UPDATED = "updated";
        public static final String KEY_SYNCED = "synced";
    }
}
