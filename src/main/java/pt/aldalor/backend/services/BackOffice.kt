/*
 * Connects the app to the back office through Retrofit and OkHttp and mirrors its content into the
 * local ORMLite database held by App. getToken runs first: it keeps a bearer token in the
 * preferences, which the interceptor adds to every later request, and then asks for the update
 * priority. The content syncs write updates and deletes, clear images that no item links to, and
 * only then move their Last* date on. User, comment, rating, like and feed calls mostly pass the
 * server's answer or error straight to the listener, keeping user details in the preferences.
 */
package pt.aldalor.backend.services

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Locale

import okhttp3.OkHttpClient

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.image.ImageCalendar
import pt.aldalor.backend.database.tables.image.ImageInfo
import pt.aldalor.backend.database.tables.image.ImageInterestPoint
import pt.aldalor.backend.database.tables.image.ImageTag
import pt.aldalor.backend.database.tables.tag.Tag
import pt.aldalor.backend.database.tables.tag.TagInfo
import pt.aldalor.sam_brasil.App
import pt.aldalor.sam_brasil.BuildConfig
import pt.aldalor.sam_brasil.Utils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The back office client. Every call answers its listener on the main thread. Content calls
 * ask for what changed since the date kept under their Last* preference, store it in the local
 * database and keep the server's new date; they answer null when all went well and a message
 * otherwise. Failed requests answer with the raw error body (quotes included) or the cause.
 */
class BackOffice {

    /**
     * App.instance is read once, but preferences and database are read through getters on each
     * use, so they follow whatever App holds at that moment.
     */
    private val app = App.instance
    private val preferences get() = app.preferences
    private val database get() = app.database

