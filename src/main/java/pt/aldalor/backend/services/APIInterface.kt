/*
 * Declares the Retrofit contract for the back office's HTTP API, together with the Gson-mapped
 * classes used by its replies and by some of its request bodies. Each method only describes a
 * request: the implementation built from this interface returns a Call that does nothing until it
 * is executed or enqueued, and a Call can run only once. Sync endpoints for infos, tags,
 * subcategories, calendar, interest points and advertising are paged by page and records. They
 * reply with an UpdatesAndDeletes subclass that carries a date, the removed records as Delete
 * entries and the changed records in updates. Several model getters reformat a stored timestamp
 * when it is read and return the raw text when parsing fails, while Gson reads and writes the
 * stored field directly.
 */
package pt.aldalor.backend.services

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Locale

import pt.aldalor.backend.database.tables.Addresses
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.Image360Item
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Order
import pt.aldalor.backend.database.tables.Product
import pt.aldalor.backend.database.tables.ProductCategory
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.StatusHistory
import pt.aldalor.backend.database.tables.SubCategoryItem
import pt.aldalor.backend.database.tables.WorkingHours
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.database.tables.tag.Tag

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface APIInterface {
    /**
     * Gson fills these by their field names, access_token and expires_in, since no SerializedName
     * is given. A reply without expires_in leaves it at 0, and one without access_token leaves it
     * null.
     */
    class AccessToken {
        internal var access_token: String? = null
        internal var expires_in: Int = 0
    }

    /**
     * One removed record inside an UpdatesAndDeletes reply: its id, the object type and subtype it
     * belonged to, and the removal time as text.
     */
    class Delete {
        /**
         * Either spelling of the key fills id, which stays 0 when neither is present because Gson
         * builds this class through its no-argument constructor.
         */
        @SerializedName(value = "deleted_ID", alternate = ["deleted_id"])
        var id: Int = 0
        @SerializedName("objectType")
        var objectType: String = ""
        @SerializedName("objectSubtype")
        var objectSubtype: String = ""
        @SerializedName("deletedAt")
        var deletedAt: String = ""
    }

    /**
     * Both properties are lateinit, so they hold nothing until Gson writes them. Reading date or
     * deletes from a reply that lacked that key throws UninitializedPropertyAccessException
     * instead of yielding null, and the updates list added by each subclass follows the same rule.
     */
    @Suppress("unused")
    open class UpdatesAndDeletes {
        lateinit var date: String
        lateinit var deletes: List<Delete>
    }

    /**
     * This shape is returned by both getInfos and getHighlights, so both replies go through the
     * same parsing.
     */
    class InfoUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InfoItem>
    }

    @Suppress("unused")
    class TagUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Tag>
    }

    /**
     * Wraps a list under the key list, and the lateinit rule of UpdatesAndDeletes applies here as
     * well.
     */
    class Image360 {
        lateinit var list: List<Image360Item>
    }

    class SubcategoriesUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<SubCategoryItem>
    }

    class CalendarUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<CalendarItem>
    }

    class InterestPointsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InterestPoint>
    }

    class PublicityUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Publicity>
    }

    /**
     * Parsed from the replies of login, registration, profile fetch, profile update and the user
     * list. user_id keeps -1 when the payload carries none of its keys.
     */
    class User {
        @SerializedName("id", alternate = ["ID", ""])
        var user_id: Int = -1
        @SerializedName("email")
        var email: String? = null
        @SerializedName("guid")
        var guid: String? = null
        @SerializedName("isPublic")
        var isPublic: Boolean = false

        @SerializedName("name")
        var name: String? = null
        @SerializedName("options")
        var options: ArrayList<Option>? = null

        @SerializedName("phoneNumber")
        var phone: String? = null

        /**
         * Either spelling of the key is accepted when reading, but Gson always writes the primary
         * name when this object is serialized.
         */
        @SerializedName("image", alternate = ["PICTURE"])
        var picture: String? = null

        @SerializedName("traced", alternate = ["TRACED"])
        var trace: String? = null
    }

    /**
     * Gson also maps fields declared in a superclass, so Comment and Rating both read and write
     * these upper-case keys, and a missing user or item id stays at -1.
     */
    open class CommentRatingCommon {
        @SerializedName("USER_ID")
        var user_id = -1
        @SerializedName("USER_NAME")
        var name: String? = null
        @SerializedName("USER_IMAGE")
        var picture: String? = null
        @SerializedName("ITEM_ID")
        var itemId = -1
    }

    class Comment : CommentRatingCommon() {
        @SerializedName("ID")
        var commentId = -1
        @SerializedName("COMMENT")
        var text: String? = null
        /**
         * The getter parses the stored text with BackOffice.dateFormat and renders it again with
         * BackOffice.dateAndTimeFormat. A null value makes the !! throw, and the catch turns that
         * into a null result, while text the parser rejects is returned unchanged. Gson reads the
         * backing field directly, so postInfoComment and postCalendarComment send the stored text,
         * not the reformatted one.
         */
        @SerializedName("CREATED_ON")
        var createdOn: String? = null
            get() = try {
                BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(field!!)!!)
            } catch (ex: Exception) {
                field
            }
        /**
         * Defaults to true when the key is absent, because Gson creates the object through the
         * no-argument constructor and keeps any initial value it does not overwrite.
         */
        @SerializedName("APPROVED")
        var approved: Boolean = true
    }

    class Rating : CommentRatingCommon() {
        @SerializedName("RATING")
        var rating = 0
        /**
         * Read back as day and month only, through a SimpleDateFormat built in the device locale
         * on every read. A parsed value falling on day 5 of month 3 gives 05/03, and a null or
         * unparsable value comes back as stored.
         */
        @SerializedName("LAST_UPDATED")
        var lastUpdt: String? = null
            get() = try {
                SimpleDateFormat("dd/MM", Locale.getDefault()).format(BackOffice.dateFormat.parse(field!!)!!)
            } catch (ex: Exception) {
                field
            }
    }

    class Report {
        @SerializedName("ITEM_ID")
        var itemId = -1
        /**
         * A Double, so fractional averages are kept. It is 0.0 when the key is missing.
         */
        @SerializedName("AVERAGE_RATING")
        var averageRating = 0.0
        @SerializedName("TOTAL_LIKES")
        var totalLikes = 0
        @SerializedName("TOTAL_COMMENTS")
        var totalComments = 0
    }

    class UploadFileResponse {
        @SerializedName("fileName")
        var fileName: String? = null

        @SerializedName("fileUrl")
        @JvmField var fileUrl: String? = null

        /**
         * Returns the same field, giving callers a method-style accessor.
         */
        fun getFileUrl(): String? = fileUrl

        @SerializedName("imagePredominantColor")
        var imagePredominantColor: String? = null

        @SerializedName("imageThumbnailUrl")
        var imageThumbnailUrl: String? = null
    }

    /**
     * One picture of a social feed post, as listed in FeedElement.photo.
     */
    class PostImage {
        @SerializedName("imageUrl")
        var imageUrl: String? = null

        @SerializedName("predominantColor")
        var predominantColor: String? = null

        @SerializedName("thumbnailUrl")
        var thumbnailUrl: String? = null
    }

    /**
     * Implements Parcelable by hand so a comment can travel in a Bundle or Intent. A Parcel
     * carries no field names, so the order of writes in writeToParcel must stay identical to the
     * order of reads in CREATOR.
     */
    class FeedComment : Parcelable {
        @SerializedName("id")
        var user_id: Int = 0

        @SerializedName("appUserPicture")
        var user_photo: String? = null

        @SerializedName("text")
        var text: String? = null

        @SerializedName("appUserName")
        var user_name: String? = null

        /**
         * Marked transient, so Gson neither reads nor writes it. It is still set, because Gson
         * creates the object through the no-argument constructor, where this initializer runs. The
         * pattern is parsed from the start of the text, so characters after the seconds, such as a
         * fraction or a zone suffix, are ignored, and the time is read in the device's default
         * zone.
         */
        @Transient private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        /**
         * The getter returns the text rendered by BackOffice.dateAndTimeFormat, or the raw text
         * when it does not match this class's pattern.
         */
        @SerializedName("createdAt")
        var created: String = ""
            get() = try {
                BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))
            } catch (ex: Exception) {
                field
            }

        /**
         * Assigns every field in place and returns the same instance, so a fresh FeedComment() can
         * be filled in one chained call. created is stored as given and is reformatted only when
         * it is read.
         */
        fun setComment(user_id: Int, user_photo: String?, text: String, user_name: String?,
                       created: String): FeedComment {
            this.user_id = user_id
            this.user_photo = user_photo
            this.text = text
            this.user_name = user_name
            this.created = created
            return this
        }

        override fun describeContents(): Int = 0

        /**
         * created is read through its getter here, so the parcel carries the already reformatted
         * text. If that text does not match the parse pattern, the receiving object's getter
         * returns it unchanged, so the round trip shows the same value.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(user_id)
            dest.writeString(user_photo)
            dest.writeString(text)
            dest.writeString(user_name)
            dest.writeString(created)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<FeedComment> {
                // Reads fields in exactly the order they were written. readString can return null:
                // for created, which is non-null, that becomes an empty string, while the other
                // strings stay nullable.
                override fun createFromParcel(source: Parcel) = FeedComment().apply {
                    user_id = source.readInt()
                    user_photo = source.readString()
                    text = source.readString()
                    user_name = source.readString()
                    created = source.readString() ?: ""
                }

                // Required by the Parcelable.Creator contract to build typed arrays of this class.
                override fun newArray(size: Int) = arrayOfNulls<FeedComment>(size)
            }
        }
    }

    /**
     * One post in the lists returned by getUserPosts and getUserPostsFromUser. photo holds the
     * post's pictures and comments holds its FeedComment entries, and comments starts as an empty
     * list when the key is absent.
     */
    class FeedElement {
        @SerializedName("id")
        var post_id: Int = 0

        @SerializedName("appUserId")
        var user_id: Int = 0

        @SerializedName("appUserName")
        var user_name: String? = null

        @SerializedName("appUserPicture")
        var user_photo: String? = null

        @SerializedName("appUserLiked")
        var liked: Boolean = false

        @SerializedName("likes")
        var likes: Int = 0

        @SerializedName("text")
        var text: String? = null

        @SerializedName("status")
        var state: Int = 0

        @SerializedName("pictures")
        var photo: List<PostImage>? = null

        /**
         * Transient and built per instance, like the formatter in FeedComment. SimpleDateFormat is
         * not thread-safe, so each object keeps its own instead of sharing one.
         */
        @Transient private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        /**
         * date is nullable: a null value makes parse throw and the catch returns null. Otherwise
         * the same reformatting and fallback as in FeedComment.created apply.
         */
        @SerializedName("createdAt")
        var date: String? = ""
            get() = try {
                BackOffice.dateAndTimeFormat.format(dateFormat.parse(field))
            } catch (ex: Exception) {
                field
            }

        @SerializedName("comments")
        var comments: MutableList<FeedComment> = ArrayList()
    }

    /**
     * An item of the notification history. notificationId keeps -1 when the ID key is missing,
     * while contentID and type stay null rather than 0, so an absent value can be told apart from
     * a real one.
     */
    class NotificationObj {
        @SerializedName("ID")
        var notificationId: Int = -1
        @SerializedName("ContentID")
        var contentID: Int? = null
        @SerializedName("Type")
        var type: Int? = null
        @SerializedName("Title")
        var title: String? = null
        @SerializedName("Subtitle")
        var subtitle: String? = null
        @SerializedName("Body")
        var body: String? = null
        @SerializedName("Theme")
        var theme: String? = null
        @SerializedName("Date")
        var date: String? = null
            get() = try {
                // Read as day, month, year and time, as the comments are; an unparsable value
                // comes back raw.
                BackOffice.dateAndTimeFormat.format(BackOffice.dateFormat.parse(field!!)!!)
            } catch (ex: Exception) {
                field
            }
    }

    /**
     * Menu entries returned by getDynamicMenus, keyed in Pascal case. Each entry pairs a name and
     * an image with a target URL.
     */
    class DynamicMenus {
        @SerializedName("Id")
        var id: Int = -1

        @SerializedName("Name")
        var name: String? = null

        @SerializedName("ImageUrl")
        var image_url: String? = null

        @SerializedName("Url")
        var url: String? = null
    }

    @FormUrlEncoded
    @POST("security/token?24")
    fun getToken(@Field("username") username: String,
                 @Field("password") password: String,
                 @Field("grant_type") grant_type: String): Call<AccessToken>

    @Headers("Content-Type: application/json")
    @GET("Info/GetUpdatesAndDeletes")
    fun getInfos(@Query("date") date: String,
                 @Query("theme") theme: String,
                 @Query("page") page: Int,
                 @Query("records") rows: Int,
                 @Query("lang") language: String): Call<InfoUpdates>

    /**
     * Unlike getInfos, this method takes lang before page. Arguments are matched by position, so
     * swapping date and lang still compiles because both are Strings.
     */
    @Headers("Content-Type: application/json")
    @GET("Info/GetUpdatesAndDeletesTags")
    fun getTags(@Query("date") date: String,
                @Query("lang") language: String,
                @Query("page") page: Int,
                @Query("records") rows: Int): Call<TagUpdates>

    /**
     * No Content-Type header is declared, so the body's media type comes from the converter that
     * serializes the JsonObject. With a Void result, any reply body is discarded.
     */
    @POST("Info/PostInfo")
    fun postInfo(@Query("theme") theme: String, @Body jsonObject: JsonObject): Call<Void>

    /**
     * Returns the raw JSON array and leaves the reading of each element to the caller.
     */
    @Headers("Content-Type: application/json")
    @GET("Event/GetParameters")
    fun getParamsItem(): Call<JsonArray>

    /**
     * The upload is sent as a JSON body, not as a multipart request. The reply holds the stored
     * file's URL and, for images, a thumbnail URL and a predominant colour.
     */
    @Headers("Content-Type: application/json")
    @POST("File/UploadFile")
    fun uploadFile(@Body jsonObject: JsonObject): Call<UploadFileResponse>

    @Headers("Content-Type: application/json")
    @GET("Info/GetUpdatesAndDeletesSubcategories")
    fun getSubcategories(@Query("date") date: String,
                         @Query("theme") theme: String,
                         @Query("page") page: Int,
                         @Query("records") rows: Int,
                         @Query("lang") language: String): Call<SubcategoriesUpdates>

    @Headers("Content-Type: application/json")
    @GET("Info/GetUpdatesAndDeletesHighlights/24")
    fun getHighlights(@Query("date") date: String,
                      @Query("tag") tag: String?,
                      @Query("page") page: Int,
                      @Query("records") rows: Int,
                      @Query("lang") language: String): Call<InfoUpdates>

    @Headers("Content-Type: application/json")
    @GET("Info/GetInfoByOption")
    fun getInfoByOption(@Query("theme") theme: String,
                        @Query("name") name: String,
                        @Query("value") value: String,
                        @Query("lang") language: String): Call<ArrayList<InfoItem>>

    @Headers("Content-Type: application/json")
    @GET("Info/GetInfoById")
    fun getInfoByID(@Query("info_id") lugar_id: Int,
                    @Query("lang") language: String): Call<InfoItem>

    /**
     * user_id is a String here, while deleteInfoComment takes an Int. In both cases Retrofit
     * writes the value's string form into the query.
     */
    @Headers("Content-Type: application/json")
    @GET("Info/GetComments/24")
    fun getInfoComments(@Query("info_id") id: Int,
                        @Query("user_id") user_id: String): Call<List<Comment>>

    @Headers("Content-Type: application/json")
    @GET("Info/GetRatings/24")
    fun getRatingsInfo(@Query("id") id: Int): Call<List<Rating>>

    @Headers("Content-Type: application/json")
    @GET("Info/GetReport/24")
    fun getInfoReport(@Query("id") id: Int): Call<Report>

    /**
     * The reply body must convert to a single Int for the call to succeed.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostLike")
    fun postItemLike(@Body like: JsonObject): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Info/PostDislike")
    fun postItemDislike(@Body dislike: JsonObject): Call<Int>

    /**
     * The Comment is serialized through its fields, inherited ones included, so the upper-case
     * keys of CommentRatingCommon are sent together with ID, COMMENT, CREATED_ON and APPROVED.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostComment")
    fun postInfoComment(@Body comment: Comment): Call<Int>

    /**
     * A DELETE that carries both identifiers in the query string and sends no body.
     */
    @DELETE("Info/DeleteComment/24")
    fun deleteInfoComment(@Query("comment_id") id: Int, @Query("user_id") user_id: Int): Call<Int>


    @Headers("Content-Type: application/json")
    @POST("Info/PostRating")
    fun postRatingInfo(@Body rating: Rating): Call<Int>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Event/GetFilesByCategory")
    fun getFilesByCategory(@Query("category") category: String): Call<List<Image360Item>>

    /**
     * Uses the same paging and the same update and delete shape as getInfos, without a theme. The
     * items arrive as CalendarItem in updates.
     */
    @Headers("Content-Type: application/json")
    @GET("Agenda/GetUpdatesAndDeletes")
    fun getCalendar(@Query("date") date: String,
                    @Query("page") page: Int,
                    @Query("records") rows: Int,
                    @Query("lang") language: String): Call<CalendarUpdates>

    @Headers("Content-Type: application/json")
    @GET("Agenda/GetComments/24")
    fun getCalendarComments(@Query("agenda_id") id: Int,
                            @Query("user_id") user_id: String): Call<List<Comment>>

    @Headers("Content-Type: application/json")
    @GET("Agenda/GetRatings/24")
    fun getRatingsAgenda(@Query("id") id: Int): Call<List<Rating>>

    @Headers("Content-Type: application/json")
    @GET("Agenda/GetReport/24")
    fun getCalendarReport(@Query("id") id: Int): Call<Report>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostLike")
    fun postAgendaLike(@Body like: JsonObject): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostDislike")
    fun postAgendaDislike(@Body dislike: JsonObject): Call<Int>

    @DELETE("Agenda/DeleteComment/24")
    fun deleteCalendarComment(@Query("comment_id") id: Int, @Query("user_id") user_id: Int): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostComment")
    fun postCalendarComment(@Body comment: Comment): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Agenda/PostRating")
    fun postRatingAgenda(@Body rating: Rating): Call<Int>

    @Headers("Content-Type: application/json")
    @GET("InterestPoint/GetUpdatesAndDeletes/")
    fun getInterestPoints(@Query("date") date: String,
                          @Query("page") page: Int,
                          @Query("records") rows: Int,
                          @Query("lang") language: String): Call<InterestPointsUpdates>

    /**
     * width is sent as an integer query value alongside the paging pair, and this request has no
     * lang parameter.
     */
    @Headers("Content-Type: application/json")
    @GET("Advertising/GetUpdatesAndDeletes/")
    fun getPublicity(@Query("date") date: String,
                     @Query("width") width: Int,
                     @Query("page") page: Int,
                     @Query("records") rows: Int): Call<PublicityUpdates>

    /**
     * token is sent as the user_hash request header rather than in the query, while the user id
     * goes in the query.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("AppUser/GetAppUser")
    fun getUser(@Header("user_hash") token: String,
                @Query("appUserId") id: Int): Call<User>

    /**
     * This variant returns a JSON object, while the per-kind variants below return a JSON array.
     * Both are left unparsed for the caller.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("User/GetLikesByUser/24")
    fun getUserLikes(@Query("user_id") user_id: Int): Call<JsonObject>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Agenda/GetLikesByUser/24")
    fun getUserAgendaLikes(@Query("user_id") user_id: Int): Call<JsonArray>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Info/GetLikesByUser/24")
    fun getUserInfoLikes(@Query("user_id") user_id: Int): Call<JsonArray>

    @DELETE("AppUser/DeleteAppUser")
    @Headers("Content-Type: application/x-www-form-urlencoded")
    fun deleteUser(@Query("appUserId") id: Int): Call<Void>

    /**
     * Sends the id in the query and the changed fields as a JSON body, and maps the reply back
     * into a User.
     */
    @Headers("Content-Type: application/json")
    @POST("AppUser/UpdateAppUser")
    fun updateUser(@Query("appUserId") user_id: Int,
                   @Body user: JsonObject): Call<User>

    @Headers("Content-Type: application/json")
    @POST("AppUser/UpdateAppUserPicture")
    fun updateUserPhoto(@Body user: JsonObject): Call<String>

    /**
     * A PUT with no body: both identifiers travel in the query string.
     */
    @PUT("AppUser/AppUserLogout")
    fun logoutUser(@Query("user_id") user_id: String,
                   @Query("token") token: String): Call<Void>

    @GET("AppUser/RecoverAppUserPassword")
    fun recoverPassword(@Query("appUserEmail") email: String): Call<Void>

    @Headers("Content-Type: application/json")
    @POST("AppUser/RegisterAppUser")
    fun registerUser(@Body user: JsonObject): Call<User>

    @Headers("Content-Type: application/json")
    @POST("AppUser/AppUserLogin")
    fun loginUser(@Body user: JsonObject): Call<User>

    /**
     * A POST whose data all travels in the query, with no body. The coordinates are Strings, so
     * their decimal format is whatever text the caller builds.
     */
    @Headers("Content-Type: application/json")
    @POST("Trace/PostUserCoords/24")
    fun postUserCoords(@Query("id") id: Int,
                       @Query("user_id") user_id: Int,
                       @Query("latitude") latitude: String,
                       @Query("longitude") longitude: String,
                       @Query("created_by") created: Int): Call<Void>

    @Headers("Content-Type: application/json")
    @GET("Trace/GetUsersCoords/24")
    fun getUserCoords(): Call<JsonArray>

    @Headers("Content-Type: application/json")
    @POST("Advertising/PostClicksAndViews")
    fun postPublicityClicksAndImpressions(@Body ads: JsonObject): Call<Void>

    /**
     * appVersion is an integer, and the reply is read as a single Int.
     */
    @GET("App/GetUpdate/")
    fun getUpdatePriority(@Query("appVersion") appVersion: Int,
                          @Query("platform") platform: String,
                          @Query("appUserId") appUserId: String): Call<Int>

    /**
     * The Boolean is written into the query as true or false, and the reply body is read as a
     * String.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Paypal/ClientTokenHandler")
    fun getClientTokenHandler(@Query("sandbox") sandbox: Boolean): Call<String>

    @Headers("Content-Type: application/json")
    @POST("Stripe/CreatePaymentIntent")
    fun createPaymentIntent(@Body jsonObject: JsonObject): Call<String>

    @Headers("Content-Type: application/json")
    @POST("Order/CreateProductOrder")
    fun createProductOrder(@Body jsonObject: JsonObject): Call<String>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Order/GetOrderHistory")
    fun getOrderHistory(@Query("orderId") orderId: Int): Call<List<StatusHistory>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Order/GetOrderProducts")
    fun getOrderProducts(@Query("appUserId") userId: Int,
                         @Query("orderId") orderId: Int,
                         @Query("lang") language: String): Call<List<Product>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Order/GetAppUserOrders")
    fun getUserOrders(@Query("appUserId") appUserId: Int,
                      @Query("lang") language: String): Call<List<Order>>

    /**
     * Call<Any> accepts a reply in any JSON shape. With Gson, an object becomes a map, an array
     * becomes a list and a number becomes a Double.
     */
    @Headers("Content-Type: application/json")
    @POST("AppUser/AddAppUserAddress")
    fun addUserAddress(@Body address: JsonObject): Call<Any>

    @Headers("Content-Type: application/json")
    @POST("AppUser/UpdateAppUserAddress")
    fun updateUserAddress(@Body address: JsonObject): Call<Any>

    /**
     * The address id goes in the query under the capitalised key Id, and the user id goes under
     * appUserId.
     */
    @Headers("Content-Type: application/json")
    @DELETE("AppUser/DeleteAppUserAddress")
    fun deleteUserAddress(@Query("Id") addressId: Int,
                          @Query("appUserId") appUserId: Int): Call<Void>

    /**
     * The Content-Type header here has no effect on the request body, because a GET declared
     * this way carries only query parameters.
     */
    @Headers("Content-Type: application/json")
    @GET("AppUser/GetAppUserAddresses")
    fun getUserAddresses(@Query("appUserId") appUserId: Int): Call<Addresses>

    /**
     * Free-text search with paging. getProductsByTag and getProductsByTagKey below use the same
     * parameter order, while getProductsByCategory puts the category between records and lang.
     */
    @Headers("Content-Type: application/json")
    @GET("Product/SearchProducts")
    fun getProducts(@Query("search") search: String,
                    @Query("page") page: Int,
                    @Query("records") records: Int,
                    @Query("lang") lang: String): Call<List<Product>>

    @Headers("Content-Type: application/json")
    @GET("Product/GetProducts")
    fun getProductsByCategory(@Query("page") page: Int,
                              @Query("records") records: Int,
                              @Query("category") category: Int,
                              @Query("lang") lang: String): Call<List<Product>>

    @Headers("Content-Type: application/json")
    @GET("Product/SearchProductsByTag")
    fun getProductsByTag(@Query("search") search: String,
                         @Query("page") page: Int,
                         @Query("records") records: Int,
                         @Query("lang") lang: String): Call<List<Product>>

    @Headers("Content-Type: application/json")
    @GET("Product/SearchProductsByTagKey")
    fun getProductsByTagKey(@Query("key") key: String,
                            @Query("page") page: Int,
                            @Query("records") records: Int,
                            @Query("lang") lang: String): Call<List<Product>>

    /**
     * The reply body must convert to a Float, so it has to be a bare number rather than an object.
     */
    @Headers("Content-Type: application/json")
    @GET("Product/GetProductDeliveryFee")
    fun getProductDeliveryFee(): Call<Float>

    @Headers("Content-Type: application/json")
    @GET("Product/GetProductCategories")
    fun getProductCategories(@Query("page") page: Int,
                             @Query("records") records: Int,
                             @Query("lang") lang: String): Call<List<ProductCategory>>

    @Headers("Content-Type: application/json")
    @GET("Product/GetProductTodaysHighlights")
    fun getProductTodaysHighlights(@Query("lang") lang: String): Call<List<Product>>

    /**
     * As with postInfo, no Content-Type header is set, so the converter's media type applies to
     * the JSON body.
     */
    @POST("SocialFeed/PostSocialFeed")
    fun postNewPublish(@Body jsonObject: JsonObject): Call<Void>

    @POST("SocialFeed/EditSocialFeed")
    fun editPost(@Body jsonObject: JsonObject): Call<Void>

    /**
     * A second getUserPosts below uses the same path without appUserId. The two overloads differ
     * only in whether that query parameter is sent.
     */
    @Headers("Content-Type: application/json")
    @GET("SocialFeed/GetFeedPosts")
    fun getUserPosts(@Query("appUserId") appUserId: String,
                     @Query("page") page: Int,
                     @Query("records") records: Int): Call<List<FeedElement>>

    @DELETE("SocialFeed/DeleteSocialFeedPost")
    fun deleteFeedPost(@Query("postId") postId: Int,
                       @Query("appUserId") appUserId: Int): Call<Void>


    /**
     * Uses the same path as dislikePosts, so only the JSON body tells the server which action is
     * meant.
     */
    @Headers("Content-Type: application/json")
    @POST("SocialFeed/PostLikeDislike")
    fun likePosts(@Body jsonObject: JsonObject): Call<Void>


    @Headers("Content-Type: application/json")
    @POST("SocialFeed/PostLikeDislike")
    fun dislikePosts(@Body jsonObject: JsonObject): Call<Void>


    /**
     * The post id goes in the query and the comment content goes in the JSON body.
     */
    @Headers("Content-Type: application/json")
    @POST("SocialFeed/PostSocialFeedComment")
    fun commentPosts(@Query("postId") post_id: Int,
                     @Body jsonObject: JsonObject): Call<Void>

    /**
     * A paged list of one post's comments, parsed into FeedComment, whose created getter reformats
     * each timestamp when it is read.
     */
    @Headers("Content-Type: application/json")
    @GET("SocialFeed/GetFeedComments")
    fun getAllComments(@Query("postId") post_id: Int,
                       @Query("page") page: Int,
                       @Query("records") records: Int): Call<List<FeedComment>>


    /**
     * The delivery report and the read report below each take only a JSON body, whose fields the
     * caller builds.
     */
    @POST("Notifications/DeliveryReport/")
    fun postNotificationDeliveryReport(@Body jsonObject: JsonObject): Call<Void>

    @POST("Notifications/ReadReport/")
    fun postNotificationReadReport(@Body jsonObject: JsonObject): Call<Void>


    @POST("AppUser/PostToken")
    fun postNotificationToken(@Body jsonObject: JsonObject): Call<Void>


    /**
     * The list is parsed element by element into User, so the alternate keys and defaults of that
     * class apply to each entry.
     */
    @GET("User/GetAllUsers/24")
    @Headers("Content-Type: application/json")
    fun getAllUsers(): Call<List<User>>


    /**
     * Looked up by device token rather than by user id. NotificationObj reformats each element's
     * Date when it is read.
     */
    @GET("Notifications/NotificationHistory/")
    fun getNotificationHistory(@Query("device_token") deviceToken: String): Call<List<NotificationObj>>


    @GET("User/GetStoreLink/")
    fun getStoreLink(@Query("platform") platform: String): Call<JsonObject>


    /**
     * Uses a different path from getUserPosts but the same query names and the same FeedElement
     * result.
     */
    @Headers("Content-Type: application/json")
    @GET("SocialFeed/GetFeedPostsFromAppUser")
    fun getUserPostsFromUser(@Query("appUserId") appUserId: String,
                             @Query("page") page: Int,
                             @Query("records") records: Int): Call<List<FeedElement>>


    /**
     * Sends no appUserId query, only the paging pair.
     */
    @Headers("Content-Type: application/json")
    @GET("SocialFeed/GetFeedPosts")
    fun getUserPosts(@Query("page") page: Int,
                     @Query("records") rows: Int): Call<List<FeedElement>>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Event/GetWorkingHours")
    fun getWorkingHours(): Call<List<WorkingHours>>


    @Headers("Content-Type: application/json")
    @GET("Experience/GetDynamicMenus/24")
    fun getDynamicMenus(@Query("lang") lang: String): Call<List<DynamicMenus>>

    /**
     * The path already holds a fixed emp_id query, and Retrofit appends agenda_id and lang after
     * it, so the request carries all three.
     */
    @Headers("Content-Type: application/json")
    @GET("Agenda/GetAgendaById/24?emp_id=67")
    fun getAgendaByID(@Query("agenda_id") lugar_id: Int,
                      @Query("lang") language: String): Call<CalendarItem>
}
