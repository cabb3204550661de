/*
 * Mutable realtor record; office and region are plain strings, empty by default.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

data class RealtorObject (
        var email: String = "",
        var name: String = "",
        var uid: String = "",
        var officeName: String = "",
        var region: String = ""
)
