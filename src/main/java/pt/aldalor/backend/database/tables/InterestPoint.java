/*
 * A map point stored by ORMLite and passed between screens as a Parcelable, with Item supplying
 * id, title, html and link. BackOffice.getInterestPoints saves it as it comes and links its images
 * through ImageInterestPoint.
 */
package pt.aldalor.backend.database.tables;

import android.os.Parcel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A point of interest on the map. latitude and longitude are decimal degrees as text; distance
 * (metres from the user) is filled locally, not by the back office.
 */
@DatabaseTable
public class InterestPoint extends Item {

    public static final Creator<InterestPoint> CREATOR = new Creator<InterestPoint>() {
        @Override
        public InterestPoint createFromParcel(Parcel in) {
            return new InterestPoint(in);
        }

        @Override
        public InterestPoint[] newArray(int size) {
            return new InterestPoint[size];
        }
    };

    @DatabaseField
    private String location;
    /**
     * Kept as the text the back office sends; nothing in these classes parses it.
     */
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String longitude;
    /**
     * A boxed Long, so a point with no computed distance stays null, through a Parcel as well.
     */
    @DatabaseField
    private Long distance;
    @DatabaseField
    private Integer orderValue;

    public InterestPoint() {
    }

    protected InterestPoint(Parcel in) {
        super(in);
        location = in.readString();
        latitude = in.readString();
        longitude = in.readString();
        // Same order as writeToParcel; readValue restores a null distance or orderValue as null.
        distance = (Long) in.readValue(Long.class.getClassLoader());
        orderValue = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(location);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeValue(distance);
        dest.writeValue(orderValue);
    }

    /** Points have no date. */
    @Override
    public String getStartDate() {
        // With a null start date, the inherited getFormatedDate passes null to format and shows an
        // empty string.
        return null;
    }

    public String getLocation() {
        return location;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
