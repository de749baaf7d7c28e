/*
 * One ORMLite row per pair of info and tag, written by storeInfo.
 */
package pt.aldalor.backend.database.tables.tag;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pt.aldalor.backend.database.tables.InfoItem;

/** Links an info to one of its tags. */
@DatabaseTable
public class TagInfo {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField(foreign = true)
    private InfoItem infoItem;
    @DatabaseField(foreign = true)
    private Tag tag;

    public TagInfo() {
    }

    /**
     * Keyed "<info id>_<tag id>", for example "15_3", so storeInfo can createOrUpdate it on every
     * sync without making duplicates.
     */
    public TagInfo(InfoItem infoItem, Tag tag) {
        this.id = infoItem.getId() + "_" + tag.getId();
        this.infoItem = infoItem;
        this.tag = tag;
    }
}
