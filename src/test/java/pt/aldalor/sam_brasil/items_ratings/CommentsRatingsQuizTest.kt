/*
 * Robolectric tests that drive the app's screens against a back office started before each test.
 * They cover comments and ratings opened from an info or calendar detail, and the quiz form opened
 * from the root menu or the More tab. Each test follows the same path: it fills the local store
 * through back-office calls wrapped in answer, may register a fresh user, and opens a screen with
 * startMain or openDetail. It then taps views, waits with idleUntil for the asynchronous work, and
 * checks both the rows on screen and what the back office reports back. bo and prefs are read
 * through the App instance on every use, so each test sees the state that setUp and the earlier
 * steps left.
 */
package pt.aldalor.sam_brasil.items_ratings

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.BOForm
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil.TestSupport.answer
import pt.aldalor.sam_brasil.TestSupport.idleUntil
import pt.aldalor.sam_brasil.calendar.CalendarDetailFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.DetailFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.sam_brasil.lists.small_rows_list.ListFragment
import pt.aldalor.sam_brasil.main_menu.MenuXadrez
import pt.aldalor.sam_brasil.main_menu.More
import pt.aldalor.sam_brasil.main_menu.QUIZ_THEME_ANSWERS

/** J12 comments, J13 ratings (from a detail screen's buttons) and J19 the quiz (root menu, More). */
@RunWith(RobolectricTestRunner::class)
class CommentsRatingsQuizTest {

    /**
     * A getter rather than a stored value, so every use reads the App instance as it stands at
     * that point of the test.
     */
    private val bo get() = App.getInstance().backOffice
    private val prefs get() = App.getInstance().preferences

    /**
     * Runs before every test, because each test calls the back office before it opens any screen.
     */
    @Before
    fun setUp() = TestSupport.startBackOffice()

    /**
     * System.nanoTime makes the email unique, so repeated runs and several tests never collide on
     * an existing account. The tests that follow read the new user's id from preferences under
     * UserId.
     */
    private fun register(name: String) = assertNull(answer {
        bo.registerUser(it, JsonObject().apply {
            addProperty("email", "$name${System.nanoTime()}@event.example")
            addProperty("name", name)
            addProperty("password", "segredo1")
            addProperty("loginType", "custom")
        })
    })

    private fun startMain(): MainActivity {
        // setup() takes the activity through its whole start-up, and the wait for MenuXadrez's
        // view makes sure later taps find the root menu on screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.opened<MenuXadrez>()
        return main
    }

    /** The detail screen as a list row opens it (ListFragment.onListItemClick). */
    private fun openDetail(detail: DetailFragment, id: Int, theme: String): MainActivity {
        val main = startMain()
        // Puts the same id and theme keys a list row puts, and sets them before the transaction so
        // they are in place when the fragment is added.
        detail.arguments = Bundle().apply { putInt("id", id); putString("theme", theme) }
        main.performTransaction(detail)
        // The transaction runs asynchronously, so nothing in the detail can be tapped until its
        // view exists.
        idleUntil { detail.view != null }
        return main
    }

    /**
     * Returns the last fragment of type F, so when the same screen type is opened twice (as with
     * ratings below) the newest one is given back.
     */
    private inline fun <reified F : Fragment> MainActivity.opened(): F {
        idleUntil { supportFragmentManager.fragments.any { it is F && it.view != null } }
        return supportFragmentManager.fragments.last { it is F } as F
    }

