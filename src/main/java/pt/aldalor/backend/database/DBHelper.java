/*
 * Opens the app's SQLite database through ORMLite, creates or rebuilds its eighteen tables, and
 * gives the rest of the app one shared helper for reading and changing content. Callers get the
 * helper from getHelper, then either take a lazily cached DAO from a getter or call a query method
 * that builds ORMLite queries on those same DAOs. Images are tied to info items, calendar items,
 * interest points and tags through separate link tables. The image lookups join Image to the link
 * table chosen by the argument's runtime type, and the clear methods prune links before
 * clearUnusedImages removes images that no link points to. Most query methods catch SQLException,
 * print it and return an empty list, null, false or an empty string, so callers see no error.
 */
package pt.aldalor.backend.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pt.aldalor.backend.database.tables.Beacon;
import pt.aldalor.backend.database.tables.CalendarItem;
import pt.aldalor.backend.database.tables.Image360Item;
import pt.aldalor.backend.database.tables.ImageItem;
import pt.aldalor.backend.database.tables.InfoItem;
import pt.aldalor.backend.database.tables.InterestPoint;
import pt.aldalor.backend.database.tables.Item;
import pt.aldalor.backend.database.tables.Points;
import pt.aldalor.backend.database.tables.Publicity;
import pt.aldalor.backend.database.tables.SubCategoryItem;
import pt.aldalor.backend.database.tables.UserLike;
import pt.aldalor.backend.database.tables.image.Image;
import pt.aldalor.backend.database.tables.image.ImageCalendar;
import pt.aldalor.backend.database.tables.image.ImageDao;
import pt.aldalor.backend.database.tables.image.ImageInfo;
import pt.aldalor.backend.database.tables.image.ImageInterestPoint;
import pt.aldalor.backend.database.tables.image.ImageTag;
import pt.aldalor.backend.database.tables.option.Option;
import pt.aldalor.backend.database.tables.tag.Tag;
import pt.aldalor.backend.database.tables.tag.TagInfo;
import pt.aldalor.backend.services.BackOffice;

