/*
 * Shows the comments for one item, either an info entry or a calendar entry depending on the
 * IsInfoType argument, and lets the signed-in user add and remove comments. onCreateView reads the
 * arguments, installs an empty OrderAdapter and calls performUpdates. performUpdates fetches the
 * comments and hands them to updateView, which fills the adapter. Posting, deleting and
 * swipe-to-refresh all end by calling performUpdates again, so the list is reloaded from the back
 * office rather than edited in place. isInfoType and itemID are set in onCreateView and choose
 * which of each pair of back-office calls is used, and every async callback checks isAdded before
 * touching views.
 */
package pt.aldalor.sam_brasil.items_ratings

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom
import pt.aldalor.sam_brasil.lists.small_rows_list.ListFragment

/**
 * Relies on the base fragment's listAdapter and listView properties; updateView refreshes rows in
 * place only while listAdapter holds an OrderAdapter.
 */
class ItemComments : ListFragment() {

    private var mainActivity: MainActivity? = null
    /**
     * Id of the commented item, read from InfoId or CalendarId. The fetch, post and delete calls
     * force it non-null, so they must run after onCreateView has set it.
     */
    private var itemID: Int? = null
    private lateinit var swipe: SwipeRefreshCustom
    private var theme: String? = null
    /**
     * Root view kept so the refresh callback can still look up update_available after onCreateView
     * has returned.
     */
    private lateinit var v: View
    /**
     * True selects the info endpoints and false the calendar ones; it is overwritten from the
     * arguments before any request is made.
     */
    private var isInfoType = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no parent container the fragment builds no view and sets none of its fields.
        if(container == null) {
            return null
        }

        v = inflater.inflate(R.layout.listview_default_comment, container, false)
        mainActivity = activity as MainActivity
        swipe = v.findViewById(R.id.swipe_container)

        // The arguments bundle is required, and INFO_THEME must be present because it is later
        // passed to navigationBar with !!.
        theme = arguments!!.getString("INFO_THEME")
        isInfoType = arguments!!.getBoolean("IsInfoType")

        // Only the key matching the type is read; Bundle.getInt yields 0 when that key is missing.
        itemID = if(isInfoType) arguments!!.getInt("InfoId") else arguments!!.getInt("CalendarId")

        Utils.navigationBar(v,theme!!,mainActivity!!)

        // -1 is the default when no UserId is stored and marks a signed-out user. For that user
        // the add-comment click asks for login instead of opening the editor.
        val userId = App.getInstance().preferences.getInt("UserId", -1)

