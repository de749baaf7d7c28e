/*
 * An ORMLite row of one image, shared by every item that links to it, with ImageDao as its DAO.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image of the back office: sourceLink is its address, path the local file it is saved to
 * once downloaded. Items reach their images through the Image* link tables.
 */
@DatabaseTable(daoClass = ImageDao.class)
public class Image {

    /**
     * The back office's id; storeImages names the local file after it.
     */
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private String sourceLink;
    @DatabaseField
    private String path;

    public Image() {
    }

    public Integer getId() {
        return id;
    }

    public String getSourceLink() {
        return sourceLink;
    }

    /** The address the image is downloaded from. */
    public String getUrl() {
        return sourceLink;
    }

    public String getPath() {
        return path;
    }

    /**
     * storeImages sets this to image_<id> under the app's files directory before it stores the
     * row.
     */
    public void setPath(String path) {
        this.path = path;
    }
}
