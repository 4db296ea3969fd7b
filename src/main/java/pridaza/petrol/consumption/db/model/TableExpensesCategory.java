/*
 * Maps the expenses_category table: a category has a title, a numeric is_public value and text
 * timestamps. It belongs to a TableCar through car_id and groups the TableExpenseEntry rows whose
 * expenses_category_id points to it. ORMLite fills both the car's expensesCategories collection
 * and this class's expense_entries from those foreign columns, so the three classes form a chain
 * from car to category to expense.
 */
package pridaza.petrol.consumption.db.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TableExpensesCategory.Helper.TABLE_NAME)
public class TableExpensesCategory {

    /**
     * Same string as TableConsumptionEntry.CAR_ID_FIELD_NAME, so both tables get a car_id column.
     */
    public static final String CAR_ID_FIELD_NAME = "car_id";

    /**
     * Generated by the database unless a non-zero id is set before create.
     */
    @DatabaseField(generatedId = true, columnName = Helper.KEY_ID, allowGeneratedIdInsert = true)
    private long id;

    @DatabaseField(columnName = Helper.KEY_PORABA_ID)
    private long poraba_id;

    /**
     * Kept as a long; neither getIs_public nor isIs_public turns it into a boolean.
     */
    @DatabaseField(columnName = Helper.KEY_IS_PUBLIC)
    private long is_public;

    @DatabaseField(columnName = Helper.KEY_TITLE)
    private String title;

    @DatabaseField(columnName = Helper.KEY_CREATED)
    private String created;
    @DatabaseField(columnName = Helper.KEY_UPDATED)
    private String updated;
    @DatabaseField(columnName = Helper.KEY_SYNCED)
    private String synced;

    /**
     * Auto-refreshed: each loaded category queries its car, and the car then loads its user.
     */
    @DatabaseField(
            columnName = CAR_ID_FIELD_NAME,
            foreign = true, foreignAutoRefresh = true)
    private TableCar car;

    /**
     * ORMLite fills this lazily when the category is read through a DAO, matching it through
     * TableExpenseEntry.category. It is null on a category made with new.
     */
    @ForeignCollectionField
    public ForeignCollection<TableExpenseEntry> expense_entries;

    public TableCar getCar() {
        return car;
    }

    public void setCar(TableCar car) {
        this.car = car;
    }

    public TableExpensesCategory() {
        // ORMLite needs a no-arg constructor
    }


    public long getIs_public() {
        return is_public;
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

    public long isIs_public() {
        return is_public;
    }

    public void setIs_public(long is_public) {
        this.is_public = is_public;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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
     * Compile-time constants that let the annotations above name the table and its columns.
     */
    public class Helper {

        public static final String TABLE_NAME = "expenses_category";

        public static final String KEY_ID = "_id";
        public static final String KEY_PORABA_ID = "poraba_id";
        public static final String KEY_IS_PUBLIC = "is_public";
        public static final String KEY_TITLE = "title";
        public static final String KEY_CREATED = "created";
        public static final String KEY_UPDATED = "updated";
        public static final String KEY_SYNCED = "synced";

    }
}
