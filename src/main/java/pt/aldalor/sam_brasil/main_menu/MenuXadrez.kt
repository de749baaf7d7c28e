/*
 * A home-menu fragment that shows a scrollable row of twelve buttons, each opening another screen,
 * plus an info icon that opens a language-switchable info dialog. onCreateView inflates the
 * layout, wires the buttons, sets up the scroll arrows and prebuilds the dialog's WebView in
 * Portuguese. The dialog view is kept in a companion-object field, so prepareWebview must run
 * before showWarningDialog reads it. On each resume the stored "fundo" number picks one of eight
 * backgrounds and the next number is saved, so the background cycles. Photo and AR buttons can
 * wait for a permission result, which onRequestPermissionsResult then completes.
 */
package pt.aldalor.sam_brasil.main_menu

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import pt.aldalor.sam_brasil.AR_PERMISSIONS
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.BOForm
import pt.aldalor.sam_brasil.FONT_PATH
import pt.aldalor.sam_brasil.HashtagMenu
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.PHOTO_PERMISSIONS
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.UnityGameLauncher
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil.WebviewSimple
import pt.aldalor.sam_brasil.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.sam_brasil.map.Localizacao
import pt.aldalor.sam_brasil.news.NewsMenu
import pt.aldalor.sam_brasil.photos.GalleryMenu
import pt.aldalor.sam_brasil.photos.selfie.TakeAPhoto
import pt.aldalor.sam_brasil.social_feed.PreSocialFeed
import pt.aldalor.sam_brasil.social_networks.SocialMenu

class MenuXadrez : Fragment() {

