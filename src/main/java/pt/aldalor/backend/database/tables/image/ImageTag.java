/*
 * One ORMLite row per pair of tag and image; getTags writes it through storeImages.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.tag.Tag;

/** Links a tag to one of its images; order is the image's place among them. */
@DatabaseTable
public class ImageTag {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private Image image;
    @DatabaseField(foreign = true)
    private Tag tag;
    @DatabaseField
    private int order;

    public ImageTag() {
    }

    /**
     * Keyed "<tag id>_<image id>", for example "3_8", so createOrUpdate keeps one row per pair and
     * refreshes its order.
     */
    public ImageTag(Image image, Tag tag, int order) {
        this.id = tag.getId() + "_" + image.getId();
        this.image = image;
        this.tag = tag;
        this.order = order;
    }

    public Image getImage() {
        return image;
    }
}
