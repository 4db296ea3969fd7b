/*
 * Maps the carBrand table: a brand has a caller-assigned id and a title. ORMLite fills
 * tableCarModels with the TableCarModel rows whose tableCarBrand column holds this brand's id.
 */
package pridaza.petrol.consumption.db.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TableCarBrand.Helper.TABLE_NAME)
public class TableCarBrand {

    /**
     * id = true, not generatedId: the caller must set the id before creating a row, and two brands
     * given the same id collide.
     */
    @DatabaseField(columnName = Helper.KEY_ID, id = true)
    private long id;

    @DatabaseField(columnName = Helper.KEY_TITLE)
    private String title;

    @ForeignCollectionField
    private ForeignCollection<TableCarModel> tableCarModels;

    public TableCarBrand() {
        // ORMLite needs a no-arg constructor
    }

    /**
     * Sets only id and title; tableCarModels stays null until ORMLite loads the brand.
     */
    public TableCarBrand(long id, String title) {
        this.id = id;
        this.title = title;
    }

    public ForeignCollection<TableCarModel> getTableCarModels() {
        return tableCarModels;
    }

    public void setTableCarModels(ForeignCollection<TableCarModel> tableCarModels) {
        this.tableCarModels = tableCarModels;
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

    public class Helper {

        public static final String TABLE_NAME = "carBrand";

        public static final String KEY_ID = "_id";
        public static final String KEY_TITLE = "title";

    }
}
