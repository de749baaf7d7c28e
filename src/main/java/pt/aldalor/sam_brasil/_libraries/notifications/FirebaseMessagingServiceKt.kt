package pt.aldalor.sam_brasil._libraries.notifications

/**
 * Values of the "type" data key; they must match what the server sends.
 */
const val NOTIFICATION_INFORMATIVE = 0
const val NOTIFICATION_CALENDAR = 1
const val NOTIFICATION_INFO = 2
const val NOTIFICATION_URL = 3
