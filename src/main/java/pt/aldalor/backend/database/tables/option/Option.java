/*
 * An ORMLite row owned by either an info or a calendar event through one of two foreign columns;
 * the other column stays null.
 */
package pt.aldalor.backend.database.tables.option;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.InfoItem;

/**
 * An extra name/value of an info or calendar item ("Autor", "Subtitle", ...), as the back office
 * sends it in the item's "options".
 */
@DatabaseTable
public class Option {

    /**
     * The database generates this id, so an option from the back office has no identity here.
     * storeInfo and storeCalendarItem create options anew and delete the owner's old ones first,
     * so options do not pile up.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String value;
    @DatabaseField(foreign = true)
    private InfoItem infoItem;
    @DatabaseField(foreign = true)
    private CalendarItem calendarItem;

    public Option() {
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setInfoItem(InfoItem infoItem) {
        this.infoItem = infoItem;
    }

    public void setCalendarItem(CalendarItem calendarItem) {
        this.calendarItem = calendarItem;
    }
}
