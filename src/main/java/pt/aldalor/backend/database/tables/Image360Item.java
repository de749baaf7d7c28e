/*
 * An ORMLite row of one 360 file, keyed by the back office id and replaced each time
 * getFilesByCategory brings it again.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A 360 panorama from the back office's "Images 360" files: filePath is the panorama the viewer opens. */
@DatabaseTable
public class Image360Item {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String sourceLink;
    @DatabaseField
    private String filePath;
    @DatabaseField(columnName = "order_value")
    private Integer orderValue;

    public Image360Item() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
