/*
 * An ORMLite table with only a String primary key; ORMLite creates its rows through the empty
 * constructor.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A points row; DBHelper only creates and drops its table. */
@DatabaseTable
public class Points {

    @DatabaseField(id = true)
    private String id;

    public Points() {
    }
}