    /** The day as calendar events are stored and queried: "dd/MM/yyyy". */
    val dayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    private val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * The interceptor reads MY_TOKEN on every request, so a token that getToken stores reaches all
     * later calls without rebuilding the client. With no token, the request goes out unchanged.
     */
    private val api: APIInterface = Retrofit.Builder()
            .baseUrl(BuildConfig.BACKOFFICE_URL)
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                val token = preferences.getString("MY_TOKEN", null)
                chain.proceed(if (token == null) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $token").build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create())
            // Retrofit calls back on the main thread only on Android's own runtime.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(APIInterface::class.java)

    /**
     * Defaults to "pt" when no language was chosen; the content and item requests send it.
     */
    private val language get() = preferences.getString("Language", "pt")!!
    /**
     * -1 when no user has signed in. Several requests send it as text, which is then "-1".
     */
    private val userId get() = preferences.getInt("UserId", -1)

    /** Sends the call; fail gets the error text and the HTTP code (0 when no answer came). */
    private fun <B> send(call: Call<B>, fail: (String, Int) -> Unit, ok: (B?) -> Unit) {
        // isSuccessful covers HTTP 200 to 299, and ok may then get a null body. Otherwise the
        // error body text is used, or the bare code as text when there is none, such as "500".
        // Network and conversion errors reach onFailure and report code 0.
        call.enqueue(object : Callback<B> {
            override fun onResponse(call: Call<B>, response: Response<B>) {
                if (response.isSuccessful) ok(response.body())
                else fail(response.errorBody()?.string() ?: response.code().toString(), response.code())
            }

            override fun onFailure(call: Call<B>, t: Throwable) {
                fail(t.message ?: t.toString(), 0)
            }
        })
    }

    /**
     * The cast is unchecked under erasure: any value reaches onResponse, and a type the listener
     * does not expect fails only inside the listener.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Listener<T>.answer(value: Any?) = onResponse(value as T)

    @Suppress("UNCHECKED_CAST")
    private fun <T> Listener<T>.succeed(value: Any?) = onSuccess(value as T)

    /** Runs store and answers null, or the error message when storing failed. */
    private fun <T> Listener<T>.stored(store: () -> Unit) = answer(try {
        // In the content syncs the Last* date is written last inside store. If any earlier write
        // throws, the date does not move, and the next sync asks for the same changes again.
        store(); null
    } catch (e: Exception) {
        e.printStackTrace(); e.toString()
    })

    /** As stored, through onSuccess/onFailure (which reach onResponse for the other listeners). */
    private fun <T> Listener<T>.storedSplit(store: () -> Unit) = try {
        // Same try value as in stored: null sends onSuccess with null, and a message sends
        // onFailure.
        store(); null
    } catch (e: Exception) {
        e.printStackTrace(); e.toString()
    }.let { if (it == null) succeed(null) else onFailure(it) }

    /**
     * With no date kept yet, DEFAULT_DATE asks for everything.
     */
    private fun lastDate(key: String) = preferences.getString(key, DEFAULT_DATE)!!

    private fun applyDeletes(updates: APIInterface.UpdatesAndDeletes, delete: (Int) -> Unit) {
        for (d in updates.deletes) delete(d.id)
    }

    /** Gets a token when the stored one is missing or expired, then the update priority. */
    fun <T> getToken(l: Listener<T>) {
        // The stored token is reused only while MY_TOKEN_DATE is still in the future; otherwise a
        // password grant fetches a new one.
        if (preferences.getString("MY_TOKEN", null) != null &&
                preferences.getLong("MY_TOKEN_DATE", 0) > System.currentTimeMillis()) {
            getUpdatePriority(l)
            return
        }
        send(api.getToken(TOKEN_USER, TOKEN_PASSWORD, "password"), { m, _ -> l.answer(m) }) {
            // expires_in is in seconds, so 3600 gives now plus 3,600,000 ms, and the 1000L keeps
            // the product a Long. The token is written before getUpdatePriority, so that request
            // already carries it. A failure answers the message and skips the priority request.
            preferences.edit().putString("MY_TOKEN", it!!.access_token)
                    .putLong("MY_TOKEN_DATE", System.currentTimeMillis() + it.expires_in * 1000L).apply()
            getUpdatePriority(l)
        }
    }

    /** Answers the Int update priority of this app version. */
    private fun <T> getUpdatePriority(l: Listener<T>) {
        // The version code, the platform and the user id as text go with the request; the reply
        // body is answered as it is.
        send(api.getUpdatePriority(Utils.getVersionCode(app), "android", userId.toString()),
                { m, _ -> l.answer(m) }) { l.answer(it) }
    }

    fun <T> getTags(l: Listener<T>, page: Int, records: Int) {
        send(api.getTags(lastDate("LastTagUpdate"), language, page, records), { m, _ -> l.answer(m) }) {
            // Each tag row is stored, then its images. A tag with no images list counts as having
            // none, so storeImages unlinks any images it had.
            l.stored {
                for (tag in it!!.updates) {
                    database.tagDao.createOrUpdate(tag)
                    storeImages(tag, tag.images ?: emptyList())
                }
                applyDeletes(it) { id -> database.tagDao.deleteById(id) }
                // Runs after the updates and deletes, once all links of this sync are in place.
                database.clearUnusedImages()
                preferences.edit().putString("LastTagUpdate", it.date).apply()
            }
        }
    }

    /** Sends the counted prints and clicks first, then gets the publicity for this screen width. */
    fun <T> getPublicity(l: Listener<T>, page: Int, records: Int) {
        // Only ads with a print or a click to report are sent.
        val counted = database.publicityDao.queryForAll().filter { it.numberOfPrints > 0 || it.numberOfClicks > 0 }
        if (counted.isNotEmpty()) {
            val ads = JsonArray()
            for (p in counted) ads.add(JsonObject().apply {
                addProperty("id", p.id)
                addProperty("numberOfPrints", p.numberOfPrints)
                addProperty("numberOfClicks", p.numberOfClicks)
            })
            // Errors of the count post are dropped, so the counts stay and go with the next call.
            // Both counts are zeroed and saved only on success. The publicity request below is
            // sent without waiting for this one.
            send(api.postPublicityClicksAndImpressions(JsonObject().apply { add("ads", ads) }), { _, _ -> }) {
                for (p in counted) {
                    p.numberOfPrints = 0
                    p.numberOfClicks = 0
                    database.publicityDao.update(p)
                }
            }
        }
        // SCREEN_WIDTH is 0 when it was never stored.
        send(api.getPublicity(lastDate("LastPublicityUpdate"), preferences.getInt("SCREEN_WIDTH", 0), page, records),
                { m, _ -> l.answer(m) }) {
            l.stored {
                for (p in it!!.updates) database.publicityDao.createOrUpdate(p)
                applyDeletes(it) { id -> database.publicityDao.deleteById(id) }
                preferences.edit().putString("LastPublicityUpdate", it.date).apply()
            }
        }
    }

    fun <T> getSubcategories(l: Listener<T>, theme: String, page: Int, records: Int) {
        // One date per theme, using the theme as given: "Notícias" keeps its accent in the key
        // while the stored rows get "Noticias".
        val key = "LastInfoSubcategory$theme"
        send(api.getSubcategories(lastDate(key), theme, page, records, language), { m, _ -> l.answer(m) }) {
            l.stored {
                for (s in it!!.updates) {
                    s.theme = stripAccents(theme)
                    database.subcategoryDao.createOrUpdate(s)
                }
                applyDeletes(it) { id -> database.subcategoryDao.deleteById(id) }
                preferences.edit().putString(key, it.date).apply()
            }
        }
    }

    fun <T> getInfos(l: Listener<T>, theme: String, page: Int, records: Int) {
        val key = "LastInfo$theme"
        // Errors go to onFailure here, unlike the calls answered through onResponse.
        send(api.getInfos(lastDate(key), theme, page, records, language), { m, _ -> l.onFailure(m) }) {
            l.storedSplit { storeInfos(it!!, key) }
        }
    }

    /**
     * All highlights share one LastHighlights date, whatever tag is asked for.
     */
    fun <T> getHighlights(l: Listener<T>, tag: String?, page: Int, records: Int) {
        send(api.getHighlights(lastDate("LastHighlights"), tag, page, records, language), { m, _ -> l.onFailure(m) }) {
            l.storedSplit { storeInfos(it!!, "LastHighlights") }
        }
    }

    private fun storeInfos(updates: APIInterface.InfoUpdates, key: String) {
        for (info in updates.updates) storeInfo(info)
        // An id with no local row is skipped. Otherwise the info's options, image links and tag
        // links are cleared, each clear given an empty list, before the info row is deleted.
        applyDeletes(updates) { id ->
            database.infoDao.queryForId(id)?.let {
                database.clearItemExtraOptions(it)
                database.clearItemImages(it, ArrayList())
                database.clearItemTags(it, ArrayList())
                database.infoDao.delete(it)
            }
        }
        database.clearUnusedImages()
        preferences.edit().putString(key, updates.date).apply()
    }

    /** Stores an info with its options, images and tags; categories are kept without accents. */
    private fun storeInfo(info: InfoItem) {
        // The category is stripped before createOrUpdate, so the stored row never holds the
        // accented form.
        info.category = stripAccents(info.category)
        // The row is written before its options and links, which point to it by id.
        database.infoDao.createOrUpdate(info)
        // Options have generated ids, so the old ones are cleared first; without that, every sync
        // would add a second copy.
        database.clearItemExtraOptions(info)
        for (option in info.options) {
            option.setInfoItem(info)
            database.extraOptionDao.create(option)
        }
        storeImages(info, info.images)
        // tags may be null, and then no Tag or TagInfo row is written.
        info.tags?.forEach {
            database.tagDao.createOrUpdate(it)
            database.tagInfoDao.createOrUpdate(TagInfo(info, it))
        }
        // The current tags go to clearItemTags as a new list, or as null when the JSON had none.
        database.clearItemTags(info, info.tags?.let { ArrayList(it) })
    }

    /** Stores the images of an item in their order, linked to it, and unlinks the others. */
    private fun storeImages(owner: Any, images: List<Image>) {
        // The list index becomes order, so the first image gets 0. Each path is image_<id> in the
        // app's files directory, so id 42 gives image_42; the file itself is not written here.
        images.forEachIndexed { order, image ->
            image.path = File(app.filesDir, "image_${image.id}").path
            database.imageDao.createOrUpdate(image)
            // An owner of any other type gets its Image rows but no links.
            when (owner) {
                is InfoItem -> database.imageInfoDao.createOrUpdate(ImageInfo(image, owner, order))
                is CalendarItem -> database.imageCalendarDao.createOrUpdate(ImageCalendar(image, owner, order))
                is InterestPoint -> database.imageInterestPointsDao.createOrUpdate(ImageInterestPoint(image, owner, order))
                is Tag -> database.imageTagDao.createOrUpdate(ImageTag(image, owner, order))
            }
        }
        // Also called for an empty list, as for a tag with no images.
        database.clearItemImages(owner, ArrayList(images))
    }

    fun <T> getCalendar(l: Listener<T>, page: Int, records: Int) {
        // Same flow as getInfos, with one date for the whole agenda.
        send(api.getCalendar(lastDate("LastCalendarUpdate"), page, records, language), { m, _ -> l.onFailure(m) }) {
            l.storedSplit {
                for (event in it!!.updates) storeCalendarItem(event)
                // An id not stored locally is skipped. Otherwise the event's options and image
                // links are removed before the event row.
                applyDeletes(it) { id ->
                    database.calendarDao.queryForId(id)?.let { event ->
                        deleteCalendarOptions(event)
                        database.clearItemImages(event, ArrayList())
                        database.calendarDao.delete(event)
                    }
                }
                database.clearUnusedImages()
                preferences.edit().putString("LastCalendarUpdate", it.date).apply()
            }
        }
    }

    private fun deleteCalendarOptions(event: CalendarItem) {
        val delete = database.extraOptionDao.deleteBuilder()
        // calendarItem_id is the column ORMLite names after Option's calendarItem foreign field,
        // so this removes every option of the event.
        delete.where().eq("calendarItem_id", event.id)
        delete.delete()
    }

    /**
     * Turns the event's back office dates into the stored day, hour and times, keeps the device
     * calendar event of the stored copy, and stores it with its options and images.
     */
    private fun storeCalendarItem(event: CalendarItem) {
        // An unparsable startDate throws here, and getCalendar or getCalendarByID then answers the
        // error.
        val start = dateFormat.parse(event.startDate)!!
        // The raw start is saved before startDate is overwritten with the day.
        event.startDateFromJson = event.startDate
        event.startDate = dayFormat.format(start)
        // A start at 14:30:00 gives startHour "14:30". beginTimeInMillis is the same instant in
        // milliseconds, read in the device's time zone.
        event.startHour = hourFormat.format(start)
        event.beginTimeInMillis = start.time
        // No endDate gives an event that ends when it starts.
        event.endTimeInMillis = event.endDate?.let { dateFormat.parse(it)!!.time } ?: start.time
        // The device calendar event id survives a re-store: it is read from the stored copy before
        // createOrUpdate replaces the row, and is 0 for a new event.
        event.calendarEventId = database.calendarDao.queryForId(event.id)?.calendarEventId ?: 0
        database.calendarDao.createOrUpdate(event)
        // Old options are removed before the new ones are created, since options have generated
        // ids.
        deleteCalendarOptions(event)
        for (option in event.options) {
            option.setCalendarItem(event)
            database.extraOptionDao.create(option)
        }
        storeImages(event, event.images)
    }

    fun <T> getInterestPoints(l: Listener<T>, page: Int, records: Int) {
        // Points are stored as they come, with no date rewriting; deleted points lose their image
        // links first.
        send(api.getInterestPoints(lastDate("LastPointsUpdate"), page, records, language), { m, _ -> l.answer(m) }) {
            l.stored {
                for (point in it!!.updates) {
                    database.interestPointsDao.createOrUpdate(point)
                    storeImages(point, point.images)
                }
                applyDeletes(it) { id ->
                    database.interestPointsDao.queryForId(id)?.let { point ->
                        database.clearItemImages(point, ArrayList())
                        database.interestPointsDao.delete(point)
                    }
                }
                database.clearUnusedImages()
                preferences.edit().putString("LastPointsUpdate", it.date).apply()
            }
        }
    }

    /** Keeps each parameter {"name", "value"} under PARAMS_<name>. */
    fun <T> getParamsItem(l: Listener<T>) {
        send(api.getParamsItem(), { m, _ -> l.answer(m) }) {
            l.stored {
                val editor = preferences.edit()
                // Each element is an object {"name", "value"}, so name "X" with value "1" becomes
                // PARAMS_X = "1". A malformed element throws before apply, so none of the batch is
                // kept and the message is answered.
                for (param in it!!) {
                    val p = param.asJsonObject
                    editor.putString("PARAMS_" + p["name"].asString, p["value"].asString)
                }
                editor.apply()
            }
        }
    }

    /** Keeps the app's store page ({"link"}) under STORE_LINK. */
    fun getStoreLink() {
        // Errors are dropped, and STORE_LINK keeps its earlier value.
        send(api.getStoreLink("android"), { _, _ -> }) {
            preferences.edit().putString("STORE_LINK", it!!["link"].asString).apply()
        }
    }

    /** Stores the category's files, each downloaded first: the 360 viewer opens a local "file://" URL. */
    fun getFilesByCategory(category: String) {
        send(api.getFilesByCategory(category), { _, _ -> }) { files ->
            Thread {
                for (file in files!!) {
                    // Each file goes to file_<id> in the app's files directory, for example
                    // file_5, overwriting any earlier copy.
                    val local = File(app.filesDir, "file_${file.id}")
                    try {
                        URL(file.filePath).openStream().use { input -> FileOutputStream(local).use { input.copyTo(it) } }
                        file.filePath = "file://" + local.path
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The row is stored even when the download failed; filePath then keeps the
                    // remote address.
                    database.image360Dao.createOrUpdate(file)
                }
            }.start()
        }
    }

    /** Stores the user's info and agenda likes ({"ITEM_ID"} each) on the items stored here. */
    fun getUserLikes(userId: Int) {
        // Two independent requests. A like whose ITEM_ID is not stored locally is skipped, and
        // errors are dropped.
        send(api.getUserInfoLikes(userId), { _, _ -> }) {
            for (like in it!!) database.infoDao.queryForId(like.asJsonObject["ITEM_ID"].asInt)
                    ?.let { info -> database.likeItem(info, userId) }
        }
        send(api.getUserAgendaLikes(userId), { _, _ -> }) {
            for (like in it!!) database.calendarDao.queryForId(like.asJsonObject["ITEM_ID"].asInt)
                    ?.let { event -> database.likeItem(event, userId) }
        }
    }

    fun postNotificationToken(token: String) {
        send(api.postNotificationToken(JsonObject().apply {
            addProperty("deviceToken", token)
            addProperty("deviceType", "android")
            // appUserId is -1 when no user is signed in.
            addProperty("appUserId", userId)
        }), { _, _ -> }) {}
    }

    private fun notificationReport(ids: IntArray) = JsonObject().apply {
        // Both reports send the device's NotificationCode with the ids as a JSON array, such as
        // [3, 7].
        addProperty("deviceToken", preferences.getString("NotificationCode", ""))
        add("notificationIds", JsonArray().apply { ids.forEach { add(it) } })
    }

    fun postNotificationDeliveryReport(ids: IntArray) {
        send(api.postNotificationDeliveryReport(notificationReport(ids)), { _, _ -> }) {}
    }

    fun postNotificationReadReport(ids: IntArray) {
        send(api.postNotificationReadReport(notificationReport(ids)), { _, _ -> }) {}
    }

    /** Answers the list of this device's notifications, or the error message. */
    fun <T> getNotificationHistory(l: Listener<T>) {
        send(api.getNotificationHistory(preferences.getString("NotificationCode", "")!!),
                { m, _ -> l.answer(m) }) { l.answer(it) }
    }

    /** Answers the list of comments, or the error message. */
    fun <T> getInfoComments(l: Listener<T>, itemId: Int) {
        // The user id goes as text, "-1" when nobody is signed in, and the list is answered as the
        // server sent it.
        send(api.getInfoComments(itemId, userId.toString()), { m, _ -> l.answer(m) }) { l.answer(it) }
    }

    fun <T> getCalendarComments(l: Listener<T>, itemId: Int) {
        send(api.getCalendarComments(itemId, userId.toString()), { m, _ -> l.answer(m) }) { l.answer(it) }
    }

    private fun comment(userId: Int, itemId: Int, text: String) = APIInterface.Comment().apply {
        user_id = userId
        this.itemId = itemId
        this.text = text
    }

    fun <T> postInfoComment(l: Listener<T>, userId: Int, itemId: Int, text: String) {
        // Success answers null; the comment list is not fetched again here.
        send(api.postInfoComment(comment(userId, itemId, text)), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    fun <T> postCalendarComment(l: Listener<T>, userId: Int, itemId: Int, text: String) {
        send(api.postCalendarComment(comment(userId, itemId, text)), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    fun <T> deleteInfoComment(l: Listener<T>, commentId: Int, userId: Int) {
        // The user id goes with the comment id, and the reply body is ignored.
        send(api.deleteInfoComment(commentId, userId), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    fun <T> deleteCalendarComment(l: Listener<T>, commentId: Int, userId: Int) {
        send(api.deleteCalendarComment(commentId, userId), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    /** Answers the list of ratings, or the error message. */
    fun <T> getRatingsInfo(l: Listener<T>, itemId: Int) {
        send(api.getRatingsInfo(itemId), { m, _ -> l.answer(m) }) { l.answer(it) }
    }

    fun <T> getRatingsAgenda(l: Listener<T>, itemId: Int) {
        send(api.getRatingsAgenda(itemId), { m, _ -> l.answer(m) }) { l.answer(it) }
    }

    private fun rating(userId: Int, itemId: Int, rating: Int) = APIInterface.Rating().apply {
        user_id = userId
        this.itemId = itemId
        this.rating = rating
    }

    /** Answers the server's Int reply when the rating was saved, null when it failed. */
    fun <T> postItemRatingInfo(l: Listener<T>, userId: Int, itemId: Int, rating: Int) {
        // The error text is dropped: any failure answers null.
        send(api.postRatingInfo(rating(userId, itemId, rating)), { _, _ -> l.answer(null) }) { l.answer(it) }
    }

    fun <T> postItemRatingAgenda(l: Listener<T>, userId: Int, itemId: Int, rating: Int) {
        send(api.postRatingAgenda(rating(userId, itemId, rating)), { _, _ -> l.answer(null) }) { l.answer(it) }
    }

    /** Answers the item's Report, or null when it could not be had. */
    fun <T> getInfoReport(l: Listener<T>, itemId: Int) {
        send(api.getInfoReport(itemId), { _, _ -> l.answer(null) }) { l.answer(it) }
    }

    fun <T> getCalendarReport(l: Listener<T>, itemId: Int) {
        send(api.getCalendarReport(itemId), { _, _ -> l.answer(null) }) { l.answer(it) }
    }

    private fun like(userId: Int, itemId: Int) = JsonObject().apply {
        addProperty("ITEM_ID", itemId)
        addProperty("USER_ID", userId)
    }

    /**
     * A like or dislike answers onResponse with the item's new like total, kept on the item (the
     * listener stores the item and the user's like), or onFailure with the error.
     */
    fun <T> postItemLike(l: Listener<T>, userId: Int, item: InfoItem) {
        send(api.postItemLike(like(userId, item.id)), { m, _ -> l.onFailure(m) }) {
            // The server's total replaces item.likes on the caller's object before the listener
            // runs.
            item.likes = it!!
            l.answer(it)
        }
    }

    fun <T> postItemDislike(l: Listener<T>, userId: Int, item: InfoItem) {
        send(api.postItemDislike(like(userId, item.id)), { m, _ -> l.onFailure(m) }) {
            item.likes = it!!
            l.answer(it)
        }
    }

    fun <T> postAgendaLike(l: Listener<T>, userId: Int, item: CalendarItem) {
        send(api.postAgendaLike(like(userId, item.id)), { m, _ -> l.onFailure(m) }) {
            item.likes = it!!
            l.answer(it)
        }
    }

    fun <T> postAgendaDislike(l: Listener<T>, userId: Int, item: CalendarItem) {
        send(api.postAgendaDislike(like(userId, item.id)), { m, _ -> l.onFailure(m) }) {
            item.likes = it!!
            l.answer(it)
        }
    }

    /** Stores the event, then answers onSuccess with it (or onFailure). */
    fun <T> getCalendarByID(id: Int, l: Listener<T>) {
        send(api.getAgendaByID(id, language), { m, _ -> l.onFailure(m) }) {
            // The event is stored, with its dates already rewritten, before the listener gets it.
            // return@send leaves the callback, so onSuccess is not reached after onFailure.
            try {
                storeCalendarItem(it!!)
            } catch (e: Exception) {
                e.printStackTrace()
                l.onFailure(e.toString())
                return@send
            }
            l.succeed(it)
        }
    }

    /** Stores the info, then answers onSuccess with it (or onFailure). */
    fun <T> getInfoByID(id: Int, l: Listener<T>) {
        send(api.getInfoByID(id, language), { m, _ -> l.onFailure(m) }) {
            // The info the listener gets is the stored one, with its category already stripped of
            // accents.
            try {
                storeInfo(it!!)
            } catch (e: Exception) {
                e.printStackTrace()
                l.onFailure(e.toString())
                return@send
            }
            l.succeed(it)
        }
    }

    /** Answers onSuccess with today's highlighted products, or onFailure. */
    fun <T> getProductTodaysHighlights(l: Listener<T>) {
        // Nothing is stored; the products go to onSuccess as they came.
        send(api.getProductTodaysHighlights(language), { m, _ -> l.onFailure(m) }) { l.succeed(it) }
    }

    /** Posts a text ({"html"}) as an info of the theme; answers null when it was taken. */
    fun <T> postInfo(theme: String, text: String, l: Listener<T>) {
        // Success answers null, whatever the reply body holds.
        send(api.postInfo(theme, JsonObject().apply { addProperty("html", text) }), { m, _ -> l.answer(m) }) {
            l.answer(null)
        }
    }

    /** Keeps the signed-in user's details in the preferences. */
    private fun storeUser(user: APIInterface.User) {
        // All the keys go into one editor and are applied together.
        val editor = preferences.edit()
                .putInt("UserId", user.user_id)
                .putString("GUID", user.guid)
                .putString("Username", user.name)
                .putString("Email", user.email)
                .putString("Phone", user.phone)
                .putString("ProfilePicture", user.picture)
                .putBoolean("IsPublic", user.isPublic)
                .putString("Trace", user.trace)
        // Each user option is kept as Option<name>, so the name "City" gives the key "OptionCity".
        user.options?.forEach { editor.putString("Option" + it.name, it.value) }
        editor.apply()
    }

    /** Refreshes the user's details: null when done, "404" when the user is gone. */
    fun <T> getUser(l: Listener<T>, hash: String) {
        // Only the 404 code is singled out; any other error answers the message.
        send(api.getUser(hash, userId), { m, code -> l.answer(if (code == 404) "404" else m) }) {
            storeUser(it!!)
            l.answer(null)
        }
    }

    fun <T> loginUser(l: Listener<T>, user: JsonObject) {
        send(api.loginUser(user), { m, _ -> l.answer(m) }) {
            storeUser(it!!)
            l.answer(null)
        }
    }

    fun <T> registerUser(l: Listener<T>, user: JsonObject) {
        send(api.registerUser(user), { m, _ -> l.answer(m) }) {
            storeUser(it!!)
            l.answer(null)
        }
    }

    fun <T> updateUser(user: JsonObject, l: Listener<T>) {
        send(api.updateUser(userId, user), { m, _ -> l.answer(m) }) {
            storeUser(it!!)
            l.answer(null)
        }
    }

    /** Sends the new photo ({"id", "image"} in Base64) and keeps the address it gets. */
    fun <T> updateUserPhoto(l: Listener<T>, base64: String) {
        send(api.updateUserPhoto(JsonObject().apply {
            addProperty("id", userId)
            addProperty("image", base64)
        }), { m, _ -> l.answer(m) }) {
            // The reply is the new picture address, which replaces ProfilePicture.
            preferences.edit().putString("ProfilePicture", it).apply()
            l.answer(null)
        }
    }

    /** Signs this device's notification token out of the user. */
    fun logoutUser(l: Listener<*>?) {
        // The listener is optional; with null the request is still sent and its answer dropped.
        @Suppress("UNCHECKED_CAST") val listener = l as Listener<Any?>?
        send(api.logoutUser(userId.toString(), preferences.getString("NotificationCode", "")!!),
                { m, _ -> listener?.answer(m) }) { listener?.answer(null) }
    }

    fun <T> postForgotPassword(email: String, l: Listener<T>) {
        send(api.recoverPassword(email), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    /** Answers the list of users, or the error message. */
    fun <T> getAllUsers(l: Listener<T>) {
        send(api.getAllUsers(), { m, _ -> l.answer(m) }) { l.answer(it) }
    }

    /** Answers the posts list (with the user's likes), or the error message. */
    fun <T> getFeedPosts(l: Listener<T>, page: Int, records: Int) {
        // Posts are asked for as the signed-in user, or as "-1" when nobody is signed in.
        send(api.getUserPosts(userId.toString(), page, records), { m, _ -> l.answer(m) }) { l.answer(it) }
    }

    fun <T> getFeedByUser(l: Listener<T>, page: Int, records: Int) {
        send(api.getUserPostsFromUser(userId.toString(), page, records), { m, _ -> l.answer(m) }) { l.answer(it) }
    }

    private fun postLike(postId: Int, userId: Int, like: Boolean) = JsonObject().apply {
        // like is true for likePost and false for dislikePost; both send the same three fields.
        addProperty("postId", postId)
        addProperty("appUserId", userId)
        addProperty("like", like)
    }

    fun <T> likePost(postId: Int, userId: Int, l: Listener<T>) {
        send(api.likePosts(postLike(postId, userId, true)), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    fun <T> dislikePost(postId: Int, userId: Int, l: Listener<T>) {
        send(api.dislikePosts(postLike(postId, userId, false)), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    fun <T> commentPost(postId: Int, userId: Int, text: String, l: Listener<T>) {
        send(api.commentPosts(postId, JsonObject().apply {
            addProperty("appUserId", userId)
            addProperty("text", text)
        }), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    /** Answers the post's comments, or null. */
    fun <T> getAllComments(postId: Int, page: Int, records: Int, l: Listener<T>) {
        // Errors answer null rather than a message.
        send(api.getAllComments(postId, page, records), { _, _ -> l.answer(null) }) { l.answer(it) }
    }

    fun <T> deletePost(postId: Int, userId: Int, l: Listener<T>) {
        send(api.deleteFeedPost(postId, userId), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    /** Answers the UploadFileResponse of the sent file ({"filename", "file"}), or null. */
    fun <T> uploadFile(file: JsonObject, l: Listener<T>) {
        send(api.uploadFile(file), { _, _ -> l.answer(null) }) { l.answer(it) }
    }

    fun <T> addNewPost(post: JsonObject, l: Listener<T>) {
        send(api.postNewPublish(post), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    /** Sends the post's new content with its "id" and "appUserId"; null when it was taken. */
    fun <T> editPost(postId: Int, userId: Int, post: JsonObject, l: Listener<T>) {
        // The caller's JsonObject itself gets id and appUserId, overwriting any values it already
        // had.
        post.addProperty("id", postId)
        post.addProperty("appUserId", userId)
        send(api.editPost(post), { m, _ -> l.answer(m) }) { l.answer(null) }
    }

    /** Writes the bitmap to the file at path and gives the path back. */
    fun saveToInternalStorage(path: String, bitmap: Bitmap): String {
        // Writes JPEG at quality 100, overwriting any file at path, and runs on the calling
        // thread.
        FileOutputStream(File(path)).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return path
    }

    /**
     * The formats here are single shared SimpleDateFormat objects. stripAccents decomposes the
     * text (NFD) and removes every run of combining marks, so "Ação" gives "Acao", and null gives
     * null.
     */
    companion object {
        /** The start of the "changed since" dates, before any content. */
        private const val DEFAULT_DATE = "2004-02-11T00:00:00.000Z"
        private val TOKEN_USER = System.getProperty("backoffice.user", "app")!!
        private val TOKEN_PASSWORD = System.getProperty("backoffice.password", "app")!!

        /** The back office's date format. */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        /** Dates and times as they are shown. */
        val dateAndTimeFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

        /** The text without its accents ("Notícias" gives "Noticias"). */
        fun stripAccents(s: String?): String? =
                s?.let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "") }
    }
}
