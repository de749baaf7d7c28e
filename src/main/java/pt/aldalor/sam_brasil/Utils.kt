package pt.aldalor.sam_brasil

import java.text.SimpleDateFormat
import java.util.Locale

internal var DO_NOTHING = -1
internal var FINSIH_WITH_OK = 1
internal var BACK_WITH_OK = 0

internal val UPDATE_DISABLED = 0
internal val UPDATE_NORMAL = 1
internal val UPDATE_CRITICAL = 2
internal val UPDATE_CRITICAL_FORCE = 3

/**
 * 1024*1024*3 = 3,145,728 bytes.
 */
internal val MB_3 = 1024*1024*3

internal var PAGER_INDICATOR_SIZE = 6
internal val MAX_VISIBILITY_TOP_BAR = 1.0f
internal val MAX_OPACITY_TOP_BAR = 0.0f
internal val MAX_DOTS_SLIDER = 5
internal val FONT_PATH = "fonts/gotham.otf"

/**
 * SimpleDateFormat is not thread-safe; these shared instances should be used from one thread at a
 * time.
 */
internal val hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
internal val dayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
internal val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

internal val YOUTUBE_DEV_KEY = "YOUR_YOUTUBE_API_KEY"

internal var PLAY_SERVICES_RESOLUTION_REQUEST = 9000

/**
 * Permission request codes run 122 to 128, each distinct, so results can be told apart.
 */
val PHOTO_PERMISSIONS = 122
val TAKE_PHOTO_PERMISSIONS = 123
val CALENDAR_PERMISSIONS = 124
val LOCATION_PERMISSIONS = 125
val STORAGE_PERMISSIONS = 126
val GALLERY_PERMISSIONS = 127
val AR_PERMISSIONS = 128

internal val PUB_BANNER = 1
internal val PUB_INTERSTITIAL = 2
