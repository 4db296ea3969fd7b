/*
 * ORMLite entity for the "user" table, holding a single account record: a device uid, two username
 * and password pairs, a token, two sync marker strings, a default car id and the cars that belong
 * to this user. Each column name comes from a constant in the inner Helper class, so renaming a
 * constant renames the column that is read and written. The no-argument constructor sets six
 * string fields to empty strings, so a newly built user stores those as text rather than null. The
 * two sync strings get no default and stay null until they are set.
 */
package pridaza.petrol.consumption.db.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user")
public class TableUser {

    /**
     * With generatedId, the database assigns the id when a row is created with id 0.
     * allowGeneratedIdInsert also lets a caller create a row with an explicit non-zero id, which
     * is kept as given.
     */
    @DatabaseField(columnName = Helper.KEY_ID, generatedId = true, allowGeneratedIdInsert = true)
    private long id;

    @DatabaseField(columnName = Helper.KEY_UID)
    private String uid;

    @DatabaseField(columnName = Helper.KEY_PORABA_USERNAME)
    private String poraba_username;

    @DatabaseField(columnName = Helper.KEY_PORABA_PASSWORD)
    private String poraba_password;

    @DatabaseField(columnName = Helper.KEY_MOJPETROL_USERNAME)
    private String mojpetrol_username;

    @DatabaseField(columnName = Helper.KEY_MOJPETROL_PASSWORD)
    private String mojpetrol_password;

    /**
     * The field is named getMojpetrol_token, so its accessors are getGetMojpetrol_token and
     * setGetMojpetrol_token. It is stored in the KEY_MOJPETROL_TOKEN column.
     */
    @DatabaseField(columnName = Helper.KEY_MOJPETROL_TOKEN)
    private String getMojpetrol_token;

    /**
     * No column exists for this field in the user table. ORMLite fills it from TableCar rows whose
     * foreign field refers to this user, and it is null on an object built with the constructor
     * and never read from the database.
     */
    @ForeignCollectionField
    private ForeignCollection<TableCar> cars;

    @DatabaseField(columnName = Helper.KEY_LATEST_DOWNLOAD_SYNC)
    private String latest_download_sync;

    @DatabaseField(columnName = Helper.KEY_LATEST_UPLOAD_SYNC)
    private String latest_upload_sync;

    /**
     * This is a plain number, not a foreign reference, so nothing checks that it matches a car in
     * cars. It is 0 until it is set.
     */
    @DatabaseField(columnName = Helper.KEY_DEFAULT_CAR_ID)
    private long default_car_id;

    /**
     * ORMLite needs this no-argument constructor to build objects when it reads rows. Column
     * values loaded afterwards overwrite these empty-string defaults.
     */
    public TableUser (){
        setGetMojpetrol_token("");
        setMojpetrol_password("");
        setPoraba_password("");
        setPoraba_username("");
        setUid("");
        setMojpetrol_username("");
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPoraba_username() {
        return poraba_username;
    }

    public void setPoraba_username(String poraba_username) {
        this.poraba_username = poraba_username;
    }

    public String getPoraba_password() {
        return poraba_password;
    }

    public void setPoraba_password(String poraba_password) {
        this.poraba_password = poraba_password;
    }

    public String getMojpetrol_username() {
        return mojpetrol_username;
    }

    public void setMojpetrol_username(String mojpetrol_username) {
        this.mojpetrol_username = mojpetrol_username;
    }

    public String getMojpetrol_password() {
        return mojpetrol_password;
    }

    public void setMojpetrol_password(String mojpetrol_password) {
        this.mojpetrol_password = mojpetrol_password;
    }

    public String getGetMojpetrol_token() {
        return getMojpetrol_token;
    }

    public void setGetMojpetrol_token(String getMojpetrol_token) {
        this.getMojpetrol_token = getMojpetrol_token;
    }

    public ForeignCollection<TableCar> getCars() {
        return cars;
    }

    public void setCars(ForeignCollection<TableCar> cars) {
        this.cars = cars;
    }

    public String getLatest_download_sync() {
        return latest_download_sync;
    }

    public void setLatest_download_sync(String latest_download_sync) {
        this.latest_download_sync = latest_download_sync;
    }

    public String getLatest_upload_sync() {
        return latest_upload_sync;
    }

    public void setLatest_upload_sync(String latest_upload_sync) {
        this.latest_upload_sync = latest_upload_sync;
    }

    public long getDefault_car_id() {
        return default_car_id;
    }

    public void setDefault_car_id(long default_car_id) {
        this.default_car_id = default_car_id;
    }

    public class Helper {

        public static final String TABLE_NAME = "user";

        public static final String KEY_ID = "_id";
        public static final String KEY_UID = "unique_device_id";
        public static final String KEY_PORABA_USERNAME = "poraba_username";
        public static final String KEY_PORABA_PASSWORD = "poraba_password";
        public static final String KEY_MOJPETROL_USERNAME = "mojpetrol_username";
        public static final String KEY_MOJPETROL_PASSWORD = "mojpetrol_password";
        public static final String KEY_MOJPETROL_TOKEN = "mojpetrol_token";
        public static final String KEY_LATEST_DOWNLOAD_SYNC = "latest_download_sync";
        public static final String KEY_LATEST_UPLOAD_SYNC = "latest_upload_sync";
        public static final String KEY_DEFAULT_CAR_ID = "default_car_id";
    }
}
