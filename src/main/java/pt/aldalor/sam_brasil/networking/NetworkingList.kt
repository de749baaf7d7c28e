/*
 * Shows the back office's users, except the signed-in one, as a list whose rows offer a profile
 * screen, a dial action and an email action. onCreateView builds the user list and hands that same
 * list to the adapter. On a fresh creation it also shows a cancellable wait dialog. onViewCreated
 * and each online swipe call update(), which handles any update prompt and then reaches
 * performUpdates(). performUpdates() refills the shared list in place, notifies the adapter and
 * closes the wait dialog. Tapping a row stores its position in the adapter, which shows or hides
 * that row's detail area.
 */
package pt.aldalor.sam_brasil.networking

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.ListFragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.MainActivity
import pt.aldalor.sam_brasil.R
import pt.aldalor.sam_brasil.Utils
import pt.aldalor.sam_brasil._libraries.SwipeRefreshCustom

class NetworkingList : ListFragment() {
    /**
     * Only set when there was no saved state, so code that dismisses it must allow null.
     */
    private var progress: ProgressDialog? = null
    /**
     * The same list object is handed to the adapter, so filling it here changes what the adapter
     * shows once it is notified.
     */
    private var allUsers: MutableList<User>? = null
    private var listAdapter: OrderAdapter? = null
    lateinit var v: View
    lateinit var swipe: SwipeRefreshCustom

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.listview_default, container, false)
        // The list and its adapter are made on every creation, a restored one included.
        allUsers = ArrayList()
        // A restored fragment skips the wait dialog but still fetches users in onViewCreated.
        if (savedInstanceState == null) {
            progress = ProgressDialog(activity)
            progress!!.isIndeterminate = true
            progress!!.setCancelable(true)
            progress!!.setCanceledOnTouchOutside(false)
            progress!!.show()
            progress!!.setContentView(R.layout.wait)
            // Cancelling the dialog, such as with the back key, also leaves this screen.
            progress!!.setOnCancelListener {
                progress!!.dismiss()
                activity!!.onBackPressed()
            }
        }
        setListAdapter(OrderAdapter(activity!!, allUsers))
        Utils.navigationBar(v, getString(R.string.rede), activity!!)
        swipe = v.findViewById<SwipeRefreshCustom>(R.id.swipe_container)
        // When offline, the spinner is turned off here, because no request will be made to stop
        // it.
        swipe.setOnRefreshListener {
            if (Utils.isOnline(activity!!)) {
                update()
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                swipe.isRefreshing = false
            }
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Links the refresh gesture to the list's scrolling, but only while swipe is enabled.
        if (swipe.isEnabled) swipe.setMyScrollableView(listView)
        update()
    }


    /**
     * Reads data at the positions it is asked for and keeps one selected position for the detail
     * toggle.
     */
    inner class OrderAdapter(val context: Context, val data: List<User>?) : BaseAdapter() {
        private var selectedIndex = -1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            // A recycled row is reused without inflating; every view on it is rebound below, so no
            // state from its last user carries over.
            if (row == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                row = inflater.inflate(R.layout.listview_item_networking, parent, false)
            }
            val user = data!![position]
            val image = row!!.findViewById<ImageView>(R.id.image)
            Glide.with(this@NetworkingList).load(user.picture).apply(RequestOptions.circleCropTransform()).into(image)
            val name = row.findViewById<TextView>(R.id.title)
            name.text = user.name

            val profile = row.findViewById<View>(R.id.perfis_bt)
            // Passes the user's fields as string arguments to UserDetail; the context must be a
            // MainActivity or the cast fails.
            profile.setOnClickListener {
                val input = Bundle()
                input.putString("nome", user.name)
                input.putString("empresa", user.option1)
                input.putString("cargo", user.option2)
                input.putString("foto", user.picture)
                input.putString("email", user.email)
                input.putString("telefone", user.phone)
                val userDetail = UserDetail()
                userDetail.arguments = input
                (context as MainActivity).performTransaction(userDetail)
            }

            val call = row.findViewById<View>(R.id.call_bt)

            // A null or empty phone hides the call button; the else branch shows it again on
            // reused rows.
            if (user.phone.isNullOrEmpty()) {
                call.visibility = View.GONE
            } else {
                call.visibility = View.VISIBLE
                // ACTION_DIAL only fills in the dialer with the number and does not place the
                // call.
                call.setOnClickListener {
                    val newIntent = Intent(Intent.ACTION_DIAL)
                    newIntent.data = Uri.parse("tel:" + user.phone)
                    startActivity(newIntent)
                }
            }

            val email = row.findViewById<View>(R.id.email_bt)

            // Same rule as the phone button: no email means no button.
            if (user.email.isNullOrEmpty()) {
                email.visibility = View.GONE
            } else {
                email.visibility = View.VISIBLE
                email.setOnClickListener {
                    // Mail
                    Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_EMAIL, arrayOf(user.email))
                        putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                        type = "message/rfc822"
                    }.let { intent ->
                        try {
                            startActivity(Intent.createChooser(intent, getString(R.string.info_mail_chooser)))
                        } catch (ex: ActivityNotFoundException) {
                            Toast.makeText(activity, getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }


            val child = row.findViewById<View>(R.id.child)

            // The selected row toggles its details; every other row keeps them hidden
            if (selectedIndex == position && child.visibility == View.GONE) {
                child.visibility = View.VISIBLE
            } else {
                child.visibility = View.GONE
            }
            return row
        }

        /**
         * Causes every visible row to be rebound, which applies the toggle rule above.
         */
        fun setSelectedIndex(position: Int) {
            selectedIndex = position
            notifyDataSetChanged()
        }

        override fun getItemId(position: Int): Long {
            // Row positions serve as ids, so an id is only meaningful until the list is refilled.
            return position.toLong()
        }

        override fun getItem(position: Int): Any? {
            return data?.get(position)
        }

        override fun getCount(): Int {
            // A null data list shows as an empty list, not an error.
            return data?.size ?: 0
        }
    }

    private fun update() {
        // An Int response goes to Utils.showUpdateDialog. If that returns false, users are fetched
        // right away. If it returns true, the spinner stops and the dialog's button calls
        // performUpdates(). A null or non-Int response fetches users directly.
        App.getInstance().backOffice.getToken(object : Listener<Any?> {
            override fun onResponse(response: Any?) {
                // Callbacks can arrive after the fragment is detached, when activity!! and the
                // views are unusable.
                if (isAdded) {
                    if (response != null && response is Int) {
                        if (!Utils.showUpdateDialog(response, activity!!, { _: DialogInterface, _: Int -> performUpdates() }, v.findViewById<TextView>(R.id.update_available))) {
                            performUpdates()
                        } else {
                            swipe.isRefreshing = false
                        }
                    } else {
                        performUpdates()
                    }
                }
            }
        })
    }

    fun performUpdates() {
        // Does nothing when offline or detached.
        if (Utils.isOnline(activity!!) && isAdded) {
            App.getInstance().backOffice.getAllUsers(object : Listener<Any?> {
                override fun onResponse(response: Any?) {
                    if (isAdded) {
                        swipe.isRefreshing = false
                        // A response that is not a List leaves the current users unchanged, but
                        // the spinner and the wait dialog are still closed.
                        if (response != null && response is List<*>) {
                            allUsers!!.clear()
                            for (user in response) {
                                if (user is APIInterface.User) {
                                    val myUser = User()
                                    myUser.id = user.user_id
                                    myUser.name = user.name
                                    myUser.email = user.email
                                    myUser.phone = user.phone
                                    myUser.picture = user.picture
                                    // Missing options give null. Otherwise option1 takes the first
                                    // option and option2 the second, which the profile shows as
                                    // company and job title.
                                    myUser.option1 = user.options?.getOrNull(0)?.value
                                    myUser.option2 = user.options?.getOrNull(1)?.value
                                    // Drops the signed-in user. With no stored UserId the default
                                    // is -1, so every user is kept unless one has id -1.
                                    if (myUser.id != App.getInstance().preferences.getInt("UserId", -1)) {
                                        allUsers!!.add(myUser)
                                    }
                                }
                            }
                            if (getListView() != null && listView.adapter != null) {
                                (listView.adapter as OrderAdapter).notifyDataSetChanged()
                            }

                        }
                        // Null when the fragment was restored from saved state.
                        if (progress != null) progress!!.dismiss()

                    }
                }
            })
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // Stores the tapped position so the adapter can toggle that row's details on rebind.
        super.onListItemClick(l, v, position, id)
        (listView.adapter as OrderAdapter).setSelectedIndex(position)
    }

}
