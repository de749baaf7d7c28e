/*
 * An ORMLite row of one tab, replaced by id whenever getSubcategories brings it again.
 */
package pt.aldalor.backend.database.tables;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A subcategory (a tab) of a theme. theme is stored without accents, as it is queried. */
@DatabaseTable(tableName = "Subcategory")
public class SubCategoryItem {

    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String title;
    @DatabaseField
    private String theme;
    @DatabaseField
    private Integer orderValue;

    public SubCategoryItem() {
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTheme() {
        return theme;
    }

    /**
     * getSubcategories overwrites the JSON value with the requested theme without accents, so
     * every tab of one request carries the same theme.
     */
    public void setTheme(String theme) {
        this.theme = theme;
    }
}
