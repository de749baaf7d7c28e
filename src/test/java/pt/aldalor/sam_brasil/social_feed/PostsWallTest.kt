/*
 * Tests the social wall against the back office: posting with and without a photo, liking,
 * commenting, editing, deleting, moderation states, guest limits and restoring from saved state.
 * setUp grants camera and storage, builds MainActivity and waits for the root menu; logIn then
 * signs in through BackOffice so the app finds a session in its preferences. Posts are made and
 * checked straight on the back office through TestSupport.answer, and texts made unique with
 * System.nanoTime keep each test's posts apart from earlier ones. UI steps go through openWall,
 * row and option, which wait for loaded, scrolled and laid-out rows before clicking. Native
 * graphics mode lets BitmapFactory decode real pixel sizes.
 */
package pt.aldalor.sam_brasil.social_feed

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import java.io.File
import java.net.URL
import androidx.fragment.app.Fragment
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil.main_menu.MenuXadrez

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostsWallTest {

    /**
     * The controller is kept, not just the activity, so the saved-state test can pause, stop and
     * save it.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private val main get() = screen.get()
    private val app get() = App.getInstance()

    @Before
    fun setUp() {
        TestSupport.startBackOffice()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tests begin only once the root menu is in the main container.
        TestSupport.idleUntil { top() is MenuXadrez }
    }

    private fun top(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.main_container)

    private inline fun <reified T : Fragment> shown(): T = TestSupport.shown(main)

    /** Logs Rita in as the login screen does: BackOffice keeps her session in the preferences. */
    private fun logIn() = assertNull(TestSupport.answer {
        app.backOffice.loginUser(it, JsonObject().apply {
            addProperty("email", "rita@event.example")
            addProperty("password", "rita1234")
            addProperty("loginType", "custom")
        })
    })

    /** The root menu's "Mural de Postagens" tile, then one of PreSocialFeed's buttons. */
    private fun openWall(button: Int): Fragment {
        // PreSocialFeed's buttons either open a wall or show a dialog, such as the login prompt
        // for a guest.
        shown<MenuXadrez>().requireView().findViewById<View>(R.id.line1_bt3).performClick()
        shown<PreSocialFeed>().requireView().findViewById<View>(button).performClick()
        // Waits until a new fragment has replaced PreSocialFeed or a dialog is showing.
        TestSupport.idleUntil { top() !is PreSocialFeed || ShadowDialog.getLatestDialog()?.isShowing == true }
        return top()!!
    }

    /** The wall's row showing text, once loaded, scrolled to and laid out. */
    private fun row(feed: SocialFeed, text: String): View {
        var found: View? = null
        TestSupport.idleUntil {
            val list = feed.listView
            // The item's position is found in the adapter by its text, across all loaded items,
            // not only visible rows.
            val at = (0 until list.count).firstOrNull { (list.getItemAtPosition(it) as APIInterface.FeedElement).text == text }
            // If the item lies outside the visible range the list is scrolled to it, and the row
            // is found on a later pass once laid out.
            if (at != null && (at < list.firstVisiblePosition || at > list.lastVisiblePosition)) list.setSelection(at)
            // Rows are matched among the child views by their shown text, since only laid-out rows
            // exist as views.
            found = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.text).text.toString() == text }
            found != null
        }
        return found!!
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** Picks item (0 edit, 1 delete) of the options menu of the wall's row showing text. */
    private fun option(feed: SocialFeed, text: String, item: Int) {
        row(feed, text).findViewById<View>(R.id.options).performClick()
        // The options open as a popup window whose content is a ListView; the latest popup belongs
        // to this click.
        val menu = shadowOf(app).latestPopupWindow.contentView as ListView
        // A row view from the adapter is passed so the item listener gets a view as well as the
        // position and id.
        menu.performItemClick(menu.adapter.getView(item, null, menu), item, item.toLong())
    }

    /**
     * Reads the first 100 posts from the back office and returns the one with the given text or
     * null, so checks see the server's state rather than the screen's.
     */
    private fun serverPost(text: String) = (TestSupport.answer { app.backOffice.getFeedPosts(it, 0, 100) } as List<*>)
        .map { it as APIInterface.FeedElement }.firstOrNull { it.text == text }

    /**
     * Adds a post for app user 1 straight on the back office; a null answer means it was accepted.
     */
    private fun post(text: String) = assertNull(TestSupport.answer {
        app.backOffice.addNewPost(JsonObject().apply { addProperty("text", text); addProperty("appUserId", 1) }, it)
    })

    /** J22: on the public wall the user likes and unlikes a post, comments twice, reads all comments and deletes the own post. */
    @Test
    fun wallLikesCommentsShowsAllCommentsAndDeletesOwnPost() {
        logIn()
        // nanoTime makes the text unique, so the post is found again among posts left by earlier
        // tests.
        val text = "Mural ${System.nanoTime()}"
        post(text)
        val feed = openWall(R.id.btmural) as SocialFeed

        row(feed, text).findViewById<View>(R.id.like_post).performClick()
        // After one like the count reads "1 " followed by the likes string.
        TestSupport.idleUntil { text(row(feed, text), R.id.likes) == "1 " + main.getString(R.string.likes) }
        assertEquals(true, serverPost(text)!!.liked)
        row(feed, text).findViewById<View>(R.id.like_post).performClick()
        // A second tap unlikes: the text falls back to the no-likes string and the server counts
        // 0.
        TestSupport.idleUntil { text(row(feed, text), R.id.likes) == main.getString(R.string.no_likes) }
        assertEquals(0, serverPost(text)!!.likes)

        for (c in listOf("Primeiro", "Segundo")) {
            row(feed, text).findViewById<View>(R.id.comment_post).performClick()
            val box = ShadowDialog.getLatestDialog() as AlertDialog
            box.findViewById<EditText>(R.id.comment_box).setText(c)
            box.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Each new comment must show as the row's first comment, so the newest is on top.
            TestSupport.idleUntil { text(row(feed, text), R.id.comment1_text) == c }
        }
        // The see-all text ends with the count and a closing parenthesis, "2)" after two comments.
        assertEquals(main.getString(R.string.see_all_comments) + "2)", text(row(feed, text), R.id.ver_mais_text))
        row(feed, text).findViewById<View>(R.id.ver_mais).performClick()
        val comments = shown<PostComments>()
        // The comments screen lists the newest first.
        assertEquals(listOf("Segundo", "Primeiro"), (0 until comments.listAdapter!!.count).map { (comments.listAdapter!!.getItem(it) as APIInterface.FeedComment).text })
        main.onBackPressed()

        // Item 1 is delete, and the confirmation dialog's positive button confirms it.
        option(feed, text, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The post must be gone both from the server and from the wall's adapter.
        TestSupport.idleUntil { serverPost(text) == null && (0 until feed.listAdapter!!.count).none { (feed.listAdapter!!.getItem(it) as APIInterface.FeedElement).text == text } }
    }

    /** A real 64x64 PNG on the device (one of the replacement's images). */
    private fun png(name: String) = File(app.cacheDir, name).apply { writeBytes(URL(System.getProperty("backoffice.url") + "files/green.png").readBytes()) }

    /** Puts the picker's answer where the app reads it, as the device does when the user picks or shoots a photo. */
    private fun pickPhoto(newPost: Fragment, item: Int, result: Intent?) {
        newPost.requireView().findViewById<View>(R.id.add_photo).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
        // The request the app started is answered with RESULT_OK and the given intent, which is
        // null for the camera.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
        // Waits until the chosen photo shows in the new-post screen.
        TestSupport.idleUntil { newPost.requireView().findViewById<ImageView>(R.id.chosen_photo).drawable != null }
    }

    /** Writes the text and sends it; the app goes back to the wall. */
    private fun send(newPost: Fragment, text: String): SocialFeed {
        newPost.requireView().findViewById<EditText>(R.id.comment_text).setText(text)
        newPost.requireView().findViewById<View>(R.id.add_post).performClick()
        // After sending, the app returns to the wall, which becomes the top fragment.
        TestSupport.idleUntil { top() is SocialFeed }
        return top() as SocialFeed
    }

    /** J23: a new post with a photo from the gallery is uploaded and shown on the wall; its author edits its text. */
    @Test
    fun newPostWithGalleryPhotoIsShownAndEdited() {
        logIn()
        val text = "Com foto ${System.nanoTime()}"
        val png = png("picked.png")
        (openWall(R.id.btmural) as SocialFeed).requireView().findViewById<View>(R.id.add_post).performClick()
        val newPost = shown<NewPost>()
        pickPhoto(newPost, 1, Intent().setData(Uri.fromFile(png)))
        val feed = send(newPost, text)
        row(feed, text)
        // The photo is downloaded from the URL the server stored; a decoded width of 64 shows the
        // picked PNG itself was uploaded.
        val photo = URL(serverPost(text)!!.photo!![0].imageUrl).readBytes()
        assertEquals(64, BitmapFactory.decodeByteArray(photo, 0, photo.size).width)

        // Item 0 is edit, which opens EditPost filled with the post's text.
        option(feed, text, 0)
        val edit = shown<EditPost>()
        assertEquals(text, edit.requireView().findViewById<EditText>(R.id.comment_text).text.toString())
        // send also works on EditPost, whose views share the text and send ids.
        row(send(edit, "$text (editado)"), "$text (editado)")
    }

    /** The user leaves the edit screen before the edit's answer arrives: the app goes on and the edit is kept. */
    @Test
    fun editAnsweredAfterLeavingTheScreen() {
        logIn()
        val text = "Editado ${System.nanoTime()}"
        post(text)
        val feed = openWall(R.id.btmural) as SocialFeed
        option(feed, text, 0)
        val edit = shown<EditPost>().requireView()
        edit.findViewById<EditText>(R.id.comment_text).setText("$text!")
        edit.findViewById<View>(R.id.add_post).performClick()
        // Back is pressed right after sending, so the edit's answer arrives after its screen is
        // gone.
        main.onBackPressed()
        TestSupport.idleUntil { serverPost("$text!") != null }
        // One more round trip, by which the edit's own answer, sent before, has been handled too.
        assertTrue(serverPost("$text!") != null && top() is SocialFeed)
    }

    /** A photo from the camera (read back from the media store row the app made) and a post with text only. */
    @Test
    fun cameraPhotoAndTextOnlyPostsAreSent() {
        logIn()
        // CameraRoll is registered as the media store provider, so the row the app inserts
        // resolves to this file.
        CameraRoll.photo = png("shot.png")
        Robolectric.setupContentProvider(CameraRoll::class.java, MediaStore.AUTHORITY)
        // A resolvable activity for the capture intent lets the app start the camera.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" } })
        val feed = openWall(R.id.btmural) as SocialFeed
        feed.requireView().findViewById<View>(R.id.add_post).performClick()
        // The camera answers with no intent; the app reads the photo back from its media store
        // row.
        pickPhoto(shown<NewPost>(), 0, null)
        val shot = "Da câmara ${System.nanoTime()}"
        // top() is used because the screen to send from is whatever is on top after the pick.
        send(top()!!, shot)
        TestSupport.idleUntil { serverPost(shot) != null }
        assertTrue(URL(serverPost(shot)!!.photo!![0].imageUrl).readBytes().isNotEmpty())

        feed.requireView().findViewById<View>(R.id.add_post).performClick()
        val plain = "Só texto ${System.nanoTime()}"
        send(shown<NewPost>(), plain)
        TestSupport.idleUntil { serverPost(plain) != null }
        // A text-only post reaches the server with an empty photo list.
        assertEquals(0, serverPost(plain)!!.photo!!.size)
    }

    /** The camera's media store: the row the app inserts points at the photo the camera took. */
    class CameraRoll : ContentProvider() {
        /**
         * Must be set before the provider is queried; a lateinit read before that throws.
         */
        companion object { lateinit var photo: File }
        override fun onCreate() = true
        /**
         * Every insert answers row 1 appended to the given URI.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, "1")
        /**
         * Whatever is asked, answers one row whose DATA column is the photo's path.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(photo.path)) }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** My posts lists the user's posts with their moderation state; the public wall only the approved ones. */
    @Test
    fun ownPostsShowTheirApprovalState() {
        logIn()
        val mine = openWall(R.id.btmypub) as SocialFeed
        // Posts waiting for or refused by moderation show their state text on the user's own wall.
        assertEquals(main.getString(R.string.waiting_for_approval), text(row(mine, "À espera do moderador"), R.id.waiting_for_approval))
        assertEquals(main.getString(R.string.not_approved), text(row(mine, "Recusada pelo moderador"), R.id.waiting_for_approval))
        // An approved post hides the state view.
        assertEquals(View.GONE, row(mine, "Já cá estou!").findViewById<View>(R.id.waiting_for_approval).visibility)
        // A post still waiting for moderation is not on the public list.
        assertNull(serverPost("À espera do moderador"))
    }

    /** A guest is asked to log in for own posts, likes and comments, and gets no new-post button. */
    @Test
    fun guestGetsTheLoginDialog() {
        openWall(R.id.btmypub)
        // A guest's tap on My posts shows the login dialog instead of a wall.
        assertEquals(main.getString(R.string.no_login), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        ShadowDialog.getLatestDialog().dismiss()
        // Back returns to PreSocialFeed so the other button can be tried.
        main.onBackPressed()
        val feed = openWall(R.id.btmural) as SocialFeed
        assertEquals(View.GONE, feed.requireView().findViewById<View>(R.id.add_post).visibility)
        for (button in listOf(R.id.like_post, R.id.comment_post)) {
            row(feed, "Já cá estou!").findViewById<View>(button).performClick()
            // Both like and comment answer a guest with the login-needed dialog.
            assertEquals(main.getString(R.string.login_needed), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
            ShadowDialog.getLatestDialog().dismiss()
        }
    }

    /** A like the server refuses leaves the row as it was; fewer than 5 characters are refused before anything is sent. */
    @Test
    fun failedLikeChangesNothingAndShortPostIsRefused() {
        logIn()
        val text = "Apagado ${System.nanoTime()}"
        post(text)
        val feed = openWall(R.id.btmural) as SocialFeed
        val like = row(feed, text).findViewById<View>(R.id.like_post)
        val id = serverPost(text)!!.post_id
        // The post is deleted on the server after its row was found, so the like below fails.
        assertNull(TestSupport.answer { app.backOffice.deletePost(id, 1, it) })
        like.performClick()
        TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.no_internet) }
        // The row keeps its no-likes text after the failed like.
        assertEquals(main.getString(R.string.no_likes), text(row(feed, text), R.id.likes))

        feed.requireView().findViewById<View>(R.id.add_post).performClick()
        val newPost = shown<NewPost>()
        newPost.requireView().findViewById<EditText>(R.id.comment_text).setText("Olá")
        // "Olá" has 3 characters, under the 5 required, so a dialog refuses it before sending.
        newPost.requireView().findViewById<View>(R.id.add_post).performClick()
        assertEquals(main.getString(R.string.minimum_caracthers), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).message)
        // The send button stays enabled, so the user can try again.
        assertEquals(true, newPost.requireView().findViewById<View>(R.id.add_post).isEnabled)
    }

    /** With the comments shown, the app recreated from its parceled saved state (the comments in it) starts again. */
    @Test
    fun commentsScreenSurvivesRecreationFromSavedState() {
        logIn()
        val text = "Restaurado ${System.nanoTime()}"
        post(text)
        val id = serverPost(text)!!.post_id
        // Two comments are added on the server so the comments screen has a list to save.
        for (c in listOf("Um", "Dois")) assertNull(TestSupport.answer { app.backOffice.commentPost(id, 1, c, it) })
        val feed = openWall(R.id.btmural) as SocialFeed
        row(feed, text).findViewById<View>(R.id.ver_mais).performClick()
        shown<PostComments>()

        // Pausing and stopping before saving follows the activity lifecycle, and the bundle then
        // holds the fragments' state.
        val state = Bundle().also { screen.pause().stop().saveInstanceState(it) }
        // Writing the bundle to a Parcel and reading it back makes every saved value go through
        // parceling, as when the system restores the app.
        val parcel = Parcel.obtain().apply { writeBundle(state); setDataPosition(0) }
        // readBundle needs a class loader so the app's Parcelable classes in the state can be
        // rebuilt.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup(parcel.readBundle(javaClass.classLoader)).get()
        // The recreated activity must reach the root menu.
        TestSupport.idleUntil { again.supportFragmentManager.findFragmentById(R.id.main_container) is MenuXadrez }
    }
}
