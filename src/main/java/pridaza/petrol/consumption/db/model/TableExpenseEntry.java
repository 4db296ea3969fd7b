/*
 * Maps one row of the expense_entry table for ORMLite: a price with currency and exchange rate, a
 * km reading, notes and text timestamps. Each expense links to a TableExpensesCategory through the
 * expenses_category_id column, which is what fills that category's expense_entries collection. The
 * category in turn points to a TableCar, so an expense reaches its car only through its category.
 * Accessors copy values without checks.
 */
package pridaza.petrol.consumption.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TableExpenseEntry.Helper.TABLE_NAME)
public class TableExpenseEntry {

    /**
     * Column holding the owning category's id; the category field below takes its columnName from
     * it.
     */
    public static final String CATEGORY_ID_FIELD_NAME = "expenses_category_id";

    /**
     * Generated by the database on create, unless a non-zero id has been set first.
     */
    @DatabaseField(generatedId = true, columnName = Helper.KEY_ID, allowGeneratedIdInsert = true)
    private long id;

    @DatabaseField(columnName = Helper.KEY_PORABA_ID)
    private long poraba_id;

    @DatabaseField(columnName = Helper.KEY_DATE)
    private String buy_date;

    /**
     * price and exchange_rate are stored as given and nothing here multiplies them, so a price of
     * 20 with a rate of 1.2 is saved as 20 and 1.2. Both are 0 when never set.
     */
    @DatabaseField(columnName = Helper.KEY_PRICE)
    private float price;

    @DatabaseField(columnName = Helper.KEY_CURRENCY)
    private String currency;

    @DatabaseField(columnName = Helper.KEY_EXCHANGE_RATE)
    private float exchange_rate;

    /**
     * A single long. It has no tie to the km fields of TableConsumptionEntry.
     */
    @DatabaseField(columnName = Helper.KEY_KM)
    private long km;

    @DatabaseField(columnName = Helper.KEY_NOTES)
    private String notes;

    /**
     * The timestamps are free text; ORMLite saves the assigned string, or null, unchanged.
     */
    @DatabaseField(columnName = Helper.KEY_CREATED)
    private String created;
    @DatabaseField(columnName = Helper.KEY_UPDATED)
    private String updated;
    @DatabaseField(columnName = Helper.KEY_SYNCED)
    private String synced;

    /**
     * foreignAutoRefresh loads the full category on each query, and that category auto-refreshes
     * its car, so reading one expense can set off further lookups.
     */
    @DatabaseField(
            columnName = CATEGORY_ID_FIELD_NAME,
            foreign = true, foreignAutoRefresh = true)
    private TableExpensesCategory category;


    public TableExpensesCategory getCategory() {
        return category;
    }

    public void setCategory(TableExpensesCategory category) {
        this.category = category;
    }

    public TableExpenseEntry() {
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

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getExchange_rate() {
        return exchange_rate;
    }

    public void setExchange_rate(float exchange_rate) {
        this.exchange_rate = exchange_rate;
    }

    public long getKm() {
        return km;
    }

    public void setKm(long km) {
        this.km = km;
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

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Compile-time constants, which annotation attributes require; the table and column names
     * ORMLite uses come from here.
     */
    public class Helper {

        public static final String TABLE_NAME = "expense_entry";

        public static final String KEY_ID = "_id";
        public static final String KEY_PORABA_ID = "poraba_id";
        public static final String KEY_IS_PUBLIC = "is_public";
        public static final String KEY_DATE = "buy_date";
        public static final String KEY_PRICE = "price";
        public static final String KEY_CURRENCY = "currency";
        public static final String KEY_EXCHANGE_RATE = "exchange_rate";
        public static final String KEY_KM = "km";
        public static final String KEY_NOTES = "notes";
        public static final String KEY_CREATED = "created";
        public static final String KEY_UPDATED = "updated";
        public static final String KEY_SYNCED = "synced";

    }
}
