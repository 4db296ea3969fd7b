/*
 * ORMLite mapping of the "expenses" table in the old database, one object per expense row, read
 * through OldDatabaseHelper's expense DAOs. An expense carries a type number, a date, a price with
 * its currency and exchange rate, a kilometer reading, notes and three timestamp strings. It has
 * no car id column.
 */
package pridaza.petrol.consumption.db.old;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OldTableExpenses.Helper.TABLE_NAME)
public class OldTableExpenses {

    /**
     * The key is read from _id and is never generated, so a created row must already carry its id.
     */
    @DatabaseField(columnName = Helper.KEY_ID, id = true)
    private long id;

    @DatabaseField(columnName = Helper.KEY_PORABA_ID)
    private long poraba_id;

    /**
     * Stored as a plain number in the column type. No foreign link to OldTableExpensesCategory is
     * declared, so categories are not loaded with an expense.
     */
    @DatabaseField(columnName = Helper.KEY_TYPE)
    private long type;

    /**
     * The field buy_date is stored in the column date, as text.
     */
    @DatabaseField(columnName = Helper.KEY_DATE)
    private String buy_date;

    /**
     * The field price is stored in the column price_eur, as a single-precision float.
     */
    @DatabaseField(columnName = Helper.KEY_PRICE)
    private float price;

    @DatabaseField(columnName = Helper.KEY_CURRENCY)
    private String currency;

    @DatabaseField(columnName = Helper.KEY_EXCHANGE_RATE)
    private float exchange_rate;

    /**
     * The field km is stored in the column kilometers.
     */
    @DatabaseField(columnName = Helper.KEY_KM)
    private long km;

    @DatabaseField(columnName = Helper.KEY_NOTES)
    private String notes;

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

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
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

    public class Helper{
        public static final String TABLE_NAME = "expenses";

        public static final String KEY_ID = "_id";
        public static final String KEY_PORABA_ID = "poraba_id";
        public static final String KEY_TYPE = "type";
        public static final String KEY_DATE = "date";
        public static final String KEY_PRICE = "price_eur";
        public static final String KEY_CURRENCY = "currency";
        public static final String KEY_EXCHANGE_RATE = "exchange_rate";
        public static final String KEY_KM = "kilometers";
        public static final String KEY_NOTES = "notes";
        public static final String KEY_CREATED = "created";
        public static final String KEY_UPDATED = "updated";
        public static final String KEY_SYNCED = "synced";
    }
}
