/*
 * Mutable name and uid pair; both default to empty strings, so it can be built with no arguments.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

data class SalesObject(
        var name: String ="",
        var uid: String = ""

)
