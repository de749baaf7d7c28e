/*
 * One ORMLite row per pair of info and image, written by storeImages.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/** Links an info to one of its images; order is the image's place among them. */
@DatabaseTable
public class ImageInfo {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private Image image;
    @DatabaseField(foreign = true)
    private InfoItem infoItem;
    @DatabaseField
    private int order;

    public ImageInfo() {
    }

    /**
     * The id is "<info id>_<image id>", for example "15_4". Storing that pair again replaces the
     * row, and order then takes the image's new index in the info's list.
     */
    public ImageInfo(Image image, InfoItem infoItem, int order) {
        this.id = infoItem.getId() + "_" + image.getId();
        this.image = image;
        this.infoItem = infoItem;
        this.order = order;
    }

    public Image getImage() {
        return image;
    }
}
