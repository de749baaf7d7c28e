/*
 * An ORMLite row of one advertisement, filled by Gson from the back office and replaced by id on
 * each sync. The app counts prints and clicks on the row. BackOffice.getPublicity posts every row
 * with a non-zero count and zeroes both counts once the post succeeds.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An advertisement: a bottom banner (banner = true) or a full-screen one. startDate and endDate
 * bound when it is shown (null = open); autoCloseTime is in seconds. numberOfPrints and
 * numberOfClicks are counted locally and sent back to the back office.
 */
@DatabaseTable
public class Publicity {

    /**
     * Primary key from the back office, so createOrUpdate overwrites the row of the same ad.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String url;
    @DatabaseField
    private String urlImage;
    @DatabaseField
    private boolean banner;
    @DatabaseField
    private boolean active;
    @DatabaseField
    private String startDate;
    @DatabaseField
    private String endDate;
    @DatabaseField
    private Integer orderValue;
    @DatabaseField
    private int weight;
    @DatabaseField
    private boolean autoClose;
    @DatabaseField
    private int autoCloseTime;
    /**
     * A failed post leaves both counts as they are, so they go out again with the next
     * getPublicity.
     */
    @DatabaseField
    private int numberOfPrints;
    @DatabaseField
    private int numberOfClicks;

    public Publicity() {
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String geturlImage() {
        return urlImage;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public int getAutoCloseTime() {
        return autoCloseTime;
    }

    public int getNumberOfPrints() {
        return numberOfPrints;
    }

    public void setNumberOfPrints(int numberOfPrints) {
        this.numberOfPrints = numberOfPrints;
    }

    public int getNumberOfClicks() {
        return numberOfClicks;
    }

    public void setNumberOfClicks(int numberOfClicks) {
        this.numberOfClicks = numberOfClicks;
    }
}