/**
 * Holds the SQLite open helper and the DAO cache as one process-wide object. The schema is defined
 * in onCreate and onUpgrade, and every query method reads through the getters, so each DAO is
 * built on first use and then reused.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Raising DB_VERSION makes the framework call onUpgrade on the next open, and onUpgrade drops
     * and recreates every table, so stored rows are lost on each bump.
     */
    private static final String DB_NAME = "azapp.db";
    private static final int DB_VERSION = 8;

    /**
     * Only the first call to getHelper builds this instance. Its Context and SharedPreferences are
     * kept for the life of the process, and the arguments passed on later calls are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static DBHelper instance;
    /**
     * Column name that getHighlights uses for the highlight flag on both the info table and the
     * calendar table.
     */
    private static String HIGHLIGHTED = "HIGHLIGHTED";
    /**
     * Read only in onUpgrade, where it is used to remove stored keys.
     */
    private SharedPreferences preferences;

    private DBHelper(Context context, SharedPreferences preferences) {
        super(context, DB_NAME, null, DB_VERSION);
        this.preferences = preferences;
    }

    /**
     * Synchronized so that two threads racing on the first call cannot create two helpers; after
     * that it returns the stored instance.
     */
    public static synchronized DBHelper getHelper(Context context, SharedPreferences preferences) {
        if (instance == null)
            instance = new DBHelper(context, preferences);

        return instance;
    }

    /**
     * Raw ORDER BY term that groups rows before the orderValue sort: positive values first, NULL
     * second, zero and negative last. For orderValue values 4, null, 0 and 1 the groups are 1, 2,
     * 3 and 1, so a following ascending orderValue sort yields 1, 4, null, 0.
     */
    private static String caseOrderBy = "CASE WHEN orderValue > 0 THEN 1 WHEN orderValue IS NULL THEN 2 ELSE 3 end";

    /**
     * DAO cache: each field starts null and is filled by its getter on first use, so code should
     * go through the getters rather than read the fields directly.
     */
    private Dao<InterestPoint, Integer> interestPointDao;
    private Dao<CalendarItem, Integer> calendarDao;
    private Dao<Points, String> pointsDao;
    private Dao<SubCategoryItem, Integer> subcategoryDao;
    private Dao<InfoItem, Integer> infoDao;
    private ImageDao<Image, Integer> imageDao;
    private Dao<ImageInfo, String> imageInfoDao;
    private Dao<ImageCalendar, String> imageCalendarDao;
    private Dao<ImageInterestPoint, String> imageInterestPointDao;
    private Dao<Publicity, Integer> publicityDao;
    private Dao<ImageItem, Integer> imageItemDao;
    private Dao<Option, Integer> extraOptionDao;
    private Dao<Beacon, Integer> beaconDao;
    private Dao<UserLike, String> userLikesDao;
    private Dao<Image360Item, Integer> image360Dao;
    private Dao<ImageTag, String> imageTagDao;
    private Dao<Tag, Integer> tagDao;
    private Dao<TagInfo, String> tagInfoDao;

    /**
     * Runs when the database has no schema yet, and again from onUpgrade after the drop.
     * createTableIfNotExists leaves existing tables alone, so a repeated call does not fail on
     * them. A SQLException is rethrown unchecked, so the open fails instead of leaving the app
     * with missing tables.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {

            Log.i(DBHelper.class.getName(), "onCreate");

            TableUtils.createTableIfNotExists(connectionSource, CalendarItem.class);
            TableUtils.createTableIfNotExists(connectionSource, InfoItem.class);
            TableUtils.createTableIfNotExists(connectionSource, SubCategoryItem.class);
            TableUtils.createTableIfNotExists(connectionSource, Option.class);
            TableUtils.createTableIfNotExists(connectionSource, Image.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageCalendar.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, Beacon.class);
            TableUtils.createTableIfNotExists(connectionSource, Image360Item.class);
            TableUtils.createTableIfNotExists(connectionSource, UserLike.class);
            TableUtils.createTableIfNotExists(connectionSource, InterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageInterestPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, Publicity.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageItem.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageTag.class);
            TableUtils.createTableIfNotExists(connectionSource, Points.class);
            TableUtils.createTableIfNotExists(connectionSource, Tag.class);
            TableUtils.createTableIfNotExists(connectionSource, TagInfo.class);
        } catch (SQLException e) {
            Log.e(DBHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs when the stored version is below DB_VERSION. Whatever the two versions are, it ends by
     * dropping every table and calling onCreate, so all stored rows are discarded; the preference
     * removals in the first block are not undone by the drop.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int olderVersion, int newVersion) {
        try {
            Log.i(DBHelper.class.getName(), "onUpgrade + olderVersion: " + olderVersion + " newVersion: " + newVersion);
            // Upgrades from version 1 also remove two stored preference keys. This block runs
            // before the drop, while the old tables still exist for the ALTER statements.
            if (olderVersion < 2) {
                getSubcategoryDao().executeRaw("ALTER TABLE `Subcategory` ADD COLUMN orderValue INTEGER;");
                preferences.edit().remove("LastInfoSubcategoryArtigos").apply();
                getCalendarDao().executeRaw("ALTER TABLE `Calendar` ADD COLUMN likes INTEGER;");
                getCalendarDao().executeRaw("ALTER TABLE `Calendar` ADD COLUMN videoLink VARCHAR;");
                preferences.edit().remove("LastCalendarUpdate").apply();
            }

            // ignoreErrors is true, so a table that is missing from the old schema does not abort
            // the upgrade. A new table class must be added here as well as in onCreate, or it
            // survives upgrades with its old layout.
            TableUtils.dropTable(connectionSource, CalendarItem.class, true);
            TableUtils.dropTable(connectionSource, InfoItem.class, true);
            TableUtils.dropTable(connectionSource, SubCategoryItem.class, true);
            TableUtils.dropTable(connectionSource, Option.class, true);
            TableUtils.dropTable(connectionSource, Image.class, true);
            TableUtils.dropTable(connectionSource, ImageCalendar.class, true);
            TableUtils.dropTable(connectionSource, ImageInfo.class, true);
            TableUtils.dropTable(connectionSource, Beacon.class, true);
            TableUtils.dropTable(connectionSource, Image360Item.class, true);
            TableUtils.dropTable(connectionSource, UserLike.class, true);
            TableUtils.dropTable(connectionSource, InterestPoint.class, true);
            TableUtils.dropTable(connectionSource, ImageInterestPoint.class, true);
            TableUtils.dropTable(connectionSource, Publicity.class, true);
            TableUtils.dropTable(connectionSource, ImageItem.class, true);
            TableUtils.dropTable(connectionSource, ImageTag.class, true);
            TableUtils.dropTable(connectionSource, Points.class, true);
            TableUtils.dropTable(connectionSource, Tag.class, true);
            TableUtils.dropTable(connectionSource, TagInfo.class, true);

            // Rebuilds the full schema on the same connection source.
            onCreate(sqLiteDatabase, connectionSource);

        } catch (Exception e) {
            // Any failure, including a RuntimeException thrown by onCreate, is logged and rethrown
            // unchecked.
            Log.e(DBHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Every getter follows the same pattern: on the first call it asks ORMLite for the DAO of the
     * table class and stores it in the field, and afterwards it returns the stored one. A
     * SQLException from getDao reaches the caller.
     */
    public Dao<CalendarItem, Integer> getCalendarDao() throws SQLException {
        if (calendarDao == null) {
            calendarDao = getDao(CalendarItem.class);
        }
        return calendarDao;
    }

    public Dao<Points, String> getPointsDao() throws SQLException {
        if (pointsDao == null) {
            pointsDao = getDao(Points.class);
        }
        return pointsDao;
    }

    public Dao<InterestPoint, Integer> getInterestPointsDao() throws SQLException {
        if (interestPointDao == null) {
            interestPointDao = getDao(InterestPoint.class);
        }
        return interestPointDao;
    }

    public Dao<Publicity, Integer> getPublicityDao() throws SQLException {
        if (publicityDao == null) {
            publicityDao = getDao(Publicity.class);
        }
        return publicityDao;
    }

    public Dao<InfoItem, Integer> getInfoDao() throws SQLException {
        if (infoDao == null) {
            infoDao = getDao(InfoItem.class);
        }
        return infoDao;
    }

    public Dao<SubCategoryItem, Integer> getSubcategoryDao() throws SQLException {
        if (subcategoryDao == null) {
            subcategoryDao = getDao(SubCategoryItem.class);
        }

        return subcategoryDao;
    }

    public Dao<ImageItem, Integer> getImageItemDao() throws SQLException {
        if (imageItemDao == null) {
            imageItemDao = getDao(ImageItem.class);
        }

        return imageItemDao;
    }

    public Dao<ImageTag, String> getImageTagDao() throws SQLException {
        if (imageTagDao == null) {
            imageTagDao = getDao(ImageTag.class);
        }

        return imageTagDao;
    }

    /**
     * Returns the subcategories whose theme column equals the theme with accents removed, ordered
     * by orderValue ascending. Getting the DAO also happens inside the try, so any SQLException is
     * caught here and the caller gets an empty list instead of the declared exception.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFiltered(String theme) throws SQLException {
        try {

            QueryBuilder<SubCategoryItem, Integer> queryBuilder = getSubcategoryDao().queryBuilder();

            queryBuilder.orderBy("orderValue", true);

            queryBuilder.where().eq("theme", BackOffice.Companion.stripAccents(theme));

            return getSubcategoryDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns the ImageItem rows whose category is exactly "Images360". On a SQLException it
     * returns null rather than an empty list, so callers must check for null.
     */
    public List<ImageItem> getImages360Item() {
        try {
            QueryBuilder<ImageItem, Integer> qb = getImageItemDao().queryBuilder();
            qb.where().eq("category", "Images360");
            return getImageItemDao().query(qb.prepare());
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the Image360Item rows whose id equals the given item's id. A SQLException from the
     * DAO or from the query is passed to the caller.
     */
    public List<Image360Item> lookupImages360For(Image360Item image360Item) throws SQLException {
        QueryBuilder<Image360Item, Integer> qb = getImage360Dao().queryBuilder();
        qb.where().eq("id", image360Item.getId());
        if (qb != null) return qb.query();
        else return new ArrayList<>();
    }

    /**
     * Builds the query on the Image360Item DAO, ordered by order_value ascending, but runs it
     * through the ImageItem DAO; the raw casts only satisfy the compiler. Unlike getImages360, it
     * returns an empty list on error.
     */
    @SuppressWarnings("unchecked")
    public List<Image360Item> get360Items() {
        try {
            QueryBuilder<Image360Item, Integer> qb = getImage360Dao().queryBuilder();
            qb.orderBy("order_value", true);

            // The prepared query carries the Image360Item mapping, so the rows come back as Image360Item
            return (List<Image360Item>) (List) getImageItemDao()
                    .query((PreparedQuery<ImageItem>) (PreparedQuery) qb.prepare());
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        return new ArrayList<>();
    }


    /**
     * Same shape as getSubcategoryDaoThemeFiltered, but it matches the argument, with accents
     * removed, against the id column. The orderValue sort only matters if several rows share that
     * id.
     */
    public List<SubCategoryItem> getSubcategoryDaoThemeFilteredTitle(String theme) throws SQLException {
        try {
            QueryBuilder<SubCategoryItem, Integer> queryBuilder = getSubcategoryDao().queryBuilder();

            queryBuilder.orderBy("orderValue", true);

            queryBuilder.where().eq("id", BackOffice.Companion.stripAccents(theme));

            return getSubcategoryDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public Dao<Option, Integer> getExtraOptionDao() throws SQLException {
        if (extraOptionDao == null) {
            extraOptionDao = getDao(Option.class);
        }
        return extraOptionDao;
    }

    /**
     * The cast requires the DAO that ORMLite builds for Image to be an ImageDao; if it is not, the
     * first call throws ClassCastException.
     */
    public Dao<Image, Integer> getImageDao() throws SQLException {
        if (imageDao == null) {
            imageDao = (ImageDao<Image, Integer>) getDao(Image.class);
        }
        return imageDao;
    }

    public Dao<ImageInfo, String> getImageInfoDao() throws SQLException {
        if (imageInfoDao == null) {
            imageInfoDao = getDao(ImageInfo.class);
        }
        return imageInfoDao;
    }

    public Dao<ImageCalendar, String> getImageCalendarDao() throws SQLException {
        if (imageCalendarDao == null) {
            imageCalendarDao = getDao(ImageCalendar.class);
        }
        return imageCalendarDao;
    }

    public Dao<ImageInterestPoint, String> getImageInterestPointsDao() throws SQLException {
        if (imageInterestPointDao == null) {
            imageInterestPointDao = getDao(ImageInterestPoint.class);
        }
        return imageInterestPointDao;
    }

    public Dao<Beacon, Integer> getBeaconDao() throws SQLException {
        if (beaconDao == null) {
            beaconDao = getDao(Beacon.class);
        }

        return beaconDao;
    }

    public Dao<Image360Item, Integer> getImage360Dao() throws SQLException {
        if (image360Dao == null) {
            image360Dao = getDao(Image360Item.class);
        }

        return image360Dao;
    }

    public Dao<UserLike, String> getUserLikesDao() throws SQLException {
        if (userLikesDao == null) {
            userLikesDao = getDao(UserLike.class);
        }

        return userLikesDao;
    }

    public Dao<Tag, Integer> getTagDao() throws SQLException {
        if (tagDao == null) {
            tagDao = getDao(Tag.class);
        }

        return tagDao;
    }


    public Dao<TagInfo, String> getTagInfoDao() throws SQLException {
        if (tagInfoDao == null) {
            tagInfoDao = getDao(TagInfo.class);
        }

        return tagInfoDao;
    }

    /**
     * Runs on every open after the framework's own setup. SQLite leaves foreign-key enforcement
     * off by default, so it is turned on here for each writable connection; read-only connections
     * are left unchanged.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.setForeignKeyConstraintsEnabled(true);
        }
    }

    /**
     * Returns the images linked to a calendar item, info item or interest point, ordered by the
     * link table's order column ascending. The link table is chosen by runtime type and filtered
     * by the owner's id. Any other argument, including null or a Tag, gives an empty list.
     */
    public List<Image> lookupImagesFor(Object object) throws java.sql.SQLException {

        QueryBuilder<Image, Integer> imageQb = getImageDao().queryBuilder();

        QueryBuilder<?, ?> qb = null;
        if (object instanceof CalendarItem) {
            qb = getImageCalendarDao().queryBuilder();
            qb.where().eq("calendarItem_id", ((CalendarItem) object).getId());
            qb.orderBy("order", true);
        } else if (object instanceof InfoItem) {
            qb = getImageInfoDao().queryBuilder();
            qb.where().eq("infoItem_id", ((InfoItem) object).getId());
            qb.orderBy("order", true);
        } else if (object instanceof InterestPoint) {
            qb = getImageInterestPointsDao().queryBuilder();
            qb.where().eq("interestPoint_id", ((InterestPoint) object).getId());
            qb.orderBy("order", true);
        }
        // join matches Image.id to the link table's image_id and adds the link filter, so one
        // Image comes back per matching link row.
        if (qb != null)
            return imageQb.join("id", "image_id", qb).query();
        else
            return new ArrayList<>();
    }

    /**
     * Works like lookupImagesFor, but it also accepts a Tag and returns at most one image, taken
     * from the join ordered by the link table's order column. A null argument, an unknown type or
     * an owner with no linked image gives null.
     */
    public Image lookupFirstImageFor(Object object) throws java.sql.SQLException {

        QueryBuilder<Image, Integer> imageQb = getImageDao().queryBuilder();
        // The limit is set on the image query, so the joined result is capped at one row.
        imageQb.limit(1L);

        QueryBuilder<?, ?> qb = null;
        if (object != null) {
            if (object instanceof CalendarItem) {
                qb = getImageCalendarDao().queryBuilder();
                qb.where().eq("calendarItem_id", ((CalendarItem) object).getId());
                qb.orderBy("order", true);
            } else if (object instanceof InfoItem) {
                qb = getImageInfoDao().queryBuilder();
                qb.where().eq("infoItem_id", ((InfoItem) object).getId());
                qb.orderBy("order", true);
            } else if (object instanceof InterestPoint) {
                qb = getImageInterestPointsDao().queryBuilder();
                qb.where().eq("interestPoint_id", ((InterestPoint) object).getId());
                qb.orderBy("order", true);
            } else if (object instanceof Tag) {
                qb = getImageTagDao().queryBuilder();
                qb.where().eq("tag_id", ((Tag) object).getId());
                qb.orderBy("order", true);
            }
        }
        if (qb != null) {
            List<Image> result = imageQb.join("id", "image_id", qb).query();

            // An empty join result gives null, the same value returned for an unsupported
            // argument.
            return result.isEmpty() ? null : result.get(0);
        } else {
            return null;
        }
    }

    /**
     * Deletes every extra option row that belongs to the given info item's id. Errors are printed
     * and otherwise ignored.
     */
    public void clearItemExtraOptions(InfoItem infoItem) {
        try {
            DeleteBuilder<Option, Integer> deleteBuilder = getExtraOptionDao().deleteBuilder();
            deleteBuilder.where().eq("infoItem_id", infoItem.getId());
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the link rows between the given item and any image that is not in ids. For an item
     * linked to images 1, 2 and 3, with ids holding the Image whose id is 2, the links to 1 and 3
     * are deleted. The Image rows themselves remain; clearUnusedImages removes them once nothing
     * links to them. Any other type of o does nothing.
     */
    public void clearItemImages(Object o, ArrayList<Image> ids) {
        try {

            if (o instanceof InfoItem && getImageInfoDao() != null) {
                DeleteBuilder<ImageInfo, String> imageDeleteBuilder = getImageInfoDao().deleteBuilder();
                imageDeleteBuilder.where().eq("infoItem_id", ((Item) o).getId()).and().notIn("image_id", ids);
                int numberOfDeletedIds = imageDeleteBuilder.delete();
                Log.d("Info", "Deleted ids: " + numberOfDeletedIds);
            } else if (o instanceof CalendarItem && getImageCalendarDao() != null) {
                DeleteBuilder<ImageCalendar, String> imageDeleteBuilder = getImageCalendarDao().deleteBuilder();
                imageDeleteBuilder.where().eq("calendarItem_id", ((Item) o).getId()).and().notIn("image_id", ids);
                imageDeleteBuilder.delete();
            } else if (o instanceof InterestPoint && getImageInterestPointsDao() != null) {
                DeleteBuilder<ImageInterestPoint, String> imageDeleteBuilder = getImageInterestPointsDao().deleteBuilder();
                imageDeleteBuilder.where().eq("interestPoint_id", ((InterestPoint) o).getId()).and().notIn("image_id", ids);
                imageDeleteBuilder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prunes tag links the same way clearItemImages prunes image links, but only for info items
     * and only when ids is non-null; a null list leaves every link in place.
     */
    public void clearItemTags(Object o, ArrayList<Tag> ids) {
        try {
            if (o instanceof InfoItem && getTagInfoDao() != null && ids != null) {//to check if the tag arraylist is null
                DeleteBuilder<TagInfo, String> tagDeleteBuilder = getTagInfoDao().deleteBuilder();
                tagDeleteBuilder.where().eq("infoItem_id", ((Item) o).getId()).and().notIn("tag_id", ids);
                int numberOfDeletedTags = tagDeleteBuilder.delete();
                Log.d("Info", "Deleted tags ids: " + numberOfDeletedTags);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * An image counts as used only if an info, calendar, interest-point or tag link row points to
     * it. Duplicate ids in the list are harmless for NOT IN.
     */
    public void clearUnusedImages() {
        // Collects the image id of every row in the four link tables, then deletes each Image
        // whose id is not among them. If getImage() returns null for any link row, the
        // NullPointerException lands in the catch below and no image is deleted.
        List<Integer> usedImageList = new ArrayList<>();
        try {
            // Informacoes
            for (ImageInfo imageInfo : getImageInfoDao().queryForAll()) {
                usedImageList.add(imageInfo.getImage().getId());
            }
            // Agenda
            for (ImageCalendar imageCalendar : getImageCalendarDao().queryForAll()) {
                usedImageList.add(imageCalendar.getImage().getId());
            }
            // Pontos de interesse
            for (ImageInterestPoint imageInterestPoint : getImageInterestPointsDao().queryForAll()) {
                usedImageList.add(imageInterestPoint.getImage().getId());
            }
            // Tags
            for (ImageTag imageTag : getImageTagDao().queryForAll()) {
                usedImageList.add(imageTag.getImage().getId());
            }

            // The delete runs as a single DELETE with WHERE id NOT IN, built from the collected
            // list.
            DeleteBuilder<Image, Integer> imageDeleteBuilder = getImageDao().deleteBuilder();
            imageDeleteBuilder.where().notIn("id", usedImageList);
            imageDeleteBuilder.prepare();

            int numberOfUnusedImages = imageDeleteBuilder.delete();

            Log.i("Deleted ", numberOfUnusedImages + " unused imaged");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns every Image360Item ordered by order_value ascending, or null on a SQLException.
     */
    public List<Image360Item> getImages360() {
        try {
            QueryBuilder<Image360Item, Integer> qb = getImage360Dao().queryBuilder();
            qb.orderBy("order_value", true);

            return getImage360Dao().query(qb.prepare());

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        return null;
    }

    /**
     * Sentinel for the limit parameter of the getInfoItemsFiltered variants and of the info query
     * in getHighlights. Other methods apply a limit only when it is positive, so in those methods
     * both -1 and 0 mean no limit.
     */
    public static final long NO_LIMIT = -1;

    /**
     * @param queryField       field to be queried
     * @param queryValue       query Field matching value
     * @param limit            limit for results
     * @param orderField       field used to order the results
     * @param ascendingOrderBy is the order accending?
     * @return list of items filtered
     */
    public List<InfoItem> getInfoItemsFiltered(String queryField, String queryValue, long limit, String orderField, boolean ascendingOrderBy) {
        // A filter is added only when both queryField and queryValue are non-null; otherwise all
        // info items are returned. orderField must not be null. With orderField "orderValue" the
        // raw CASE term sorts first, so ascending orderValue values 2, null, 0 and 5 come out as
        // 2, 5, null, 0. The limit applies unless it equals NO_LIMIT, and errors give an empty
        // list.
        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();

            if (queryField != null && queryValue != null) {
                //as categorias não tem acentos
                if (queryField.equals("category")) {
                    queryBuilder.where().eq(queryField, BackOffice.Companion.stripAccents(queryValue));
                } else {
                    queryBuilder.where().eq(queryField, queryValue);
                }
            }
            if (orderField.equals("orderValue")) {
                queryBuilder.orderByRaw(caseOrderBy);
            }
            queryBuilder.orderBy(orderField, ascendingOrderBy);

            if (limit != NO_LIMIT)
                queryBuilder.limit(limit);

            return getInfoDao().query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Works like getInfoItemsFiltered, with an extra match of the tag column against the trimmed
     * tag. The tag test is added only inside the field filter, so without queryField and
     * queryValue the tag is ignored. When the filter applies, a null tag makes trim throw a
     * NullPointerException that escapes, because only SQLException is caught.
     */
    public List<InfoItem> getInfoItemsFilteredAndTagged(String queryField, String queryValue, long limit, String orderField, boolean ascendingOrderBy, String tag) {
        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();

            if (queryField != null && queryValue != null) {
                //as categorias não tem acentos
                if (queryField.equals("category")) {
                    queryBuilder.where().eq(queryField, BackOffice.Companion.stripAccents(queryValue)).and().eq("tag", tag.trim());
                } else {
                    queryBuilder.where().eq(queryField, queryValue).and().eq("tag", tag.trim());
                }
            }
            if (orderField.equals("orderValue")) {
                queryBuilder.orderByRaw(caseOrderBy);
            }
            queryBuilder.orderBy(orderField, ascendingOrderBy);

            if (limit != NO_LIMIT)
                queryBuilder.limit(limit);

            return getInfoDao().query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Same as getInfoItemsFilteredAndTagged, except that the tag is compared as given, without
     * trimming, so any surrounding spaces must match the stored value.
     */
    public List<InfoItem> getInfoItemsFilteredAndTag(String queryField, String queryValue, long limit, String orderField, boolean ascendingOrderBy, String tag) {
        try {
            QueryBuilder<InfoItem, Integer> queryBuilder = getInfoDao().queryBuilder();

            if (queryField != null && queryValue != null) {
                //as categorias não tem acentos
                if (queryField.equals("category")) {
                    queryBuilder.where()
                            .eq(queryField, BackOffice.Companion.stripAccents(queryValue))
                            .and()
                            .eq("tag", tag);
                } else {
                    queryBuilder.where()
                            .eq(queryField, queryValue)
                            .and()
                            .eq("tag", tag);
                }
            }
            if (orderField.equals("orderValue")) {
                queryBuilder.orderByRaw(caseOrderBy);
            }
            queryBuilder.orderBy(orderField, ascendingOrderBy);

            if (limit != NO_LIMIT)
                queryBuilder.limit(limit);

            return getInfoDao().query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Get the highlighted info and calendar items (up to 'limit' of each; NO_LIMIT disables it),
     * sorted by date, newest first.
     *
     * @param limit how many highlights to return
     * @return list of highlights
     */
    public List<Item> getHighlights(long limit) {
        // Info highlights are read newest first by start_date and then start_hour, and calendar
        // highlights by beginTimeInMillis. Each list is capped separately, so up to twice limit
        // items can come back. The database order only decides which rows survive each cap; the
        // final order comes from the sort below.
        List<Item> itens = new ArrayList<>();
        try {
            QueryBuilder<InfoItem, Integer> aqb = getInfoDao().queryBuilder();
            Where where = aqb.where();
            where.eq(HIGHLIGHTED, true);
            aqb.orderBy("start_date", false);
            aqb.orderBy("start_hour", false);
            if (limit != NO_LIMIT)
                aqb.limit(limit);

            itens.addAll(getInfoDao().query(aqb.prepare()));

            QueryBuilder<CalendarItem, Integer> cqb = getCalendarDao().queryBuilder();
            where = cqb.where();
            where.eq(HIGHLIGHTED, true);
            cqb.orderBy("beginTimeInMillis", false);
            // Unlike the info query, this tests limit > 0, so NO_LIMIT and zero both leave the
            // calendar results uncapped.
            if (limit > 0l)
                cqb.limit(limit);
            itens.addAll(getCalendarDao().query(cqb.prepare()));

            // noticias e agenda
            Collections.sort(itens, new Comparator<Item>() {
                @Override
                public int compare(Item o1, Item o2) {
                    // Info items are dated by getLastUpdate and calendar items by
                    // getStartDateFromJson, both read with the pattern yyyy-MM-dd'T'HH:mm:ss.
                    // Comparing data2 to data1 puts the later date first, so a highlighted info
                    // item is placed by its last update, not by the start_date used in the query.
                    Date data1 = null;
                    Date data2 = null;
                    // The formatter is created inside each comparison, so no SimpleDateFormat
                    // instance is shared between calls.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    try {
                        if (o1 instanceof InfoItem && o2 instanceof InfoItem) {
                            data1 = sdf.parse(((InfoItem) o1).getLastUpdate());
                            data2 = sdf.parse(((InfoItem) o2).getLastUpdate());
                        } else if (o1 instanceof CalendarItem && o2 instanceof CalendarItem) {
                            data1 = sdf.parse(((CalendarItem) o1).getStartDateFromJson());
                            data2 = sdf.parse(((CalendarItem) o2).getStartDateFromJson());
                        } else if (o1 instanceof InfoItem && o2 instanceof CalendarItem) {
                            data1 = sdf.parse(((InfoItem) o1).getLastUpdate());
                            data2 = sdf.parse(((CalendarItem) o2).getStartDateFromJson());
                        } else if (o1 instanceof CalendarItem && o2 instanceof InfoItem) {
                            data1 = sdf.parse(((CalendarItem) o1).getStartDateFromJson());
                            data2 = sdf.parse(((InfoItem) o2).getLastUpdate());
                        }
                        return data2.compareTo(data1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // A date that fails to parse sorts after every date that parses, and two that
                    // fail count as equal. data1 is parsed first, so when it parsed, o2's failed.
                    if (data1 != null)
                        return -1;
                    // parse with a ParsePosition returns null on failure instead of throwing,
                    // which shows whether o2's date is readable. If it is, o1's date failed and o1
                    // sorts after o2 (1); if neither parses, the two compare as equal (0).
                    String date2 = o2 instanceof CalendarItem ? ((CalendarItem) o2).getStartDateFromJson() : ((InfoItem) o2).getLastUpdate();
                    return sdf.parse(date2, new ParsePosition(0)) == null ? 0 : 1;
                }
            });

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return itens;
    }

    /**
     * Empties the info, calendar, option and interest-point tables. Link tables, images, tags,
     * likes and publicity rows are left as they are.
     */
    public void deleteLanguageDependentContent() {
        try {
            TableUtils.clearTable(getConnectionSource(), InfoItem.class);
            TableUtils.clearTable(getConnectionSource(), CalendarItem.class);
            TableUtils.clearTable(getConnectionSource(), Option.class);
            TableUtils.clearTable(getConnectionSource(), InterestPoint.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Likes are matched on item id, user id and a type string: "Calendar" for calendar items and
     * "Info" for any other Item. Returns true when at least one row matches, and false when none
     * do or the query fails.
     */
    public boolean userLikesItem(Item item, int userId) {
        String itemType = item instanceof CalendarItem ? "Calendar" : "Info";
        try {
            QueryBuilder<UserLike, String> queryBuilder = getUserLikesDao().queryBuilder();
            queryBuilder.where()
                    .eq("itemId", item.getId())
                    .and()
                    .eq("userId", userId)
                    .and()
                    .eq("itemType", itemType);

            List<UserLike> userLikes = getUserLikesDao().query(queryBuilder.prepare());
            return userLikes.size() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes the item's current fields back by id through the matching DAO. An Item that is
     * neither an InfoItem nor a CalendarItem is ignored.
     */
    public void updateItem(Item item) {
        try {
            if (item instanceof InfoItem ) {
                getInfoDao().update((InfoItem) item);
            } else if (item instanceof CalendarItem) {
                getCalendarDao().update((CalendarItem) item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the value of the first option with this name for the given info item. It returns an
     * empty string when there is no such option or the query fails, so callers cannot tell a
     * missing option from an empty value. If names repeat, no order is set, so which row comes
     * first is left to SQLite.
     */
    public String getOption(String name, Integer infoItemID) {
        try {
            QueryBuilder<Option, Integer> queryBuilder = getExtraOptionDao().queryBuilder();
            queryBuilder.where()
                    .eq("name", name)
                    .and()
                    .eq("infoItem_id", infoItemID);
            queryBuilder.limit(1L);

            List<Option> options = getExtraOptionDao().query(queryBuilder.prepare());
            return options.size() > 0 ? options.get(0).getValue() : "";
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * createOrUpdate inserts the like, or updates an existing row that has the same id.
     */
    public void likeItem(Item item, int userId) {
        try {
            UserLike userLike = new UserLike(item, userId);
            getUserLikesDao().createOrUpdate(userLike);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same type mapping as userLikesItem, so it deletes exactly the rows that method
     * would find.
     */
    public void dislikeItem(Item item, int userId) {
        String itemType = item instanceof CalendarItem ? "Calendar" : "Info";
        try {
            DeleteBuilder<UserLike, String> deleteBuilder = getUserLikesDao().deleteBuilder();
            deleteBuilder.where()
                    .eq("itemId", item.getId())
                    .and()
                    .eq("userId", userId)
                    .and()
                    .eq("itemType", itemType);
            getUserLikesDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts by distance first; the CASE groups and orderValue only decide between points at the
     * same distance. The limit applies only when positive, and any exception yields the list built
     * so far, which is empty.
     */
    public List<InterestPoint> getPOIs(long limit) {
        List<InterestPoint> itens = new ArrayList<>();

        try {
            QueryBuilder<InterestPoint, Integer> pqb = getInterestPointsDao().queryBuilder();
            pqb.orderBy("distance", true);
            pqb.orderByRaw(caseOrderBy);
            pqb.orderBy("orderValue", true);

            if (limit > 0L)
                pqb.limit(limit);

            itens.addAll(getInterestPointsDao().query(pqb.prepare()));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return itens;
    }

    /**
     * With currentAndFutureItens true, only events whose beginTimeInMillis is at or after the
     * current time are returned; otherwise all events are. Results run earliest first. limit is
     * unboxed for the test, so a null limit throws a NullPointerException that the catch does not
     * handle; only positive values cap the list.
     */
    public List<CalendarItem> getCurrentCalendarEvents(Long limit, boolean currentAndFutureItens) {
        long today = System.currentTimeMillis();
        try {
            QueryBuilder<CalendarItem, Integer> queryBuilder = getCalendarDao().queryBuilder();
            if (currentAndFutureItens)
                queryBuilder.where().ge("beginTimeInMillis", today);

            queryBuilder.orderBy("beginTimeInMillis", true);
            if (limit > 0l)
                queryBuilder.limit(limit);

            return getCalendarDao().query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();

        }
        return new ArrayList<>();
    }

    /**
     * Returns events whose start_date column equals date exactly, earliest first, and also filters
     * by tag when tag is non-null. Because the test is plain equality, date must be in the stored
     * format. A SQLException is passed to the caller.
     */
    public List<CalendarItem> getCurrentCalendarEvents(String tag, String date) throws SQLException {
        if (tag != null) {
            return getCalendarDao().query(getCalendarDao().queryBuilder().orderBy("beginTimeInMillis", true).where().eq("tag", tag).and().eq("start_date", date).prepare());
        }
        return getCalendarDao().query(getCalendarDao().queryBuilder().orderBy("beginTimeInMillis", true).where().eq("start_date", date).prepare());
    }

    /**
     * Returns the publicity rows whose banner flag equals inBannerMode, that are active and whose
     * date window contains the current time, ordered by orderValue ascending. Only a positive
     * limit caps the list, and a null limit throws on unboxing.
     */
    public List<Publicity> queryForActivePublicityWithType(Boolean inBannerMode, Long limit) {
        // SQLite compares these dates as text. date() yields year-month-day, so on the start day
        // the longer timestamp still compares as greater and counts as started; the end is
        // compared by day, so the end day still counts. A null bound leaves that side open.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        try {
            QueryBuilder<Publicity, Integer> queryBuilder = getPublicityDao().queryBuilder();

            String datesWhere = "( startDate is null OR  '" + now + "' >= date(startDate)) and ( endDate is null OR  date('" + now
                    + "') <= date(endDate))";
            // The three conditions are joined with AND: the banner flag, the active flag, then the
            // raw date clause. orderBy is set before where(), and ORMLite accepts either order.
            queryBuilder.orderBy("orderValue", true).where().eq("banner", inBannerMode).and().eq("active", true).and().raw(datesWhere);

            if (limit > 0L)
                queryBuilder.limit(limit);

            return getPublicityDao().query(queryBuilder.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Get nearest POIs by distance to user (Up to "limit", can be no limit);
     */
    public List<InterestPoint> getNearestPOIs(long distance, long limit) {
        // The distance filter is inclusive: with distance 500, a point stored at exactly 500 is
        // returned. Nearest points come first, a non-positive limit returns every match, and
        // errors give an empty list.
        try {
            QueryBuilder<InterestPoint, Integer> pqb = getInterestPointsDao().queryBuilder();
            pqb.where().le("distance", distance);
            pqb.orderBy("distance", true);
            if (limit > 0L)
                pqb.limit(limit);

            return getInterestPointsDao().query(pqb.prepare());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();

    }
}
