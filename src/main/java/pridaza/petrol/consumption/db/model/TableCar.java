/*
 * Maps one row of the car table for ORMLite: each annotated field becomes a column named by a
 * nested Helper constant, and the getters and setters only copy values in and out. A car points to
 * its owning TableUser through the user_id column. It is the parent of two foreign collections,
 * consumption entries and expense categories, which ORMLite fills from the car field of those
 * classes. Dates are kept as strings and flag-like values as longs, and the class converts or
 * checks none of them.
 */
package pridaza.petrol.consumption.db.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TableCar.Helper.TABLE_NAME)
public class TableCar {

    /**
     * Column holding the owning user's id. It is public so other code can name the column without
     * repeating the string, and the user field below takes its columnName from it.
     */
    public static final String USER_ID_FIELD_NAME = "user_id";

    /**
     * The database assigns the id when a car is created. allowGeneratedIdInsert means a non-zero
     * id set beforehand is inserted as given, while an id left at 0 is treated as unset and
     * generated.
     */
    @DatabaseField(generatedId = true, columnName = Helper.KEY_ID, allowGeneratedIdInsert = true)
    private long id;

    /**
     * A plain number with no foreign link; nothing in this class ties it to another table.
     */
    @DatabaseField(columnName = Helper.KEY_PORABA_ID)
    private long poraba_id;

    /**
     * brand_id and model_id are plain numbers, not ORMLite foreign fields, so loading a car does
     * not load a TableCarBrand or TableCarModel; these have to be fetched separately by id.
     */
    @DatabaseField(columnName = Helper.KEY_BRAND_ID)
    private long brand_id;

    @DatabaseField(columnName = Helper.KEY_MODEL_ID)
    private long model_id;

    @DatabaseField(columnName = Helper.KEY_MODEL_INFO)
    private String model_info;

    @DatabaseField(columnName = Helper.KEY_FUEL_TYPE)
    private long fuel_id;

    @DatabaseField(columnName = Helper.KEY_YEAR)
    private long year;

    @DatabaseField(columnName = Helper.KEY_CCM)
    private long ccm;

    @DatabaseField(columnName = Helper.KEY_KW)
    private long kw;

    /**
     * The Helper names pair these four columns as a last-change time and km and a change time and
     * km. Times are strings and km values are longs, and this class never relates one to another.
     */
    @DatabaseField(columnName = Helper.KEY_OIL_LAST_CHANGE_TIME)
    private String oil_lct;
    @DatabaseField(columnName = Helper.KEY_OIL_LAST_CHANGE_KM)
    private long oil_lck;
    @DatabaseField(columnName = Helper.KEY_OIL_CHANGE_TIME)
    private String oil_ct;
    @DatabaseField(columnName = Helper.KEY_OIL_CHANGE_KM)
    private long oil_ck;

    /**
     * is_public, show_location and is_default are longs, and no accessor turns them into a
     * boolean, so readers compare the raw number.
     */
    @DatabaseField(columnName = Helper.KEY_IS_PUBLIC)
    private long is_public;

    @DatabaseField(columnName = Helper.KEY_SHOW_LOCATION)
    private long show_location;

    @DatabaseField(columnName = Helper.KEY_IS_DEFAULT)
    private long is_default;

    /**
     * Free text with no format enforced and nothing filled in automatically; ORMLite saves
     * whatever string or null is assigned.
     */
    @DatabaseField(columnName = Helper.KEY_CREATED)
    private String created;
    @DatabaseField(columnName = Helper.KEY_UPDATED)
    private String updated;
    @DatabaseField(columnName = Helper.KEY_SYNCED)
    private String synced;

    /**
     * ORMLite fills this when a car is read through a DAO, matching the TableCar-typed car field
     * of TableConsumptionEntry. It is lazy by default, so iterating it runs a query, and it is
     * null on a car built with new.
     */
    @ForeignCollectionField
    public ForeignCollection<TableConsumptionEntry> consumption_entries;

    /**
     * Filled the same way through the car field of TableExpensesCategory.
     */
    @ForeignCollectionField
    public ForeignCollection<TableExpensesCategory> expensesCategories;

    /**
     * Only the user's id is stored. foreignAutoRefresh makes each loaded car run an extra query to
     * fill the whole TableUser.
     */
    @DatabaseField(
            columnName = USER_ID_FIELD_NAME,
            foreign = true, foreignAutoRefresh = true)
    private TableUser user;

    public TableCar() {
        // ORMLite needs a no-arg constructor
    }

    public TableUser getUser() {
        return user;
    }

    public void setUser(TableUser user) {
        this.user = user;
    }

    public long getIs_public() {
        return is_public;
    }

    public long getIs_default() {
        return is_default;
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

    public long getFuel_id() {
        return fuel_id;
    }

    public void setFuel_id(long fuel_id) {
        this.fuel_id = fuel_id;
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

    public String getOil_lct() {
        return oil_lct;
    }

    public void setOil_lct(String oil_lct) {
        this.oil_lct = oil_lct;
    }

    public long getOil_lck() {
        return oil_lck;
    }

    public void setOil_lck(long oil_lck) {
        this.oil_lck = oil_lck;
    }

    public String getOil_ct() {
        return oil_ct;
    }

    public void setOil_ct(String oil_ct) {
        this.oil_ct = oil_ct;
    }

    public long getOil_ck() {
        return oil_ck;
    }

    public void setOil_ck(long oil_ck) {
        this.oil_ck = oil_ck;
    }

    /**
     * Returns long despite the is prefix, so this is not a boolean property accessor; it gives the
     * same value as getIs_public.
     */
    public long isIs_public() {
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

    public long isIs_default() {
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

    /**
     * Holds compile-time String constants, which annotation attributes require. Changing a value
     * renames the table or column ORMLite maps.
     */
    public class Helper {

        public static final String TABLE_NAME = "car";

        public static final String KEY_ID = "_id";
        public static final String KEY_PORABA_ID = "poraba_id";
        public static final String KEY_BRAND_ID = "brand_id";
        public static final String KEY_MODEL_ID = "model_id";
        public static final String KEY_FUEL_TYPE = "fuel_id";
        public static final String KEY_MODEL_INFO = "model_info";
        public static final String KEY_YEAR = "year";
        public static final String KEY_CCM = "ccm";
        public static final String KEY_KW = "kw";
        public static final String KEY_OIL_CHANGE_KM = "oil_ck";
        public static final String KEY_OIL_CHANGE_TIME = "oil_ct";
        public static final String KEY_OIL_LAST_CHANGE_KM = "oil_lck";
        public static final String KEY_OIL_LAST_CHANGE_TIME = "oil_lct";
        public static final String KEY_IS_PUBLIC = "is_public";
        public static final String KEY_SHOW_LOCATION = "show_location";
        public static final String KEY_IS_DEFAULT = "is_default";
        public static final String KEY_CREATED = "created";
        public static final String KEY_UPDATED = "updated";
        public static final String KEY_SYNCED = "synced";

    }
}
