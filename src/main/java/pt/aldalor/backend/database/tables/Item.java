/*
 * Gives the content rows their shared id, title, html and link columns and the head of their
 * Parcel layout. Subclasses call this class's Parcel constructor and writeToParcel first, so the
 * base fields always lead the Parcel. getFormatedDate builds on the abstract getStartDate.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pt.aldalor.backend.database.tables.image.Image;

/**
 * Common columns of the content rows (info, calendar, interest points). Not a table itself:
 * each subclass gets these columns in its own table. The entities double as the back office's
 * JSON: Gson fills the fields by name. Rows are Parcelable so lists of them can
 * be kept in a Bundle; the options and images are not parcelled.
 */
public abstract class Item implements Parcelable {

    /**
     * The back office's id serves as primary key, so createOrUpdate replaces an item already
     * stored with the same id.
     */
    @DatabaseField(id = true)
    protected int id;
    @DatabaseField
    protected String title;
    @DatabaseField
    protected String html;
    @DatabaseField
    protected String link;

    /** Only in the back office JSON: the item's images, stored in Image and the link tables. */
    protected List<Image> images;

    public Item() {
    }

    protected Item(Parcel in) {
        id = in.readInt();
        title = in.readString();
        html = in.readString();
        link = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(html);
        dest.writeString(link);
    }

    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getHtml() {
        return html;
    }

    public String getLink() {
        return link;
    }

    public List<Image> getImages() {
        // Never null. An item read from the database or from a Parcel has no images list and gets
        // a new empty one.
        return images != null ? images : new ArrayList<Image>();
    }

    public abstract String getStartDate();

    /** The date shown for the item: its start date. */
    public String getFormatedDate() {
        return format(getStartDate());
    }

    /**
     * A date in the back office format ("yyyy-MM-dd'T'HH:mm:ss") as "dd/MM/yyyy"; any other
     * value is shown as it is.
     */
    protected static String format(String date) {
        if (date == null) return "";
        try {
            // Each call makes new formatter objects, so no parse state is shared between callers.
            // parse stops after the seconds, so a value with trailing text such as ".000Z" still
            // converts.
            return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(date));
        } catch (Exception e) {
            return date;
        }
    }
}
