/*
 * Mutable notification record whose date is kept as plain text, not parsed.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

data class NotificationObject (
        var title: String = "",
        var body: String = "",
        var uid: String = "",
        var date: String = "")
