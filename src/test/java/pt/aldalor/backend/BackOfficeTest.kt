/*
 * Drives BackOffice calls against the local back office replacement and checks what ends up in
 * DBHelper and in the shared preferences. Each call goes through TestSupport.answer, which runs
 * the main looper until the listener answers. These tests treat a null answer as success and
 * anything else as a refusal. The replacement server lives for the whole run, so some tests use
 * System.nanoTime() to make values that earlier runs cannot have left behind.
 */
package pt.aldalor.backend

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil.TestSupport.answer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The back office jobs of the data layer: BackOffice against the replacement, kept in DBHelper and the preferences. */
@RunWith(RobolectricTestRunner::class)
class BackOfficeTest {

    /**
     * These are getters rather than stored values because the application is replaced for each
     * test; a cached value would point at the previous test's database.
     */
    private val app get() = App.getInstance()
    private val db get() = app.database
    private val bo get() = app.backOffice

    /**
     * Must run before each test so the previous test's DBHelper is dropped and the server is
     * running.
     */
    @Before
    fun setUp() = TestSupport.startBackOffice()

    /**
     * Builds the JSON body that the register and login calls take; loginType is always "custom".
     */
    private fun user(email: String, name: String, password: String) = JsonObject().apply {
        addProperty("email", email)
        addProperty("name", name)
        addProperty("password", password)
        addProperty("loginType", "custom")
    }

    @Test
    fun themeSyncStoresImagesTagsOptionsAndAppliesLaterDeletes() {
        // The first sync of a category stores its items, their images, tag links and options, and
        // records a sync marker under "LastInfo" followed by the category name.
        assertNull(answer { bo.getInfos(it, "Noticias", 0, 100) })
        val info = db.infoDao.queryForId(1)
        assertEquals("Noticias", info.category)
        assertEquals(listOf(1, 2), db.lookupImagesFor(info).map { it.id })
        assertTrue(db.tagInfoDao.idExists("1_1"))
        assertEquals("Redação", db.getOption("Autor", 1))
        assertNotNull(app.preferences.getString("LastInfoNoticias", null))

        // An item the back office adds and later deletes goes at the next "changes since" sync.
        assertNull(answer { bo.postInfo("BackOfficeTest", "<p>Temporário</p>", it) })
        assertNull(answer { bo.getInfos(it, "BackOfficeTest", 0, 100) })
        // single() also asserts that the posted item is the only stored item of its category.
        val added = db.getInfoItemsFiltered("category", "BackOfficeTest", -1, "orderValue", true).single()
        TestSupport.deleteContent("Info", added.id)
        assertNull(answer { bo.getInfos(it, "BackOfficeTest", 0, 100) })
        assertNull(db.infoDao.queryForId(added.id))
        // The delete removes only the deleted id; the item of the other category stays.
        assertNotNull(db.infoDao.queryForId(1))
    }

    @Test
    fun calendarSyncStoresTheDayAsDayFormat() {
        assertNull(answer { bo.getCalendar(it, 0, 100) })
        // Derives the day the same way the stored events are keyed: parse with dateFormat, then
        // format with dayFormat.
        val day = bo.dayFormat.format(BackOffice.dateFormat.parse("2030-06-12T10:00:00")!!)
        assertEquals("12/06/2030", day)
        val opening = db.getCurrentCalendarEvents("AUDITORIO", day).single()
        assertEquals("Abertura", opening.title)
        assertEquals("10:00", opening.startHour)
        assertEquals("Boas-vindas", opening.optionsStored.single().value)
        assertEquals(listOf(20), db.lookupImagesFor(opening).map { it.id })
        // A null room selects the events of every room, hence two for that day.
        assertEquals(2, db.getCurrentCalendarEvents(null, day).size)
    }

    /** The image clean-up after a sync keeps the tags' images; a publicity still shows on its end day. */
    @Test
    fun tagImagesOutliveTheCleanUpAndPublicityShowsOnItsEndDay() {
        assertNull(answer { bo.getTags(it, 0, 100) })
        assertEquals(90, db.lookupFirstImageFor(db.tagDao.queryForId(1))?.id)

        assertNull(answer { bo.getPublicity(it, 0, 100) })
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // Sets publicity 2 to end today, using the local time zone and a yyyy-MM-dd pattern, so
        // only the end-day boundary decides whether it counts as active.
        db.publicityDao.updateRaw("UPDATE publicity SET endDate = ? WHERE id = 2", today)
        assertEquals(listOf(2), db.queryForActivePublicityWithType(false, -1).map { it.id })
    }

    @Test
    fun registerAndLoginKeepTheUserInPreferences() {
        val prefs = app.preferences
        // A fresh email for each run, because the server keeps registered users between tests.
        val email = "ana${System.nanoTime()}@event.example"
        assertNull(answer { bo.registerUser(it, user(email, "Ana", "ana12345")) })
        val id = prefs.getInt("UserId", -1)
        val guid = prefs.getString("GUID", null)
        assertTrue(id > 0)
        assertNotNull(guid)
        assertEquals("Ana", prefs.getString("Username", null))

        // commit() writes synchronously, so the login below starts from empty preferences and must
        // restore every key itself.
        prefs.edit().clear().commit()
        // The name sent with the login differs from the registered one, so Username must come from
        // the server's record.
        assertNull(answer { bo.loginUser(it, user(email, "android", "ana12345")) })
        assertEquals(id, prefs.getInt("UserId", -1))
        assertEquals(guid, prefs.getString("GUID", null))
        assertEquals(email, prefs.getString("Email", null))
        assertEquals("Ana", prefs.getString("Username", null))
    }

    @Test
    fun wrongPasswordIsRefused() {
        assertNotNull(answer { bo.loginUser(it, user("rita@event.example", "android", "wrong")) })
        // A refused login must store no UserId.
        assertEquals(-1, app.preferences.getInt("UserId", -1))
    }

    @Test
    fun postedCommentIsReadBack() {
        assertNull(answer { bo.loginUser(it, user("rita@event.example", "android", "rita1234")) })
        val userId = app.preferences.getInt("UserId", -1)
        val text = "Comentário ${System.nanoTime()}"
        // Comments on item 4 may remain from other runs, so the new one is found again by its
        // unique text.
        assertNull(answer { bo.postInfoComment(it, userId, 4, text) })
        val comment = (answer { bo.getInfoComments(it, 4) } as List<*>).map { it as APIInterface.Comment }.single { it.text == text }
        assertEquals("Rita", comment.name)
        assertTrue(comment.approved)
        // createdOn must read as two digits, slash, two digits, slash, four digits, then hours and
        // minutes.
        assertTrue(comment.createdOn!!.matches(Regex("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d")))
        // The comment is deleted with the same user id that posted it.
        assertNull(answer { bo.deleteInfoComment(it, comment.commentId, userId) })
    }
}
