/*
 * Carries one info in three forms: the Gson target of the back office JSON, an ORMLite row, and a
 * Parcelable. BackOffice.storeInfo strips the accents from category and stores the row. It then
 * turns options into Option rows and tags into TagInfo links; neither list is parcelled. Reading a
 * row fills optionsStored eagerly, and getAllOptions prefers it over the JSON list.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.database.tables.tag.Tag;

/**
 * An info (news, article, contact, quiz question, ...) of a theme, as the back office sends it.
 * Dates come in the back office format "yyyy-MM-dd'T'HH:mm:ss".
 */
@DatabaseTable
public class InfoItem extends Item {

    /**
     * Lets unparcelling rebuild an InfoItem rather than the abstract Item.
     */
    public static final Creator<InfoItem> CREATOR = new Creator<InfoItem>() {
        @Override
        public InfoItem createFromParcel(Parcel in) {
            return new InfoItem(in);
        }

        @Override
        public InfoItem[] newArray(int size) {
            return new InfoItem[size];
        }
    };

    /**
     * storeInfo rewrites this through stripAccents before the row is saved, so the stored value
     * carries no accents.
     */
    @DatabaseField
    private String category;
    /**
     * Boxed so a missing subcategory stays null; writeValue keeps that null through a Parcel.
     */
    @DatabaseField
    private Integer subcategory;
    @DatabaseField
    private String subcategoryName;
    @DatabaseField
    private String tag;
    @DatabaseField(columnName = "start_date")
    private String startDate;
    @DatabaseField(columnName = "start_hour")
    private String startHour;
    @DatabaseField
    private String endDate;
    /**
     * The publication timestamp that getFormatedDate shows in place of the start date.
     */
    @DatabaseField
    private String createdOn;
    @DatabaseField
    private String lastUpdate;
    @DatabaseField(columnName = "HIGHLIGHTED")
    private boolean highlighted;
    @DatabaseField
    private boolean showTitle;
    @DatabaseField
    private Integer orderValue;
    @DatabaseField
    private int likes;

    /**
     * ORMLite fills this from the Option rows that point to this info as soon as the info is
     * queried. Gson and the Parcel constructor leave it null.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Option> optionsStored;

    /** Only in the back office JSON: stored as Option rows (optionsStored) and TagInfo rows. */
    private List<Option> options;
    /**
     * May stay null: unlike getOptions, getTags hands back null as it is, and storeInfo reaches it
     * only through null-safe calls.
     */
    private List<Tag> tags;

    public InfoItem() {
    }

    /**
     * Mirrors writeToParcel field for field after Item's part; the two lists must stay in the same
     * order.
     */
    protected InfoItem(Parcel in) {
        super(in);
        category = in.readString();
        // readValue with the Integer class loader gives back the null or Integer that writeValue
        // wrote.
        subcategory = (Integer) in.readValue(Integer.class.getClassLoader());
        subcategoryName = in.readString();
        tag = in.readString();
        startDate = in.readString();
        startHour = in.readString();
        endDate = in.readString();
        createdOn = in.readString();
        lastUpdate = in.readString();
        highlighted = in.readInt() == 1;
        showTitle = in.readInt() == 1;
        orderValue = (Integer) in.readValue(Integer.class.getClassLoader());
        likes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(category);
        dest.writeValue(subcategory);
        dest.writeString(subcategoryName);
        dest.writeString(tag);
        dest.writeString(startDate);
        dest.writeString(startHour);
        dest.writeString(endDate);
        dest.writeString(createdOn);
        dest.writeString(lastUpdate);
        dest.writeInt(highlighted ? 1 : 0);
        dest.writeInt(showTitle ? 1 : 0);
        dest.writeValue(orderValue);
        dest.writeInt(likes);
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Integer getSubcategory() {
        return subcategory;
    }

    public String getSubcategoryName() {
        return subcategoryName;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public ForeignCollection<Option> getOptionsStored() {
        return optionsStored;
    }

    /**
     * A missing options list yields a fresh empty list, so storeInfo can loop over it without a
     * null check.
     */
    public List<Option> getOptions() {
        return options != null ? options : new ArrayList<Option>();
    }

    public List<Tag> getTags() {
        return tags;
    }

    /** An info shows the day it was published. */
    @Override
    public String getFormatedDate() {
        // Through Item.format, a null createdOn shows as nothing and an unparsable one shows as it
        // came.
        return format(createdOn);
    }

    /** The stored options, or for an item not read from the database those of the JSON. */
    public Iterable<Option> getAllOptions() {
        // After parcelling, both collections are null and this yields an empty list.
        return optionsStored != null ? optionsStored : getOptions();
    }
}
