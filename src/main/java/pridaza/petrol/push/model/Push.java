/*
 * ORMLite entity for the push table; each received push is stored as its type and raw JSON body,
 * and a reader must parse the body according to the type.
 */
package pridaza.petrol.push.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A received push, kept for the push history. The type is "text", "image" or "gas_prices", and
 * the body is the payload as JSON.
 */
@DatabaseTable(tableName = "push")
public class Push {

    /**
     * Boxed, so it stays null until ORMLite assigns the generated key on insert.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String type;

    @DatabaseField
    private String body;

    /**
     * When the push was received. The history is ordered by this column.
     */
    @DatabaseField
    private Date inserted;

    public Push() {
        // ORMLite needs a no-arg constructor
    }

    public Push(String type, String body) {
        this.type = type;
        this.body = body;
        // Stamped at construction, so creating the Push at receipt time gives it its place in the
        // history.
        this.inserted = new Date();
    }

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    public Date getDate() {
        return inserted;
    }
}
