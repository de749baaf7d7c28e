/*
 * One ORMLite row per pair of interest point and image, written by storeImages.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InterestPoint;

/** Links an interest point to one of its images; order is the image's place among them. */
@DatabaseTable
public class ImageInterestPoint {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private Image image;
    @DatabaseField(foreign = true)
    private InterestPoint interestPoint;
    @DatabaseField
    private int order;

    public ImageInterestPoint() {
    }

    /**
     * The row is keyed "<point id>_<image id>", so point 2 with image 9 gives "2_9". A resync of
     * the same pair overwrites the row with the new order index instead of adding another.
     */
    public ImageInterestPoint(Image image, InterestPoint interestPoint, int order) {
        this.id = interestPoint.getId() + "_" + image.getId();
        this.image = image;
        this.interestPoint = interestPoint;
        this.order = order;
    }

    public Image getImage() {
        return image;
    }
}
