/*
 * An ORMLite table holding nothing but its Integer key; ORMLite builds its rows through the empty
 * constructor.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A beacon row; DBHelper only creates and drops its table. */
@DatabaseTable
public class Beacon {

    @DatabaseField(id = true)
    private Integer id;

    public Beacon() {
    }
}
