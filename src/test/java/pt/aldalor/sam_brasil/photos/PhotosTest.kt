/*
 * Tests the photo screens: the gallery grid and its full-screen viewer, an image grid refreshed
 * from the back office, and the selfie flow of camera, list, share and delete. setUp starts the
 * back office, fetches the gallery items, clears FileProvider's static path cache, builds
 * MainActivity and grants camera and storage permissions. Screens are reached by tapping a menu
 * tile and then buttons of whatever fragment is in the main container. Camera results and share
 * intents go through the activity shadow, so no other app runs.
 */
package pt.aldalor.sam_brasil.photos

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.FullScreenImage
import pt.aldalor.sam_brasil.HashtagMenu
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.TestSupport
import pt.aldalor.sam_brasil.main_menu.MenuXadrez
import pt.aldalor.sam_brasil.photos.gallery.ImageGrid
import pt.aldalor.sam_brasil.photos.selfie.PhotoGallery
import pt.aldalor.sam_brasil.photos.selfie.TakeAPhoto
import pt.aldalor.sam_brasil.selfie.ImagePager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotosTest {

    private lateinit var main: MainActivity

    /** The gallery's photos as LoadingScreen downloads them; camera and storage allowed. */
    @Before
    fun setUp() {
        TestSupport.startBackOffice()
        // The gallery items are fetched here because MainActivity is built directly, without
        // LoadingScreen.
        TestSupport.answer { App.getInstance().backOffice.getInfos(it, "Galeria", 0, 100) }
        // Each test has new storage folders, so FileProvider must forget the ones it kept.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private inline fun <reified T : Fragment> open(): T = TestSupport.shown(main)

    /**
     * Clicks a view in whatever fragment is in the main container at that moment, so it follows
     * the current screen.
     */
    private fun tap(id: Int) = main.supportFragmentManager.findFragmentById(R.id.main_container)!!.requireView().findViewById<View>(id).performClick()

    private fun tile(id: Int) = open<MenuXadrez>().requireView().findViewById<View>(id).performClick()

    private fun grid(f: Fragment, id: Int = R.id.gridview) = f.requireView().findViewById<GridView>(id)

    /**
     * Consumes the next started activity, checks it is a send, and returns the stream URI it
     * carries.
     */
    private fun sharedUri() = shadowOf(main).nextStartedActivity.let {
        assertEquals(Intent.ACTION_SEND, it.action)
        it.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    }

    private fun confirmDelete() {
        // Deleting asks for confirmation; the positive button confirms, and idling the looper lets
        // the deletion run.
        tap(R.id.button_removepicture)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** J35: Galeria → Fotografias shows the first photo of each gallery item, with its title; a tap opens it full screen. */
    @Test
    fun galleryShowsThePhotosAndOpensOneFullScreen() {
        tile(R.id.line1_bt8)
        open<GalleryMenu>(); tap(R.id.fotografias)
        val photos = grid(open<ImageGrid>())
        // Only one gallery item has a photo, and the grid holds the URL of its first photo.
        assertEquals(1, photos.adapter.count)
        assertTrue((photos.adapter.getItem(0) as String).endsWith("/files/blue.png"))
        // A null view and ids of 0 are enough for performItemClick to call the grid's listener for
        // position 0.
        photos.performItemClick(null, 0, 0)
        // The viewer is built from the intent the grid tap started, which carries the photo's
        // title.
        val full = Robolectric.buildActivity(FullScreenImage::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("Palco principal", full.findViewById<TextView>(R.id.description).text.toString())

        // Where the gallery takes no image, saving and sharing say so and the screen stays.
        TestSupport.idleUntil { FullScreenImage::class.java.getDeclaredField("bitmap").apply { isAccessible = true }.get(full) != null }
        // Items 0 and 1 of the long-click dialog are saving and sharing, and each must end in the
        // error toast.
        for (item in 0..1) {
            full.findViewById<View>(R.id.imageViewTouch).performLongClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
            assertEquals(full.getString(R.string.error_message), ShadowToast.getTextOfLatestToast())
        }
        // Neither failure closes the viewer.
        assertFalse(full.isFinishing)
    }

    /** Pulling the wallpapers down downloads the wallpapers (not the gallery); the grid without a theme shows every stored image. */
    @Test
    fun refreshDownloadsTheGridsOwnTheme() {
        tile(R.id.line1_bt10)
        open<HashtagMenu>(); tap(R.id.wallpapers)
        val wallpapers = open<ImageGrid>()
        // The wallpapers grid starts empty, since setUp fetched only the gallery items.
        assertEquals(0, grid(wallpapers).adapter.count)
        val swipe = wallpapers.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestSupport.idleUntil { grid(wallpapers).adapter.count == 1 }

        // An ImageGrid whose arguments Bundle is empty has no theme, so it lists every stored
        // image.
        main.performTransaction(ImageGrid().apply { arguments = Bundle() })
        TestSupport.idleUntil { main.supportFragmentManager.findFragmentById(R.id.main_container) !== wallpapers }
        val all = grid(open<ImageGrid>()).adapter
        // Sorting the file names makes the check independent of grid order; blue.png is stored
        // twice.
        assertEquals(listOf("blue.png", "blue.png", "grey.png"), (0 until all.count).map { (all.getItem(it) as String).substringAfterLast('/') }.sorted())
    }

    /** J36: Tira sua foto takes a photo (the camera answers its picture), lists it, shares and deletes it. */
    @Test
    fun selfieIsTakenListedSharedAndDeleted() {
        tile(R.id.line1_bt6)
        val camera = open<TakeAPhoto>()
        tap(R.id.take_photo_bt)
        val capture = shadowOf(main).nextStartedActivity
        // Taking a photo starts the image-capture intent, which the test answers itself.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // The result carries a 40x30 bitmap in the "data" extra, where the capture answer's
        // picture is read from.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, Intent().putExtra("data", picture))
        val preview = camera.requireView().findViewById<ImageView>(R.id.photo_preview)
        TestSupport.idleUntil { preview.drawable != null }

        tap(R.id.photos_bt)
        val gallery = open<PhotoGallery>()
        // single() fails unless exactly one photo is listed.
        val photo = File(gallery.photos.single())
        // The saved name follows IMG_, eight digits, an underscore, six digits and .jpg, and the
        // file must not be empty.
        assertTrue(photo.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.jpg")) && photo.length() > 0)
        grid(gallery, R.id.photo_grid).performItemClick(null, 0, 0)
        open<ImagePager>(); tap(R.id.button_share_picture)
        val shared = sharedUri()
        // The share URI comes from FileProvider under the package name plus ".provider", with the
        // path pictures, the app name and the file name.
        assertEquals(main.packageName + ".provider", shared.authority)
        assertEquals(listOf("pictures", main.getString(R.string.app_name), photo.name), shared.pathSegments)

        confirmDelete()
        assertFalse(photo.exists())
        assertTrue(open<PhotoGallery>().photos.isEmpty())
        main.onBackPressed()
        // Back on the camera screen, the preview is expected to clear since its photo is gone.
        TestSupport.idleUntil { preview.drawable == null }
    }

    /** The pager opens on the tapped photo of the list, and deleting takes only that one away. */
    @Test
    fun pagerSharesAndDeletesTheTappedPhoto() {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), main.getString(R.string.app_name))
        dir.mkdirs()
        // Three small files named in the camera's pattern give the gallery three photos to choose
        // from.
        for (day in 1..3) File(dir, "IMG_2025010${day}_100000.jpg").writeText("jpg")
        tile(R.id.line1_bt6)
        open<TakeAPhoto>(); tap(R.id.photos_bt)
        val gallery = open<PhotoGallery>()
        // The middle photo is used so the pager must open at position 1, not at the first item.
        val tapped = gallery.photos[1]
        grid(gallery, R.id.photo_grid).performItemClick(null, 1, 1)
        open<ImagePager>(); tap(R.id.button_share_picture)
        assertEquals(File(tapped).name, sharedUri().lastPathSegment)
        confirmDelete()
        // The files left on disk and the listed photos must match after the delete.
        assertEquals(dir.listFiles()!!.map { it.path }.sorted(), open<PhotoGallery>().photos.sorted())
        // The gallery instance found earlier must also have lost the deleted photo, leaving two.
        assertFalse(tapped in gallery.photos)
        assertEquals(2, gallery.photos.size)
    }
}