    /**
     * Host activity cast to MainActivity; every button handler casts it again and relies on the
     * host being that class.
     */
    private var activity: MainActivity? = null
    /**
     * Root view set in onCreateView; the helpers below use v!! and so only work after inflation.
     */
    private var v: View? = null
    private var preferences: SharedPreferences? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Without a container no view is built, and none of the setup below runs.
        if (container == null) return null
        v = inflater.inflate(R.layout.menu_xadrez, container, false)
        activity = getActivity() as MainActivity?
        preferences = App.instance.preferences
        // Order matters: initButtons and setScrollArrows look up views in v, and prepareWebview
        // fills dialogView before the info icon can be tapped.
        initButtons()
        setScrollArrows()
        prepareWebview("PT")
        return v
    }

    private fun setScrollArrows() {
        val horizontalScrollView = v!!.findViewById<View>(R.id.horizontal_scroll) as HorizontalScrollView
        val leftArrow = v!!.findViewById<View>(R.id.left_arrow)
        val rightArrow = v!!.findViewById<View>(R.id.right_arrow)
        // Layouts without arrow views get no scroll listener at all.
        if (leftArrow == null || rightArrow == null) return
        horizontalScrollView.viewTreeObserver.addOnScrollChangedListener {
            // The listener stays registered on the tree observer, and reading resources needs the
            // fragment to still be attached.
            if (isAdded) {
                val menuWidth = resources.getDimension(R.dimen.menu_size_width).toInt()
                val buttonRow = v!!.findViewById<View>(R.id.first_row) as ViewGroup
                // Remaining scroll distance in pixels: row width estimated as menu_size_width ×
                // child count, minus the visible right edge. With width 100, 12 children, view
                // width 400 and scrollX 790, it is 1200 − 1190 = 10, so both arrows show; at
                // scrollX 800 it is 0 and the right arrow hides.
                val maxScrollX = menuWidth * buttonRow.childCount - (horizontalScrollView.width + horizontalScrollView.scrollX)
                // At the left edge only the left arrow is hidden; the other arrow keeps whatever
                // visibility it had, and both return only in the middle branch.
                if (horizontalScrollView.scrollX == 0) leftArrow.visibility = View.GONE
                else if (maxScrollX < 10) rightArrow.visibility = View.GONE
                else {
                    leftArrow.visibility = View.VISIBLE
                    rightArrow.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Falls back to 3 when nothing is stored; changebackground then saves the next number, so
        // every resume advances the background.
        changebackground(preferences!!.getInt("fundo", 3))
    }

    private fun initButtons(){
        // Reads the same preferences source that onCreateView already assigned.
        preferences = App.instance.preferences
        //set the info button
        v!!.findViewById<View>(R.id.infoIcon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showWarningDialog()
                Utils.changebackground(activity as MainActivity)
            }
        })

        //Button1 - Ingressos
        v!!.findViewById<View>(R.id.line1_bt1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                val bundle = Bundle()
                bundle.putString("INFO_THEME", "INGRESSOS")
                // The ticket URL comes from preferences, as an empty string when the key is
                // missing, and goes to WebviewSimple with the theme as fragment arguments.
                bundle.putString("URL", preferences!!.getString("PARAMS_TICKETSLINK", ""))
                val webview = WebviewSimple()
                webview.arguments = bundle
                (activity as MainActivity).performTransaction(webview)
            }
        })

        //Button2 - Redes Sociais
        v!!.findViewById<View>(R.id.line1_bt2)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val socialMenu = SocialMenu()
                    (activity as MainActivity).performTransaction(socialMenu)
                }
            })

        //Button3 - Mural de Postagens
        v!!.findViewById<View>(R.id.line1_bt3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val mural = PreSocialFeed()
                (activity as MainActivity).performTransaction(mural)
            }
        })

        //Button4 - Notícias
        v!!.findViewById<View>(R.id.line1_bt4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val news = NewsMenu()
                (activity as MainActivity).performTransaction(news)
            }
        })

        //Button5 - Localização
        v!!.findViewById<View>(R.id.line1_bt5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (activity as MainActivity).performTransaction(Localizacao())
            }
        })

        //Button6 - Tira sua Foto
        v!!.findViewById<View>(R.id.line1_bt6).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // && short-circuits, so the storage check runs only when the photo check passes;
                // if either returns false, nothing opens here and the PHOTO_PERMISSIONS branch of
                // onRequestPermissionsResult can open TakeAPhoto later.
                if (Utils.checkPhotoPermissions(this@MenuXadrez) &&
                    Utils.checkStoragePermissions(this@MenuXadrez))
                    (activity as MainActivity).performTransaction(TakeAPhoto())
            }
        })

        //Button7 - AR
        v!!.findViewById<View>(R.id.line1_bt7).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                // When the check returns false, the AR_PERMISSIONS branch of
                // onRequestPermissionsResult starts UnityGameLauncher once the permission is
                // granted.
                if (Utils.checkARPermissions(this@MenuXadrez))
                    (activity as MainActivity).startNewIntent(UnityGameLauncher::class.java)
            }
        })

        //Button8 - Galeria
        v!!.findViewById<View>(R.id.line1_bt8).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                (activity as MainActivity).performTransaction(GalleryMenu())
            }
        })

        //Button9 - Artistas
        v!!.findViewById<View>(R.id.line1_bt9).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Reuses the generic list pager; the "Artistas" theme argument is all that marks
                // it as the artists screen.
                val artists: Fragment = ViewPagerWithList()
                val bundle = Bundle()
                bundle.putString("INFO_THEME", "Artistas")
                artists.arguments = bundle
                (activity as MainActivity).performTransaction(artists)
            }
        })

        //Button10 - Hashtags
        v!!.findViewById<View>(R.id.line1_bt10)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    (activity as MainActivity).performTransaction(HashtagMenu())
                }
            })

        //Button11 - Jogo
        v!!.findViewById<View>(R.id.line1_bt11).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val bundle = Bundle()
                bundle.putString("INFO_THEME", "JOGO")
                // Same flow as the ticket button, but with the PARAMS_WEBVIEWLINK URL and the JOGO
                // theme.
                bundle.putString("URL", preferences!!.getString("PARAMS_WEBVIEWLINK", ""))
                val webview = WebviewSimple()
                webview.arguments = bundle
                (activity as MainActivity).performTransaction(webview)
            }
        })

        //Button12 - Quiz
        v!!.findViewById<View>(R.id.line1_bt12)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The quiz opens only with a connection; otherwise a short no-internet toast
                    // is shown and nothing changes.
                    if (Utils.isOnline(requireActivity())) {

                        val bundle = Bundle()
                        bundle.putString("INFO_THEME", QUIZ_THEME)
                        val quiz = BOForm()
                        quiz.arguments = bundle
                        (activity as MainActivity).performTransaction(quiz)
                    } else Toast.makeText(
                        requireActivity(), getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only when the grant check passes does the request code pick the follow-up; codes other
        // than the two handled are ignored, and a failed check shows an access-denied toast.
        if (Utils.checkGrantedPermissions(grantResults)) {
            if (requestCode == AR_PERMISSIONS) (activity as MainActivity).startNewIntent(UnityGameLauncher::class.java)
            else if (requestCode == PHOTO_PERMISSIONS) (activity as MainActivity).performTransaction(TakeAPhoto())
        }
        else Toast.makeText(getActivity(), getString(R.string.acess_denied), Toast.LENGTH_SHORT).show()
    }

    private fun prepareWebview(language: String) {
        val inflater = requireActivity().layoutInflater
        // Inflated with no parent and stored in the companion field, so a fresh view replaces the
        // old one on each call.
        dialogView = inflater.inflate(R.layout.web_view_3, null)
        val infoBody = dialogView!!.findViewById<View?>(R.id.webViewLayout) as WebView
        // The cast assumes the WebView sits directly in a RelativeLayout; margins of 20dp on the
        // sides and 10dp on top are converted to pixels.
        val params = infoBody.layoutParams as RelativeLayout.LayoutParams
        params.setMargins(
            Utils.dpToPx(20, activity), Utils.dpToPx(10, activity),
            Utils.dpToPx(20, activity), 0
        )
        infoBody.layoutParams = params
        // The inline stylesheet loads the font file at FONT_PATH from the assets folder and sets
        // small, justified body text.
        val infoHeader = "<html><head><style type=\"text/css\">" + "@font-face {" + "font-family: MyFont;" + "src: url(\"file:///android_asset/" + FONT_PATH + "\")" + "}" + "body {" + "font-family: MyFont;" + "font-size: small;" + "  text-align: justify;" + "}" + "</style></head>" + "<body>"
        var infoText = ""
        // Any language other than "PT" or "EN" leaves infoText empty, so the WebView shows a blank
        // page.
        if (language == "PT") infoText = infoHeader + getString(R.string.textoinfo) + "</text></body></html>"
        if (language == "EN") infoText = infoHeader + getString(R.string.textoinfoEN) + "</text></body></html>"
        infoBody.visibility = View.VISIBLE
        infoBody.isVerticalScrollBarEnabled = false
        infoBody.setBackgroundColor(Color.TRANSPARENT)
        // Loads the HTML string directly with no base URL; the font is reached through its
        // absolute asset URL.
        infoBody.loadDataWithBaseURL(null, infoText, "text/html", "utf-8", null)
    }

    private fun showWarningDialog() {
        val dialog = Dialog(requireActivity())
        // A view can have only one parent, so on a reopen the view is detached from the previous
        // dialog before setContentView attaches it again.
        if (dialogView!!.parent != null) (dialogView!!.parent as ViewGroup).removeView(dialogView)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView!!)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Back presses and outside taps do nothing; only the confirm and language buttons close
        // the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
        val btnConfirm = dialog.findViewById<View>(R.id.confirm)
        btnConfirm.setOnClickListener { dialog.dismiss() }
        // A language switch dismisses the dialog, rebuilds dialogView in that language, and opens
        // a new dialog around the new view.
        dialog.findViewById<View>(R.id.pt).setOnClickListener {
            dialog.dismiss()
            prepareWebview("PT")
            showWarningDialog()
        }
        dialog.findViewById<View>(R.id.en).setOnClickListener {
            dialog.dismiss()
            prepareWebview("EN")
            showWarningDialog()
        }
        dialog.findViewById<View>(R.id.email).setOnClickListener {
            val pref = requireActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
            // The address is read from the "APP_PREFERENCES" file, with a built-in fallback when
            // the key is absent.
            val email = pref.getString("PARAMS_EMAILPARAM", "contact@mail.example")
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle that scheme;
            // the app name is the subject.
            intent.data = Uri.parse("mailto:" + email!!)
            try {
                startActivityForResult(
                    Intent.createChooser(intent, getString(R.string.info_mail_chooser)),
                    321
                )
            } catch (e: ActivityNotFoundException) {
                // Shown when no activity can take the chooser intent, so the tap fails quietly
                // instead of crashing.
                Toast.makeText(getActivity(), getString(R.string.compatible_apps), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Shows drawable sp_N for N from 1 to 8 and saves N + 1 as the next "fundo", wrapping 8 to 1:
     * a stored 3 shows sp_3 and saves 4, and a stored 8 shows sp_8 and saves 1. Numbers outside
     * 1..8 change neither the background nor the stored value.
     */
    fun changebackground(number: Int) {
        val layout = v!!.findViewById<View>(R.id.background_main) as FrameLayout
        when (number) {
            1 -> {
                layout.background = resources.getDrawable(R.drawable.sp_1)
                preferences!!.edit().putInt("fundo", number + 1).apply()
            }
            2 -> {
                layout.background = resources.getDrawable(R.drawable.sp_2)
                preferences!!.edit().putInt("fundo", number + 1).apply()
            }
            3 -> {
                layout.background = resources.getDrawable(R.drawable.sp_3)
                preferences!!.edit().putInt("fundo", number + 1).apply()
            }
            4 -> {
                layout.background = resources.getDrawable(R.drawable.sp_4)
                preferences!!.edit().putInt("fundo", number + 1).apply()
            }
            5 -> {
                layout.background = resources.getDrawable(R.drawable.sp_5)
                preferences!!.edit().putInt("fundo", number + 1).apply()
            }
            6 -> {
                layout.background = resources.getDrawable(R.drawable.sp_6)
                preferences!!.edit().putInt("fundo", number + 1).apply()
            }
            7 -> {
                layout.background = resources.getDrawable(R.drawable.sp_7)
                preferences!!.edit().putInt("fundo", number + 1).apply()
            }
            8 -> {
                layout.background = resources.getDrawable(R.drawable.sp_8)
                preferences!!.edit().putInt("fundo", 1).apply()
            }
        }
    }

    companion object {
        /**
         * Shared by all instances of this fragment; each prepareWebview call overwrites it and
         * showWarningDialog reads it.
         */
        private var dialogView: View? = null
        /**
         * Builds the fragment with no arguments; all its state comes from preferences at creation
         * time.
         */
        fun newInstance(): MenuXadrez {
            return MenuXadrez()
        }
    }
}
