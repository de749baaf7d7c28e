/*
 * An ORMLite table of an int key and a category text, with no accessors.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** An image of a category (e.g. "Images360"). */
@DatabaseTable
public class ImageItem {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String category;

    public ImageItem() {
    }
}
