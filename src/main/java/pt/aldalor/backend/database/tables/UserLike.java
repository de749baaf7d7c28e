/*
 * An ORMLite row per user and liked item; ORMLite uses the empty constructor.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A like of the user on an info ("Info") or calendar event ("Calendar"). */
@DatabaseTable
public class UserLike {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private int itemId;
    @DatabaseField
    private int userId;
    @DatabaseField
    private String itemType;

    public UserLike() {
    }

    /**
     * The id joins type, item and user, so the same like always maps to one row. For example,
     * event 12 and user 5 give "Calendar_12_5". Any Item that is not a CalendarItem counts as
     * "Info".
     */
    public UserLike(Item item, int userId) {
        this.itemId = item.getId();
        this.userId = userId;
        this.itemType = item instanceof CalendarItem ? "Calendar" : "Info";
        this.id = itemType + "_" + itemId + "_" + userId;
    }
}
