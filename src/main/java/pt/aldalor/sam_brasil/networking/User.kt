/*
 * Plain data holder. id starts at -1 and every other field at null until values are copied in.
 */
package pt.aldalor.sam_brasil.networking

/**
 * A user of the networking list, filled from the back office's user. option1 and option2 are the
 * company and the job title shown on the user card.
 */
class User {
    var id: Int = -1
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    var picture: String? = null
    var option1: String? = null
    var option2: String? = null
}
