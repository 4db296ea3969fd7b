/*
 * Maps the carModel table: each model has a caller-assigned id, a title and a foreign link to its
 * TableCarBrand. That link is the reverse side of the brand's tableCarModels collection.
 */
package pridaza.petrol.consumption.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TableCarModel.Helper.TABLE_NAME)
public class TableCarModel {

    @DatabaseField(columnName = Helper.KEY_ID, id = true)
    private long id;

    @DatabaseField(columnName = Helper.KEY_TITLE)
    private String title;

    /**
     * Stores the brand's id in the tableCarBrand column. With foreignAutoRefresh, reading a model
     * also queries its brand, so the brand's title is available without a separate lookup.
     */
    @DatabaseField(columnName = Helper.KEY_CAR_BRAND,
            foreign = true, foreignAutoRefresh = true)
    private TableCarBrand tableCarBrand;

    public TableCarModel() {
        // ORMLite needs a no-arg constructor
    }

    /**
     * Takes an int id, which is widened to the long field; the brand must be set separately.
     */
    public TableCarModel(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TableCarBrand getTableCarBrand() {
        return tableCarBrand;
    }

    public void setTableCarBrand(TableCarBrand tableCarBrand) {
        this.tableCarBrand = tableCarBrand;
    }

    public class Helper {

        public static final String TABLE_NAME = "carModel";

        public static final String KEY_ID = "_id";
        public static final String KEY_TITLE = "title";
        public static final String KEY_CAR_BRAND = "tableCarBrand";

    }
}
