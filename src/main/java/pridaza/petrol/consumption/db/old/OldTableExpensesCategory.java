/*
 * Maps each row of the old database's expenses_categories table to one object through ORMLite. The
 * nested Helper holds the table and column names, and the @DatabaseField annotations read them, so
 * renaming a column means changing only its Helper constant. The row values are held in private
 * fields and reached through plain getters and setters, with no logic between them.
 */
package pridaza.petrol.consumption.db.old;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Car expense category from the old database.
 */
@DatabaseTable(tableName = OldTableExpensesCategory.Helper.TABLE_NAME)
public class OldTableExpensesCategory {
    // Define keys of table
    public class Helper {
        public static final String TABLE_NAME = "expenses_categories";
        public static final String KEY_ID = "_id";
        public static final String KEY_PORABA_ID = "poraba_id";
        public static final String KEY_CAR_ID = "car_id";
        public static final String KEY_PUBLIC = "public";
        public static final String KEY_NAME = "name";
        public static final String KEY_CREATED = "created";
        public static final String KEY_UPDATED = "updated";
        public static final String KEY_SYNCED = "synced";
    }

    /**
     * id = true makes the _id column this table's primary key for ORMLite, so lookups and updates
     * by id use it.
     */
    @DatabaseField(columnName = Helper.KEY_ID, id = true)
    private long id;
    @DatabaseField(columnName = Helper.KEY_PORABA_ID)
    private long poraba_id;
    @DatabaseField(columnName = Helper.KEY_CAR_ID)
    private long car_id;
    /**
     * The public flag is kept as a long number, not a boolean, and is passed through the accessors
     * unchanged.
     */
    @DatabaseField(columnName = Helper.KEY_PUBLIC)
    private long is_public;
    @DatabaseField(columnName = Helper.KEY_NAME)
    private String name;
    /**
     * The created, updated and synced columns are kept as raw strings, and nothing here parses
     * them.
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

    public long getCar_id() {
        return car_id;
    }

    public void setCar_id(long car_id) {
        this.car_id = car_id;
    }

    public long getIs_public() {
        return is_public;
    }

    public void setIs_public(long is_public) {
        this.is_public = is_public;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
