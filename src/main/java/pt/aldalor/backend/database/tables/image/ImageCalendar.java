/*
 * One ORMLite row per pair of event and image, written by storeImages.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.CalendarItem;

/** Links a calendar event to one of its images; order is the image's place among them. */
@DatabaseTable
public class ImageCalendar {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private Image image;
    @DatabaseField(foreign = true)
    private CalendarItem calendarItem;
    @DatabaseField
    private int order;

    public ImageCalendar() {
    }

    /**
     * The id joins the event id and the image id, so event 7 with image 3 gives "7_3". Storing the
     * same pair again updates its order instead of adding a row.
     */
    public ImageCalendar(Image image, CalendarItem calendarItem, int order) {
        this.id = calendarItem.getId() + "_" + image.getId();
        this.image = image;
        this.calendarItem = calendarItem;
        this.order = order;
    }

    public Image getImage() {
        return image;
    }
}