        // Starts with an empty list, so nothing shows until the first fetch; updateView later
        // swaps data into this same adapter.
        listAdapter = OrderAdapter(this.mainActivity!!, ArrayList<APIInterface.Comment>(),userId)
        // Offline, the spinner stops at once and a toast appears. Online, getToken is called
        // first. An Int reply is treated as a version and passed to showUpdateDialog: if it
        // reports an update is needed, the spinner stops and the dialog's button callback reloads.
        // Otherwise, or when the reply is not an Int, comments reload directly.
        swipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if(Utils.isOnline(mainActivity!!)) {
                    App.getInstance().backOffice.getToken(object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            if (isAdded) {
                                if (response != null && response is Int) {
                                    val version = response
                                    val updateNeeded = Utils.showUpdateDialog(version,mainActivity!!, { _, _ -> performUpdates(userId, true)} ,v .findViewById(R.id.update_available))

                                    if(!updateNeeded){
                                        performUpdates(userId, true)

                                    }
                                    else{
                                        swipe.isRefreshing = false
                                    }
                                } else {
                                    performUpdates(userId, true)
                                }
                            }
                        }
                    })
                }
                else {
                    Toast.makeText(mainActivity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    swipe.isRefreshing = false
                }
            }
        })
        // Initial load, scrolled to the top once rows arrive.
        performUpdates(userId, true)

        val title_comment = v .findViewById<TextView>(R.id.new_comment)
        val comment_image =v . findViewById<ImageView>(R.id.comment_image)

        val addComment = View.OnClickListener {
            if(userId == -1) {
                Utils.showLoginNeededDialog(this)
            }
            else {

                val editTextView = layoutInflater.inflate(R.layout.layout_comment_view, null)
                val editTextComment = editTextView.findViewById<EditText>(R.id.comment_edittext)
                val numCaracteres = editTextView.findViewById<TextView>(R.id.caracteres_count)

                // The positive button gets a no-op listener here and its real handler after
                // show(). getButton returns the button only once the dialog is shown. A click
                // listener set directly on the button replaces the dialog's own handler, so the
                // editor no longer closes itself and stays open until a post succeeds.
                val dialog = AlertDialog.Builder(mainActivity!!).setView(editTextView).setPositiveButton(getString(R.string.send), { _, _ -> })
                        .setNegativeButton(getString(R.string.cancelar), null)
                        .create()
                dialog.show()

                val postButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // Stays disabled until the text watcher counts at least 5 characters.
                postButton.isEnabled = false
                postButton.setOnClickListener {
                    val text = editTextComment.text.toString()
                    // The trimmed text is sent, while the length check in the watcher counts the
                    // raw text, surrounding spaces included.
                    val trimmed_text = text.trim()

                    // Not cancelable, so it stays on screen until the reply arrives and dismisses
                    // it.
                    val loadingBar = ProgressDialog(mainActivity)
                    loadingBar.isIndeterminate = true
                    loadingBar.setCancelable(false)
                    loadingBar.show()
                    loadingBar.setContentView(R.layout.wait)
                    if (isInfoType) {
                        App.getInstance().backOffice.postInfoComment(object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                if (isAdded) {
                                    loadingBar.dismiss()
                                    // A null reply means success: the editor closes and the list
                                    // reloads from the top. Any other reply keeps the editor open
                                    // with the typed text and shows an error toast.
                                    if (response == null) {
                                        dialog.dismiss()
                                        performUpdates(userId, true)
                                    } else {
                                        Toast.makeText(mainActivity,
                                                getText(R.string.error_message), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }, userId, itemID!!, trimmed_text)
                    } else {
                        // Same flow as the info branch, sent to the calendar endpoint.
                        App.getInstance().backOffice.postCalendarComment(object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                if (isAdded) {
                                    loadingBar.dismiss()
                                    if (response == null) {
                                        dialog.dismiss()
                                        performUpdates(userId, true)
                                    } else {
                                        Toast.makeText(mainActivity,
                                                getText(R.string.error_message), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }, userId, itemID!!, trimmed_text)
                    }
                }

                editTextComment.addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                        // s may be null, so the length falls back to 0. Example: typing "hello"
                        // gives 5, which enables Send and shows 5/250; deleting one character
                        // gives 4 and disables Send again.
                        val characteresLength: Int = s?.length ?: 0
                        postButton.isEnabled = characteresLength >= 5
                        numCaracteres.text = "$characteresLength/250"
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun afterTextChanged(s: Editable?) {}
                })
            }
        }
        // Both branches attach the same addComment handler to the icon and the title. Only the
        // name, picture loader and tint differ, and the signed-out state is shown in gray.
        if (userId == -1) {
            v.findViewById<TextView>(R.id.user_name).text = getString(R.string.no_session)
            fetchDefaultUserPicture(v.findViewById(R.id.user_image))
            val color = resources.getColor(R.color.gray)
            comment_image.clearColorFilter()
            comment_image.setColorFilter(color)
            title_comment.setTextColor(color)
            comment_image.setOnClickListener(addComment)
            title_comment.setOnClickListener(addComment)
        } else {
            val nomeUtilizador = App.getInstance().preferences.getString("Username", "")
            v.findViewById<TextView>(R.id.user_name).text = nomeUtilizador
            fetchUserPicture(v.findViewById(R.id.user_image))
            val color = resources.getColor(R.color.colorAccent)
            comment_image.clearColorFilter()
            comment_image.setColorFilter(color)
            title_comment.setTextColor(color)
            comment_image.setOnClickListener(addComment)
            title_comment.setOnClickListener(addComment)
        }
        return v
    }

    /**
     * Shows a cancelable spinner and fetches comments for itemID from the endpoint matching
     * isInfoType; either reply goes to updateView, which dismisses the spinner. Cancelling the
     * spinner leaves the screen through onBackPressed. goToTop true scrolls to the first row after
     * loading, while deletes pass false to keep the current position.
     */
    fun performUpdates(userId: Int, goToTop: Boolean) {
        val progressLoad = ProgressDialog(mainActivity)
        progressLoad.isIndeterminate = true
        progressLoad.setCancelable(true)
        progressLoad.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                mainActivity!!.onBackPressed()
            }
        })
        progressLoad.show()
        progressLoad.setContentView(R.layout.wait)
        if (isInfoType) {
            App.getInstance().backOffice.getInfoComments(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    updateView(response, progressLoad, userId,goToTop)
                }
            }, itemID!!)
        }
        else {
            App.getInstance().backOffice.getCalendarComments(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    updateView(response, progressLoad, userId,goToTop)
                }
            }, itemID!!)
        }
    }

    /**
     * Runs only while the fragment is attached. It first stops both the swipe spinner and the
     * progress dialog, so they clear whether or not the fetch succeeded. A List reply replaces the
     * adapter's data. Any other reply, null included, shows an error toast and leaves the old rows
     * in place.
     */
    private fun updateView(response: Any?, progressLoad: ProgressDialog?, userId: Int,goToTop: Boolean) {
        if (isAdded) {
            swipe.isRefreshing = false
            progressLoad!!.dismiss()
            if (response != null && response is List<*>) {
                val comments = response
                // The adapter is normally the OrderAdapter made in onCreateView. A fresh one is
                // built only if the base fragment holds none or holds another type.
                if (listAdapter != null && listAdapter is OrderAdapter) {
                    (listAdapter as OrderAdapter).setData(comments)
                    (listAdapter as OrderAdapter).notifyDataSetChanged()
                    if(goToTop) {
                        // Posted to the list so the selection runs after the list has laid out the
                        // new rows.
                        listView.post(object : Runnable {
                            override fun run() {
                                listView.setSelectionAfterHeaderView()
                            }
                        })
                    }
                } else {
                    listAdapter = OrderAdapter(this.mainActivity!!, comments, userId)
                }
            } else {
                Toast.makeText(mainActivity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Links the swipe container to the list, which is available once onCreateView has returned
        // its view.
        swipe.setMyScrollableView(listView)
    }

    /** A comment row opens nothing (ListFragment's row click reads its rows as Items). */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {}


    /**
     * Clears any color filter before loading, so a tint left on the user_image view does not cover
     * the photo. The stored ProfilePicture URL is then loaded as a circle, with login_template
     * shown while it loads.
     */
    private fun fetchUserPicture(userPhoto: ImageView?) {
        val url = App.getInstance().preferences.getString("ProfilePicture", "")


        // Limpar o filtro de cor e atualizar a imagem
        userPhoto!!.colorFilter = null
        userPhoto.setColorFilter(null)
        userPhoto.invalidate()


        Glide.with(this)
                .load(url)
                .apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.login_template)
                        .circleCrop())
                .into(userPhoto)
    }

    /**
     * Used for signed-out users; unlike fetchUserPicture, it leaves the view's color filter as it
     * is.
     */
    private fun fetchDefaultUserPicture(userPhoto: ImageView?) {
        val url = App.getInstance().preferences.getString("ProfilePicture", "")
        Glide.with(this)
                .load(url)
                .apply(RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.login_template)
                        .circleCrop())
                .into(userPhoto!!)
    }





    /**
     * Holds the rows as an untyped list, and getView casts each entry to APIInterface.Comment, so
     * setData must only receive lists of that type. userId decides which rows show the pending
     * label and the delete icon.
     */
    inner class OrderAdapter(private val context: Context, itemsAdaptor: List<*>, val userId: Int) : BaseAdapter() {

        private var items: List<*>? = itemsAdaptor

        override fun getCount(): Int {
            // A null list counts as empty.
            return if (items != null) items!!.size else 0
        }

        override fun getItem(position: Int): Any? {
            return items!![position]
        }

        fun setData(itemsAdaptor: List<*>) {
            this.items = itemsAdaptor
            notifyDataSetChanged()
        }

        override fun getItemId(position: Int): Long {
            // Ids are just positions; rows carry no stable id.
            return position.toLong()
        }

        override fun getView(position: Int, oldView: View?, parent: ViewGroup): View {
            val row: View
            // Reuses the recycled row when one is given. Every text and both visibilities below
            // are set on each path, so a reused row shows nothing left over from its previous
            // comment.
            if (oldView == null) {
                row = LayoutInflater.from(context).inflate(R.layout.itemcomments_list_item, parent, false)
            } else {
                row = oldView
            }
            val comment = getItem(position) as APIInterface.Comment

            Glide.with(this@ItemComments)
                    .load(comment.picture)
                    .apply(RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.login_template)
                            .circleCrop())
                    .into(row.findViewById(R.id.user_image) as ImageView)




            val name = row.findViewById<TextView>(R.id.user_name)
            name.text = comment.name

            val date = row.findViewById<TextView>(R.id.date)
            date.text = comment.createdOn

            val commentText = row.findViewById<TextView>(R.id.comment)
            commentText.text = comment.text


            // The pending label appears only for an unapproved comment written by this user; other
            // users' unapproved comments appear with no label.
            if(comment.approved){
                val waiting = row.findViewById<TextView>(R.id.waiting_for_approval)
                waiting.visibility = View.GONE
            }
            else{

                if(comment.user_id == userId) {
                    val waiting = row.findViewById<TextView>(R.id.waiting_for_approval)
                    waiting.visibility = View.VISIBLE
                }
                else{
                    row.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.GONE
                }
            }

            val deleteIc = row.findViewById<ImageView>(R.id.remove_bt)
            // Only rows whose user_id equals userId get a delete icon. The delete runs only after
            // a yes/no confirmation, and hidden icons keep no visible way to trigger it.
            if(comment.user_id == userId){
                deleteIc.visibility = View.VISIBLE
                deleteIc.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        AlertDialog.Builder(mainActivity!!)
                                .setTitle(R.string.delete_comment)
                                .setMessage(R.string.confirm_delete_comment)
                                .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener{
                                    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
                                        deleteComment(comment.commentId,userId)
                                    }

                                })
                                .setNegativeButton(R.string.no,null)
                                .show()
                    }
                })
            }
            else{
                deleteIc.visibility = View.GONE
            }


            return row
        }
    }

    /**
     * Uses the same cancelable spinner as performUpdates, and cancelling it also leaves the
     * screen. A null reply means the delete worked, and the list reloads without jumping to the
     * top. Any other reply shows an error toast and keeps the row.
     */
    fun deleteComment(commentId: Int, userId: Int) {
        val progressLoad = ProgressDialog(mainActivity)
        progressLoad.isIndeterminate = true
        progressLoad.setCancelable(true)
        progressLoad.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface) {
                mainActivity!!.onBackPressed()
            }
        })
        progressLoad.show()
        progressLoad.setContentView(R.layout.wait)
        if (isInfoType) {
            App.getInstance().backOffice.deleteInfoComment(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        progressLoad.dismiss()
                        if (response == null) {
                            performUpdates(userId, false)
                        } else {
                            Toast.makeText(mainActivity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, commentId, userId)
        }
        else {
            // Calendar counterpart of the call above, with the same reply handling.
            App.getInstance().backOffice.deleteCalendarComment(object : Listener<Any> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        progressLoad.dismiss()
                        if (response == null) {
                            performUpdates(userId, false)
                        } else {
                            Toast.makeText(mainActivity!!, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }, commentId, userId)
        }
    }
}