    private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /**
     * Builds every row through the adapter's getView with no recycled view, so it covers all items
     * and not only those laid out on screen. It gives an empty list while there is no adapter.
     */
    private fun rows(list: ListFragment) = (0 until (list.listAdapter?.count ?: 0)).map { list.listAdapter!!.getView(it, null, list.listView) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Counts how many of the five images tagged "1" to "5" show the full star; a rating of 3 gives
     * 3.
     */
    private fun stars(v: View) = (1..5).count { shows(v.findViewWithTag<ImageView>("$it"), R.drawable.star_full) }

    /**
     * Compares the resource id that Robolectric records when the drawable was created.
     */
    private fun shows(image: ImageView, drawable: Int) = shadowOf(image.drawable).createdFromResId == drawable

    /**
     * Returns the dialog as well as checking its message, so a caller can tell two login dialogs
     * apart.
     */
    private fun loginDialogShown() = ShadowAlertDialog.getLatestAlertDialog()
            .also { assertEquals(App.getInstance().getString(R.string.login_needed), shadowOf(it).message) }

    @Test
    fun commentsListAddAndDeleteOwn() {
        // Loads the Curiosidades infos first, the theme of info 15 that is opened below.
        assertNull(answer { bo.getInfos(it, "Curiosidades", 0, 100) })
        val others = "Da Rita ${System.nanoTime()}"
        // Posted as user 1 before registering. The timestamp makes the text unique, so its row is
        // found even among comments left by earlier runs.
        assertNull(answer { bo.postInfoComment(it, 1, 15, others) })
        register("Eu")
        val detail = InfoDetailFragment()
        val main = openDetail(detail, 15, "Curiosidades")

        detail.click(R.id.comment_button_top)
        val comments = main.opened<ItemComments>()
        // The comments arrive asynchronously, so the test waits for the row before reading it.
        idleUntil { rows(comments).any { it.text(R.id.comment) == others } }
        val row = rows(comments).first { it.text(R.id.comment) == others }
        assertEquals("Rita", row.text(R.id.user_name))
        // The remove button stays hidden on a comment by someone else.
        assertEquals(View.GONE, row.findViewById<View>(R.id.remove_bt).visibility)
        // A row tap opens nothing (the inherited row click would read the comment as an Item).
        comments.listView.performItemClick(row, 0, 0)
        assertTrue(main.supportFragmentManager.fragments.last() is ItemComments)

        comments.click(R.id.new_comment)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val edit = dialog.findViewById<EditText>(R.id.comment_edittext)
        val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        edit.setText("Boa!")
        // A four-character text leaves send disabled, while the longer text set further down
        // enables it.
        assertFalse(send.isEnabled)
        edit.setText("x".repeat(300))
        // 300 characters are cut to 250, and the counter shows the cap.
        assertEquals("250/250", dialog.findViewById<TextView>(R.id.caracteres_count).text.toString())
        val mine = "Gostei ${System.nanoTime()}"
        edit.setText(mine)
        assertTrue(send.isEnabled)
        send.performClick()
        idleUntil { rows(comments).any { it.text(R.id.comment) == mine } }
        // A successful send also closes the dialog.
        assertFalse(dialog.isShowing)

        rows(comments).first { it.text(R.id.comment) == mine }.findViewById<View>(R.id.remove_bt).performClick()
        // Deleting asks for confirmation first, and only the positive button removes the comment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { rows(comments).none { it.text(R.id.comment) == mine } }
        // Deleting your own comment leaves the other user's comment in place.
        assertTrue(rows(comments).any { it.text(R.id.comment) == others })
    }

    @Test
    fun guestsAreAskedToLogIn() {
        // No user is registered here, so the screens are used as a guest.
        assertNull(answer { bo.getInfos(it, "Curiosidades", 0, 100) })
        val detail = InfoDetailFragment()
        val main = openDetail(detail, 15, "Curiosidades")

        detail.click(R.id.comment_button_top)
        val comments = main.opened<ItemComments>()
        // Without a session, the header shows the no_session text where a user name would be.
        assertEquals(main.getString(R.string.no_session), comments.requireView().text(R.id.user_name))
        comments.click(R.id.new_comment)
        val first = loginDialogShown()

        detail.click(R.id.rating_button_top)
        main.opened<ItemRatings>().click(R.id.toplist)
        // assertNotSame shows that the ratings header raised a new login dialog, and not that the
        // comment's dialog is still the latest.
        assertNotSame(first, loginDialogShown())
    }

    @Test
    fun ratingsShowOthersAndSetAndClearOwn() {
        assertNull(answer { bo.getInfos(it, "Parceiros", 0, 100) })
        // User 1 rates info 17 with 5 before the test user exists; the answer is expected to be 5.
        assertEquals(5, answer { bo.postItemRatingInfo(it, 1, 17, 5) })
        register("Eu")
        val me = prefs.getInt("UserId", -1)
        // Queries the back office on every call and gives the current user's rating on info 17, or
        // null when there is none.
        val own = { (answer { bo.getRatingsInfo(it, 17) } as List<*>).map { it as APIInterface.Rating }.firstOrNull { it.user_id == me }?.rating }
        val detail = InfoDetailFragment()
        val main = openDetail(detail, 17, "Parceiros")

        detail.click(R.id.rating_button_top)
        val ratings = main.opened<ItemRatings>()
        idleUntil { rows(ratings).isNotEmpty() }
        // Only the other user's rating is listed as a row; the user's own rating is shown in the
        // toplist header.
        val row = rows(ratings).single()
        assertEquals("Rita", row.text(R.id.title))
        assertEquals(5, stars(row))
        ratings.listView.performItemClick(row, 0, 0)

        val header = ratings.requireView().findViewById<View>(R.id.toplist)
        // Tapping the header brings up the stars; tapping the star tagged "3" posts that rating.
        header.performClick()
        header.findViewWithTag<View>("3").performClick()
        val progress = ShadowDialog.getLatestDialog()
        // A progress dialog stays open while the rating is posted, so the back office is only read
        // once it has closed.
        idleUntil { !progress.isShowing }
        assertEquals(3, own())

        // Opened again, the screen shows the user's own stars as the back office keeps them.
        detail.click(R.id.rating_button_top)
        // Two ItemRatings now sit in the fragment manager. The test waits until both have views,
        // so opened returns the new one and not the first.
        idleUntil { main.supportFragmentManager.fragments.count { it is ItemRatings && it.view != null } == 2 }
        val again = main.opened<ItemRatings>()
        val againHeader = again.requireView().findViewById<View>(R.id.toplist)
        idleUntil { stars(againHeader) == 3 }
        // The date shows two digits, a slash and two digits.
        assertTrue(againHeader.text(R.id.date).matches(Regex("\\d\\d/\\d\\d")))

        // Tapping the current star again clears the rating.
        againHeader.performClick()
        againHeader.findViewWithTag<View>("3").performClick()
        val clearing = ShadowDialog.getLatestDialog()
        // Clearing shows the same progress dialog, and it also has to close before the checks.
        idleUntil { !clearing.isShowing }
        assertEquals(0, stars(againHeader))
        assertNull(own())
    }

    /** Rating an item the back office no longer has: the post is refused, the wait closes and the stars stay as saved. */
    @Test
    fun refusedRatingLeavesTheSavedStars() {
        register("Eu")
        val main = startMain()
        // The screen is opened directly with an info id the back office does not hold, using the
        // keys INFO_THEME, InfoId and Is_Info.
        main.performTransaction(ItemRatings().apply { arguments = Bundle().apply {
            putString("INFO_THEME", "Apagado"); putInt("InfoId", 9999); putBoolean("Is_Info", true) } })
        val header = main.opened<ItemRatings>().requireView().findViewById<View>(R.id.toplist)
        // The loading dialog shown on opening has to close first, or the star tap would happen
        // under it.
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        header.performClick()
        header.findViewWithTag<View>("4").performClick()
        // The refused post shows the error_message toast.
        idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.error_message) }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Zero stars means the screen kept the saved state and not the star that was tapped.
        assertEquals(0, stars(header))
    }

    @Test
    fun calendarEventCommentsAndRatingsUseTheAgendaCalls() {
        // Loads the calendar, so event 4 is in the store before its detail opens with the Agenda
        // theme.
        assertNull(answer { bo.getCalendar(it, 0, 100) })
        register("Eu")
        val me = prefs.getInt("UserId", -1)
        val detail = CalendarDetailFragment()
        val main = openDetail(detail, 4, "Agenda")

        detail.click(R.id.comment_button_top)
        val comments = main.opened<ItemComments>()
        comments.click(R.id.new_comment)
        val mine = "No fim ${System.nanoTime()}"
        ShadowAlertDialog.getLatestAlertDialog().apply { findViewById<EditText>(R.id.comment_edittext).setText(mine) }
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { rows(comments).any { it.text(R.id.comment) == mine } }
        // Checks that the comment was stored among the event's calendar comments under the test
        // user, not among info comments.
        val kept = (answer { bo.getCalendarComments(it, 4) } as List<*>).map { it as APIInterface.Comment }
        assertTrue(kept.any { it.text == mine && it.user_id == me })

        detail.click(R.id.rating_button_top)
        val header = main.opened<ItemRatings>().requireView().findViewById<View>(R.id.toplist)
        // Waits for the ratings screen's loading dialog before the header is tapped.
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        header.performClick()
        header.findViewWithTag<View>("2").performClick()
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        // The rating is read back through getRatingsAgenda, the event counterpart of
        // getRatingsInfo.
        val rated = (answer { bo.getRatingsAgenda(it, 4) } as List<*>).map { it as APIInterface.Rating }
        assertEquals(2, rated.single { it.user_id == me }.rating)
    }

    @Test
    fun quizFromRootMenuPostsTheAnswers() {
        // Loads the Quiz infos that the form builds its questions from.
        assertNull(answer { bo.getInfos(it, "Quiz", 0, 100) })
        val main = startMain()
        main.opened<MenuXadrez>().click(R.id.line1_bt12)
        val form = main.opened<BOForm>()
        val questions = form.requireView().findViewById<LinearLayout>(R.id.container)
        // Four questions are shown, and the third of them is the age question.
        assertEquals(4, questions.childCount)
        assertEquals("Idade", questions.getChildAt(2).text(R.id.title))

        form.click(R.id.submit)
        // Submitting with nothing answered is refused with the minimum_questions toast.
        assertEquals(main.getString(R.string.minimum_questions), ShadowToast.getTextOfLatestToast())

        val smile = questions.getChildAt(0).findViewById<ImageView>(R.id.smile_2)
        smile.performClick()
        // The chosen smile switches to its active drawable.
        assertTrue(shows(smile, R.drawable.smile_2_act))
        val text = "Mais sombra ${System.nanoTime()}"
        questions.getChildAt(1).findViewById<EditText>(R.id.other).setText(text)
        questions.getChildAt(2).findViewWithTag<View>("18-30").performClick()
        val transport = questions.getChildAt(3)
        // Carro is tapped twice and Metro once, and only Metro appears in the sent HTML below, so
        // the second tap on Carro takes it back.
        for (option in listOf("Carro", "Metro", "Carro")) transport.findViewWithTag<View>(option).performClick()
        form.click(R.id.submit)
        // Waits for the appcompat AlertDialog that reports success.
        idleUntil { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        assertEquals(main.getString(R.string.avaliacao_success),
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        // The back office keeps the answers as an info of the answers theme.
        assertNull(answer { bo.getInfos(it, QUIZ_THEME_ANSWERS, 0, 100) })
        // Of all the stored answers, the test picks the one holding this run's unique text.
        val sent = App.getInstance().database.getInfoItemsFiltered("category", QUIZ_THEME_ANSWERS, -1, "orderValue", true)
                .single { it.html!!.contains(text) }.html
        // Each question becomes a paragraph with its title and answer between [WIT] markers, and
        // the smile question is sent as 2.
        assertEquals("<p>Gostou do evento?[WIT]2[WIT]</p><p>O que melhorava?[WIT]$text[WIT]</p>" +
                "<p>Idade[WIT]18-30[WIT]</p><p>Como chegou?[WIT]Metro[WIT]</p>", sent)
    }

    @Test
    fun quizOpensFromMore() {
        assertNull(answer { bo.getInfos(it, "Quiz", 0, 100) })
        val main = startMain()
        // TestSupport.tab switches to the More tab and gives its fragment, whose quiz button opens
        // the same four-question form.
        TestSupport.tab<More>(main, R.id.tab_more).click(R.id.quiz_bt)
        assertEquals(4, main.opened<BOForm>().requireView().findViewById<LinearLayout>(R.id.container).childCount)
    }
}
