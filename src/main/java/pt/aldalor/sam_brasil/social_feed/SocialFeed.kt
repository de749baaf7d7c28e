/*
 * Shows a list of social feed posts, either everyone's or only the signed-in user's, and lets a
 * signed-in user like, comment on, edit and delete them. The fragment picks its mode from an
 * argument, builds its header from stored preferences, and on every resume asks the back office
 * for a token and then for the posts, wrapping the returned list in a new ListAdapter. The adapter
 * binds each FeedElement into a row. After a like or comment call succeeds, it changes that
 * element in place and calls notifyDataSetChanged, so the row redraws from the element. A user
 * counts as signed in when the stored "Username" is non-empty, and the stored "UserId" decides
 * which rows show the options menu. Pull-to-refresh is enabled only while the list sits at its
 * top.
 */
package pt.aldalor.sam_brasil.social_feed

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.ListFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.util.Calendar
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.FullScreenImage
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom

/**
 * Fragment holding the feed list. Its list adapter is replaced by a new ListAdapter on every load
 * rather than updated.
 */
class SocialFeed : ListFragment() {

    /**
     * Set in onCreateView before any load. It chooses between getFeedByUser and getFeedPosts,
     * picks the empty-list message, and is handed to each adapter to turn the approval label on.
     */
    private var isPersonalFeed = false

