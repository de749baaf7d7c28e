/*
 * Holds one agenda event in three forms: the Gson target of the back office JSON, an ORMLite row,
 * and a Parcelable copy for Bundles. BackOffice.storeCalendarItem rewrites the dates before
 * createOrUpdate, so a row read back differs from the JSON it came from. Options reach the item
 * two ways: the JSON list options, and the eager collection optionsStored that ORMLite fills from
 * Option rows. getAllOptions picks between the two.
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

/**
 * An agenda event. The back office sends startDate and endDate as "yyyy-MM-dd'T'HH:mm:ss";
 * before storing, the start is kept in startDateFromJson and startDate becomes the day
 * ("dd/MM/yyyy", as the day lists query it), with startHour ("HH:mm") and the begin and end
 * times in milliseconds. calendarEventId is the event's id in the device calendar (0 = none).
 */
@DatabaseTable(tableName = "Calendar")
public class CalendarItem extends Item {

    /**
     * Parcelable needs a CREATOR on the concrete class; this one makes unparcelling rebuild a
     * CalendarItem rather than a bare Item.
     */
    public static final Creator<CalendarItem> CREATOR = new Creator<CalendarItem>() {
        @Override
        public CalendarItem createFromParcel(Parcel in) {
            return new CalendarItem(in);
        }

        @Override
        public CalendarItem[] newArray(int size) {
            return new CalendarItem[size];
        }
    };

    @DatabaseField(columnName = "start_date")
    private String startDate;
    @DatabaseField
    private String startHour;
    @DatabaseField
    private String endDate;
    @DatabaseField
    private String startDateFromJson;
    /**
     * A boxed Long so a row never run through storeCalendarItem can hold null; writeValue and
     * readValue carry that null through a Parcel.
     */
    @DatabaseField
    private Long beginTimeInMillis;
    /**
     * With no endDate in the JSON, storeCalendarItem copies the start time here, which gives a
     * zero-length event.
     */
    @DatabaseField
    private long endTimeInMillis;
    /**
     * storeCalendarItem carries this over from the stored copy on every sync, so re-storing an
     * event keeps its device calendar link.
     */
    @DatabaseField
    private int calendarEventId;
    @DatabaseField
    private String description;
    @DatabaseField
    private String location;
    @DatabaseField
    private String videoLink;
    @DatabaseField
    private String tag;
    @DatabaseField(columnName = "HIGHLIGHTED")
    private boolean highlighted;
    /**
     * The like and dislike calls of BackOffice overwrite this with the total the server returns.
     */
    @DatabaseField
    private int likes;

    /**
     * Eager, so ORMLite loads the event's Option rows (matched on their calendarItem_id column)
     * whenever the event is queried. It is null on an object built by Gson or from a Parcel.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<Option> optionsStored;

    /** Only in the back office JSON: stored as Option rows (optionsStored). */
    private List<Option> options;

    public CalendarItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, after Item's fields. A Parcel holds no
     * names, so a field added on one side must go in the same place on the other, or every later
     * value shifts.
     */
    protected CalendarItem(Parcel in) {
        super(in);
        startDate = in.readString();
        startHour = in.readString();
        endDate = in.readString();
        startDateFromJson = in.readString();
        beginTimeInMillis = (Long) in.readValue(Long.class.getClassLoader());
        endTimeInMillis = in.readLong();
        calendarEventId = in.readInt();
        description = in.readString();
        location = in.readString();
        videoLink = in.readString();
        tag = in.readString();
        // Booleans travel as an int: 1 reads as true and anything else as false.
        highlighted = in.readInt() == 1;
        likes = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(startDate);
        dest.writeString(startHour);
        dest.writeString(endDate);
        dest.writeString(startDateFromJson);
        dest.writeValue(beginTimeInMillis);
        dest.writeLong(endTimeInMillis);
        dest.writeInt(calendarEventId);
        dest.writeString(description);
        dest.writeString(location);
        dest.writeString(videoLink);
        dest.writeString(tag);
        dest.writeInt(highlighted ? 1 : 0);
        dest.writeInt(likes);
    }

    @Override
    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartDateFromJson() {
        return startDateFromJson;
    }

    public void setStartDateFromJson(String startDateFromJson) {
        this.startDateFromJson = startDateFromJson;
    }

    public Long getBeginTimeInMillis() {
        return beginTimeInMillis;
    }

    public void setBeginTimeInMillis(Long beginTimeInMillis) {
        this.beginTimeInMillis = beginTimeInMillis;
    }

    public long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    public int getCalendarEventId() {
        return calendarEventId;
    }

    public void setCalendarEventId(int calendarEventId) {
        this.calendarEventId = calendarEventId;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getVideoLink() {
        return videoLink;
    }

    public String getTag() {
        return tag;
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
     * Never null. A missing list gives a new empty one, so anything added to that result is lost.
     */
    public List<Option> getOptions() {
        return options != null ? options : new ArrayList<Option>();
    }

    /** The stored options, or for an item not read from the database those of the JSON. */
    public Iterable<Option> getAllOptions() {
        // A parcelled copy has both collections null, so it gets the empty list from getOptions.
        return optionsStored != null ? optionsStored : getOptions();
    }

}
