/*
 * Mutable manager record; equality and hashing compare both name and uid.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

data class ManagerObject(
        var name: String = "",
        var uid: String = ""
)