    //returns view para o fragment
    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The null check runs first, so requireArguments never throws when the fragment was
        // created without a bundle; a missing key also means the general feed.
        isPersonalFeed = arguments != null && requireArguments().containsKey("isPersonalFeed")
                && requireArguments().getBoolean("isPersonalFeed")

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.social_feed, container, false)

        //start toolbar with icon back
        var title = getString(R.string.feed)
        // Personal mode swaps the title and hides the top bar, so the title must be settled before
        // navigationBar receives it.
        if(isPersonalFeed) {
            title = getString(R.string.mypost)
            view.findViewById<RelativeLayout>(R.id.topbar).visibility = View.GONE
        }

        Utils.navigationBar(view, title, requireActivity())

        // quando clica na setinha volta atrás
        view.findViewById<LinearLayout>(R.id.back_bt).setOnClickListener { v: View? ->
            requireActivity().supportFragmentManager.popBackStack()
        }
        // The NewPost transaction starts right after the permission check call, without waiting
        // for any result from it.
        view.findViewById<LinearLayout>(R.id.add_post).setOnClickListener { v: View? ->
            Utils.checkPhotoPermissions(this)
            (activity as MainActivity).performTransaction(NewPost())
        }
        // Same non-empty "Username" test as checkUserHasSession. Guests keep the layout's default
        // header and lose the add-post button, so only signed-in users reach NewPost from here.
        if (App.instance.preferences.getString("Username", "") != "") {
            view.findViewById<TextView>(R.id.user_name).text = App.instance.preferences.getString("Username", "")
            val profilePicUrl = App.instance.preferences.getString("ProfilePicture", "")
            // The placeholder stays in place while the stored picture URL loads.
            Glide
                .with(requireContext())
                .load(profilePicUrl)
                .apply(RequestOptions().centerCrop().placeholder(R.drawable.login_template))
                .into(view.findViewById(R.id.profile_image))
        } else {
            view.findViewById<LinearLayout>(R.id.add_post).visibility = View.GONE
        }
        return view
    }

    /**
     * Reloads on every resume, so returning from NewPost, EditPost or PostComments shows fresh
     * data. No refresh control is passed because no spinner is running here.
     */
    override fun onResume() {
        super.onResume()
        updateFeedItems(view, null)
    }

    /**
     * Runs two calls in sequence: getToken first, then, inside its callback, the feed request, so
     * the feed is only asked for after the token call answers. The token response itself is not
     * read. Each feed answer builds a new ListAdapter over the returned list and sets the status
     * text. rootView must be non-null by the time an answer arrives, because it is dereferenced
     * with !!. Callers are onResume, pull-to-refresh and post deletion.
     */
    fun updateFeedItems(rootView: View?, refreshCustom: SwipeRefreshCustom?) {
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                if (isPersonalFeed){
                    App.instance.backOffice.getFeedByUser(object: Listener<Any> {
                        override fun onResponse(response: Any?) {
                            // The answer can arrive after the fragment left its activity. Without
                            // this return, getString and activity!! would throw.
                            if (!isAdded) return
                            // Stopped before branching, so success and failure both end the
                            // spinner.
                            refreshCustom?.isRefreshing = false
                            // Any answer that is not a list, null included, is shown as a
                            // connection failure. The list is cast unchecked to FeedElement
                            // elements.
                            if (response != null && response is List<*>) {
                                listAdapter = ListAdapter(isPersonalFeed, response as List<APIInterface.FeedElement>, activity!!, this@SocialFeed, rootView!!)
                                // An empty list still gets an adapter, which clears rows from an
                                // earlier load, and the message is shown over it.
                                if (response.isEmpty()) {
                                    rootView.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_personal_publishes_yet)
                                    rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                                } else {
                                    rootView.findViewById<TextView>(R.id.status_message).visibility = View.GONE
                                }
                            } else {
                                rootView!!.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_internet)
                                rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                            }
                        }
                    }, 0, 100)
                }
                else {
                    // Same handling as the personal branch, except for the endpoint and the
                    // empty-list message.
                    App.instance.backOffice.getFeedPosts(object : Listener<Any> {
                        override fun onResponse(response: Any?) {
                            if (!isAdded) return

                            refreshCustom?.isRefreshing = false
                            if (response != null && response is List<*>) {
                                listAdapter = ListAdapter(isPersonalFeed, response as List<APIInterface.FeedElement>, activity!!, this@SocialFeed, rootView!!)
                                if (response.isEmpty()) {
                                    rootView.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_publishes_yet)
                                    rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                                } else {
                                    rootView.findViewById<TextView>(R.id.status_message).visibility = View.GONE
                                }
                            } else {
                                rootView!!.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_internet)
                                rootView.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                            }
                        }
                    }, 0, 100)
                }
            }
        })
    }

    /**
     * listView is only read after super.onViewCreated has run, because ListFragment sets up its
     * list there.
     */
    override fun onViewCreated(createdView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(createdView, savedInstanceState)

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int)
            {
                // With no children the top counts as 0, so an empty list still allows refresh. For
                // example, firstVisibleItem 0 with a top of -12 means the first row is partly
                // scrolled off, so refresh is disabled; a top of 0 enables it.
                val topRowVerticalPosition = if (listView.childCount == 0) 0 else listView.getChildAt(0).top
                val enable = (firstVisibleItem == 0 && topRowVerticalPosition >= 0)
                // Looked up on every scroll event rather than kept in a field.
                val refresh = createdView.findViewById<SwipeRefreshCustom>(R.id.refresh)
                refresh.isEnabled = enable
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

            }
        })

        // The refresh listener passes the SwipeRefreshCustom itself, so updateFeedItems can turn
        // its spinner off when the answer comes back.
        val refresh = createdView.findViewById<SwipeRefreshCustom>(R.id.refresh)
        refresh.setOnRefreshListener {
            updateFeedItems(createdView, createdView.findViewById(R.id.refresh))
        }
    }

    /**
     * Binds FeedElement rows from the list the fragment hands in and changes those elements in
     * place after successful like and comment calls. mainview is the fragment's root view; it is
     * passed on to the options menu so a delete can reload the feed through updateFeedItems.
     */
    class ListAdapter (private  val isPersonalFeed: Boolean,
                       private val elements: List<APIInterface.FeedElement>,
                       val context: Activity,
                       private val fragment: SocialFeed,
                       private val mainview: View) : BaseAdapter() {

        /**
         * Rows are recycled through convertView, and a recycled row keeps whatever the previous
         * item set. For that reason, visibilities, texts and click listeners are written again for
         * each item here.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val rootView = convertView ?: LayoutInflater.from(context).inflate(R.layout.social_feed_item, parent, false)

            val item = getItem(position)

            // Only the author's own rows get the options menu. A missing "UserId" reads as -1 and
            // is compared as is.
            if (item.user_id == App.instance.preferences.getInt("UserId", -1))
                rootView.findViewById<ImageView>(R.id.options).visibility = View.VISIBLE
            else
                rootView.findViewById<ImageView>(R.id.options).visibility = View.GONE

            rootView.findViewById<TextView>(R.id.text).text = item.text

            //mostra se a publicação diz "Waiting for approval / Not approved"
            if(isPersonalFeed) {
                if (item.state == 1) rootView.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.GONE
                else if (item.user_id == App.instance.preferences.getInt("UserId", -1)) {
                    if (item.state == 0) rootView.findViewById<TextView>(R.id.waiting_for_approval).text = context.getString(R.string.waiting_for_approval)
                    else if (item.state == -1) rootView.findViewById<TextView>(R.id.waiting_for_approval).text = context.getString(R.string.not_approved)
                    rootView.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.VISIBLE
                }
            }
            else rootView.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.GONE

            rootView.findViewById<TextView>(R.id.post_date).text = item.date
            // For example, likes 3 gives "3 " followed by the likes string; 0 or less gives the
            // no-likes string.
            rootView.findViewById<TextView>(R.id.likes).text = if (item.likes > 0) item.likes.toString() + " " + context.getString(
                        R.string.likes
                    ) else context.getString(R.string.no_likes)

            val userId = App.instance.preferences.getInt("UserId", -1)

            // Switches between the liked and not_liked icons. The like_post tint is set separately
            // in setLikeAndCommentButtons.
            toggleLike(item.liked, rootView)

            // carrega a imagem
            loadPostImage(item, rootView)

            loadPostUserPhoto(item, rootView)

            // The poster's name followed by the "shared" string, separated by a space.
            rootView.findViewById<TextView>(R.id.post_user_name).text = "${item.user_name} ${context.getString(R.string.shared)}"

            showComments(item, rootView)

            //botão de gosto e comentários
            setLikeAndCommentButtons(rootView, item, userId)

            // Attached again on each bind so the menu acts on this row's current item.
            rootView.findViewById<ImageView>(R.id.options).setOnClickListener {
                OptionsDialog(rootView.findViewById(R.id.options), context, item, mainview, fragment)
            }

            return rootView
        }

        /**
         * Tints the like button, then wires like and comment clicks. Both clicks first check for a
         * connection and then for a session, showing a dialog if either is missing.
         */
        private fun setLikeAndCommentButtons(
            rootView: View,
            item: APIInterface.FeedElement,
            userId: Int
        ) {
            // The tint reflects item.liked as it was at bind time.
            if (item.liked) {
                rootView.findViewById<ImageView>(R.id.like_post)
                    .setColorFilter(ContextCompat.getColor(context, R.color.colorAccent))
            } else {
                rootView.findViewById<ImageView>(R.id.like_post).
                setColorFilter(ContextCompat.getColor(context, R.color.white))
            }
            // A liked item sends dislikePost, otherwise likePost. A null response means success:
            // the element's count and flag change and notifyDataSetChanged makes getView rebind
            // the count text and icons from it. Any non-null response shows the connection toast
            // and leaves the element unchanged.
            rootView.findViewById<ImageView>(R.id.like_post)
                .setOnClickListener {
                    if (Utils.isOnline(context))
                    {
                        if (checkUserHasSession())
                        {
                            if (item.liked) {
                                App.instance.backOffice.dislikePost(
                                    item.post_id,
                                    App.instance.preferences.getInt("UserId", -1),
                                    object : Listener<Any> {
                                        override fun onResponse(response: Any?) {
                                            if (response == null && rootView != null) {
                                                // For example, likes 5 with liked true becomes 4 and
                                                // false, and the row then reads "4 " plus the likes
                                                // string.
                                                item.likes--
                                                item.liked = false
                                                rootView.findViewById<ImageView>(R.id.like_post)
                                                    .setColorFilter(ContextCompat.getColor(context, R.color.white))
                                                notifyDataSetChanged()
                                            } else
                                                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                        }
                                    })
                            } else {
                                App.instance.backOffice.likePost(
                                    item.post_id,
                                    App.instance.preferences.getInt("UserId", -1),
                                    object : Listener<Any> {
                                        override fun onResponse(response: Any?) {
                                            if (response == null && rootView != null) {
                                                // For example, likes 0 becomes 1 and liked true, so
                                                // the row switches from the no-likes string to "1 "
                                                // plus the likes string.
                                                item.likes++
                                                item.liked = true
                                                rootView.findViewById<ImageView>(R.id.like_post)
                                                    .setColorFilter(ContextCompat.getColor(context, R.color.preto_transp))
                                                notifyDataSetChanged()
                                            } else
                                                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                        }
                                    })
                            }
                        } else UserNeedsAuthenticationDialog(context)
                    }
                    else AlertDialog.Builder(context).setMessage(context.getString(R.string.no_internet))
                        .setNeutralButton(context.getString(R.string.ok), null).show()

                }
            rootView.findViewById<ImageView>(R.id.comment_post)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        if (Utils.isOnline(context))
                        {
                            if (checkUserHasSession())
                            {
                                // Inflated with the row as parent only for layout parameters;
                                // attachToRoot false leaves it detached, so the dialog can take it
                                // as its view.
                                val comment =
                                    LayoutInflater.from(context).inflate(
                                        R.layout.social_feed_comment_box,
                                        rootView as ViewGroup,
                                        false
                                    )
                                comment.findViewById<EditText>(R.id.comment_box).addTextChangedListener(
                                    object : TextWatcher {
                                        override fun beforeTextChanged(
                                            s: CharSequence,
                                            start: Int,
                                            count: Int,
                                            after: Int
                                        ) {
                                        }

                                        override fun onTextChanged(
                                            s: CharSequence,
                                            start: Int,
                                            before: Int,
                                            count: Int
                                        ) {
                                        }

                                        override fun afterTextChanged(s: Editable) {
                                            // Deleting from inside afterTextChanged fires the
                                            // watcher again, so text over 300 is trimmed one
                                            // character at a time from the end until it reaches
                                            // 300. For example, pasting up to 305 ends at 300 with
                                            // the counter showing "300/300". The counter is only
                                            // written on calls where the length is 300 or less.
                                            if (s.length > 300) s.delete(s.length - 1, s.length)
                                            else comment.findViewById<TextView>(R.id.character_count).text =
                                                s.length.toString() + "/" + "300"
                                        }
                                    })
                                AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.new_post))
                                    .setView(comment).setPositiveButton(
                                        context.getString(R.string.comment),
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(
                                                dialog: DialogInterface,
                                                which: Int
                                            ) {
                                                val text: String = comment.findViewById<EditText>(
                                                    R.id.comment_box
                                                ).text.toString()
                                                // Empty text is never sent; a separate alert asks
                                                // the user to write something.
                                                if (text.isEmpty()) {
                                                    AlertDialog.Builder(context)
                                                        .setMessage(context.getString(R.string.write_something))
                                                        .setNeutralButton(context.getString(R.string.close), null).show()
                                                } else {
                                                    // Sends the comment with the userId read at bind
                                                    // time. A null response means success: a local
                                                    // FeedComment is built from the stored picture and
                                                    // username and the current time, formatted with
                                                    // BackOffice.dateAndTimeFormat, and inserted at
                                                    // index 0, so showComments shows it as the first
                                                    // preview on the next bind.
                                                    App.instance.backOffice.commentPost(
                                                        item.post_id, userId, text,
                                                        object : Listener<Any> {
                                                            override fun onResponse(response: Any?) {
                                                                if (response == null) {
                                                                    val imgPath =
                                                                        App.instance.preferences.getString("ProfilePicture", "")
                                                                    val username =
                                                                        App.instance.preferences.getString("Username", "")
                                                                    val date =
                                                                        BackOffice.dateAndTimeFormat.format(Calendar.getInstance().time)
                                                                    item.comments.add(
                                                                        0,
                                                                        APIInterface.FeedComment().setComment(
                                                                            0,
                                                                            imgPath,
                                                                            comment.findViewById<EditText>(
                                                                                R.id.comment_box
                                                                            ).text.toString(),
                                                                            username,
                                                                            date
                                                                        )
                                                                    )
                                                                    notifyDataSetChanged()
                                                                } else Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                                                // Runs after both outcomes, success and failure.
                                                                dialog.dismiss()
                                                            }
                                                        })
                                                }
                                            }
                                        }
                                    ).setNegativeButton(context.getString(R.string.cancelar), null).show()
                            } else UserNeedsAuthenticationDialog(context)
                        }
                        else AlertDialog.Builder(context).setMessage(context.getString(R.string.no_internet))
                            .setNeutralButton(context.getString(R.string.ok), null).show()

                    }
                })
        }

        /**
         * Previews at most the first two comments. The second slot shows only with two or more
         * comments. The "see all" link appears only with two or more and carries the total. For
         * example, 5 comments fill the slots from indexes 0 and 1 and set the link to the
         * see_all_comments string followed by "5)". Exactly one comment shows one slot and hides
         * the link, and no comments show the no_comments text in the link area.
         */
        private fun showComments(item: APIInterface.FeedElement, rootView: View) {
            if (!item.comments.isEmpty()) {
                rootView.findViewById<LinearLayout>(R.id.comment1).visibility =
                    View.VISIBLE
                rootView.findViewById<TextView>(R.id.comment1_text).text =
                    item.comments[0].text
                rootView.findViewById<TextView>(R.id.comment1_username).text =
                    item.comments[0].user_name + ":"
                rootView.findViewById<TextView>(R.id.comment1_date).text =
                    item.comments[0].created
                Glide.with(context).load(item.comments[0].user_photo)
                    .apply(RequestOptions().centerCrop())
                    .into(rootView.findViewById(R.id.comment1_userphoto))
                if (item.comments.size >= 2) {
                    rootView.findViewById<LinearLayout>(R.id.comment2).visibility =
                        View.VISIBLE
                    rootView.findViewById<TextView>(R.id.comment2_text).text =
                        item.comments[1].text
                    rootView.findViewById<TextView>(R.id.comment2_username).text =
                        item.comments[1].user_name + ":"
                    rootView.findViewById<TextView>(R.id.comment2_date).text =
                        item.comments[1].created
                    Glide.with(context).load(item.comments[1].user_photo)
                        .apply(RequestOptions().centerCrop())
                        .into(rootView.findViewById(R.id.comment2_userphoto))
                } else rootView.findViewById<LinearLayout>(R.id.comment2).visibility =
                    View.GONE
                if (item.comments.size >= 2) {
                    rootView.findViewById<TextView>(R.id.ver_mais_text).text =
                        context.getString(R.string.see_all_comments) + item.comments.size + ")"
                    rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility =
                        View.VISIBLE
                    rootView.findViewById<LinearLayout>(R.id.ver_mais)
                        .setOnClickListener(object :
                            View.OnClickListener {
                            override fun onClick(view: View) {
                                // The progress dialog blocks the screen until getAllComments
                                // answers and is dismissed before the answer is checked.
                                val dialog = Utils.progressDialog(context)
                                dialog.show()
                                App.instance.backOffice.getAllComments(
                                    item.post_id, 0, 100,
                                    object : Listener<Any> {
                                        override fun onResponse(response: Any?) {
                                            dialog.dismiss()
                                            if (response != null) {
                                                val bundle = Bundle()
                                                // putParcelableArray needs a Parcelable array, so
                                                // FeedComment must be Parcelable for this to work.
                                                // PostComments receives the array under "Comments".
                                                bundle.putParcelableArray(
                                                    "Comments",
                                                    (response as ArrayList<APIInterface.FeedComment>?)!!.toTypedArray()
                                                )
                                                val comments = PostComments()
                                                comments.arguments = bundle
                                                (context as MainActivity).performTransaction(
                                                    comments
                                                )
                                            } else Toast.makeText(
                                                App.instance,
                                                App.instance.getString(R.string.error_message),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    })

                            }
                        })
                } else rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility =
                    View.GONE
            } else {
                rootView.findViewById<LinearLayout>(R.id.comment1).visibility =
                    View.GONE
                rootView.findViewById<LinearLayout>(R.id.comment2).visibility =
                    View.GONE
                rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility =
                    View.VISIBLE
                rootView.findViewById<TextView>(R.id.ver_mais_text).text =
                    context.getString(R.string.no_comments)
                // An empty listener replaces any "see all" action left on a recycled row by an
                // item that had comments.
                rootView.findViewById<LinearLayout>(R.id.ver_mais)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {

                        }
                    })
            }
        }

        /**
         * Only one of the two icons is visible at a time, chosen by the liked flag.
         */
        private fun toggleLike(
            liked: Boolean,
            rootView: View
        ) {
            if (liked) {
                rootView.findViewById<ImageView>(R.id.liked).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.not_liked).visibility = View.GONE
            } else {
                rootView.findViewById<ImageView>(R.id.liked).visibility = View.GONE
                rootView.findViewById<ImageView>(R.id.not_liked).visibility = View.VISIBLE
            }
        }

        /**
         * Loads the poster's photo cropped to fill the view.
         */
        private fun loadPostUserPhoto(item: APIInterface.FeedElement, rootView: View) {
            Glide.with(context)
                    .load(item.user_photo)
                    .apply(RequestOptions().centerCrop())
                    .into(rootView.findViewById(R.id.post_user_photo))
        }

        /**
         * Only the first photo is shown. The image view and the loading spinner become visible
         * until a Glide callback fires. Both callbacks return true, which tells Glide the listener
         * has handled the target. For that reason onResourceReady sets the drawable itself, and a
         * failure hides both the image and the spinner instead of leaving the placeholder.
         */
        private fun loadPostImage(item: APIInterface.FeedElement, rootView: View) {
            if (item.photo != null && item.photo!!.isNotEmpty()) {
                rootView.findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
                rootView.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.image)
                    .setOnClickListener {
                        val intent = Intent(context, FullScreenImage::class.java)
                        // FullScreenImage receives the first photo's URL under "ImagePath".
                        intent.putExtra("ImagePath", item.photo!![0].imageUrl)
                        context.startActivity(intent)
                    }
                Glide
                    .with(context)
                    .load(item.photo!![0].imageUrl)
                    .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                    .listener(object : RequestListener<Drawable?> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Drawable?>,
                            isFirstResource: Boolean
                        ): Boolean {
                            rootView.findViewById<ImageView>(R.id.image).visibility = View.GONE
                            rootView.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                            Log.e("image", "failed")
                            return true
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any,
                            target: Target<Drawable?>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            rootView.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                            rootView.findViewById<ImageView>(R.id.image)
                                .setImageDrawable(resource)
                            Log.e("image", "success")
                            return true
                        }
                    }).into(rootView.findViewById(R.id.image))
            } else {
                rootView.findViewById<ImageView>(R.id.image).visibility = View.GONE
                rootView.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                // An empty listener clears a full-screen action left on a recycled row by an item
                // with a photo.
                rootView.findViewById<ImageView>(R.id.image)
                    .setOnClickListener {

                    }
            }
        }

        /**
         * Position indexes straight into elements, so it must be below getCount.
         */
        override fun getItem(position: Int): APIInterface.FeedElement {
            return elements[position]
        }

        /**
         * The post id serves as the row id.
         */
        override fun getItemId(position: Int): Long {
            return elements[position].post_id.toLong()
        }

        override fun getCount(): Int {
            return elements.size
        }

        /**
         * Opens the Edit/Delete popup as a drop-down under the options icon, shifted 4 pixels
         * left.
         */
        fun OptionsDialog(view: View, activity: Activity, item: APIInterface.FeedElement, rootView: View, fragment: SocialFeed)
        {
            popupWindow(
                arrayOf(fragment.getString(R.string.edit), fragment.getString(R.string.delete)), -1, activity, item, rootView, fragment)
                .showAsDropDown(view, -4, 0)
        }
        /**
         * Handles a tap in the options popup. It chooses the action by comparing the tapped row's
         * text with the localized Edit and Delete strings, so those strings must match what
         * OptionsDialog put in the list.
         */
        class PostOptionsClickListener (
            private val popupWindow : PopupWindow,
            val activity: Activity,
            val item: APIInterface.FeedElement,
            val rootView: View,
            val fragment: SocialFeed
        ) : AdapterView.OnItemClickListener
        {
            override fun onItemClick(adapter: AdapterView<*>?, view: View, position: Int, id: Long) {
                // The cast holds because popupAdapter builds every row as a plain TextView.
                val selectedItemText= (view as TextView).text
                if(selectedItemText == activity.getString(R.string.delete))
                {
                    popupWindow.dismiss()
                    deletePost(activity, item, rootView, fragment)
                }
                if(selectedItemText == activity.getString(R.string.edit))
                {
                    popupWindow.dismiss()
                    editPost(activity, item)
                }
            }

            // Hands the post's text and id to EditPost through shared preferences under
            // "PostComment" and "PostId", then opens EditPost.
            private fun editPost(activity: Activity, item: APIInterface.FeedElement) {
                App.instance.preferences.edit()
                        .putString("PostComment", item.text)
                        .putInt("PostId", item.post_id)
                        .apply()
                (activity as MainActivity).performTransaction(EditPost())
            }

            // Asks for confirmation first. A null response from deletePost means success, and the
            // whole feed is then reloaded through the fragment using its root view, so the removed
            // post drops out of the new list.
            private fun deletePost(activity: Activity, item: APIInterface.FeedElement, rootView: View, fragment: SocialFeed) {
                AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.delete_post))
                        .setNegativeButton(activity.getString(R.string.nao), null)
                        .setPositiveButton(activity.getString(R.string.sim), object: DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, i: Int) {
                                (di as DialogInterface).dismiss()
                                App.instance.backOffice.deletePost(item.post_id, App.instance.preferences.getInt("UserId", -1), object: Listener<Any> {
                                    override fun onResponse(response: Any?) {
                                        if (response == null && rootView != null)
                                        {
                                            fragment.updateFeedItems(rootView, null)
                                        }
                                        else Toast.makeText(activity, activity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                                    }
                                })
                            }
                        })
                        .show()
            }
        }
        /**
         * Builds a popup holding a ListView of the given strings. The width is fixed at 160dp and
         * the height wraps the rows. Focusable lets the popup take key input while it is open.
         */
        fun popupWindow(popUpContents: Array<String>, colorId: Int, activity: Activity, item: APIInterface.FeedElement, rootView: View, fragment: SocialFeed): PopupWindow {
            val deviceSize = Point()
            activity.getWindowManager().getDefaultDisplay().getSize(deviceSize)

            val context = activity
            val popupWindow = PopupWindow(context)

            val listView = ListView(context)

            val adapter = popupAdapter(popUpContents, context)

            listView.adapter = adapter

            // The click listener receives the popup so it can dismiss it before acting.
            listView.onItemClickListener = PostOptionsClickListener(popupWindow, activity, item, rootView, fragment)

            popupWindow.isFocusable = true

            popupWindow.width = Utils.dpToPx(160, context)

            popupWindow.height = LinearLayout.LayoutParams.WRAP_CONTENT

            popupWindow.contentView = listView

            return popupWindow
        }
        /**
         * Each row is a new TextView with white 18sp text, 10px horizontal padding and 8dp
         * vertical padding. convertView is not reused, which keeps each row a plain TextView for
         * PostOptionsClickListener's cast.
         */
        private fun popupAdapter(contentArray: Array<String>, context: Context): ArrayAdapter<String> {
            return object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, contentArray) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

                    val item = getItem(position)

                    val textView = TextView(context)

                    textView.text = item

                    textView.textSize = 18.0f

                    textView.setPadding(10, Utils.dpToPx(8, context), 10,  Utils.dpToPx(8, context))

                    textView.setTextColor(Color.WHITE)

                    return textView

                }
            }
        }
    }

    /**
     * Session helpers shared by the adapter's click handlers.
     */
    companion object {
        /**
         * Tells the user to sign in; the dialog only offers an OK button.
         */
        internal fun UserNeedsAuthenticationDialog(context: Context)
        {
            AlertDialog.Builder(context).setMessage(context.getString(R.string.login_needed))
                .setPositiveButton(context.getString(R.string.ok), null).show()
        }

        /**
         * Signed in means the stored "Username" is anything but the empty string, the same test
         * the fragment uses to show the add-post button.
         */
        internal fun checkUserHasSession(): Boolean {
            return !(App.instance.preferences.getString("Username", "") == "")
        }
    }
}
