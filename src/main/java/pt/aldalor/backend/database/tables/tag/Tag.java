/*
 * An ORMLite row of one tag, replaced by id in getTags and storeInfo.
 */
package pt.aldalor.backend.database.tables.tag;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import pt.aldalor.backend.database.tables.image.Image;

/** A tag of the back office; infos carry theirs in "tags" (stored as TagInfo rows). */
@DatabaseTable
public class Tag {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;

    /** Only in the back office JSON: stored in Image and ImageTag. */
    private List<Image> images;

    public Tag() {
    }

    public int getId() {
        return id;
    }

    /**
     * May be null when the JSON held no images; getTags treats that as an empty list.
     */
    public List<Image> getImages() {
        return images;
    }
}
