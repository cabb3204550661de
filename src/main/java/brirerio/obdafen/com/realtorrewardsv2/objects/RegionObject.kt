/*
 * Mutable region record of name and nodeName, both empty strings by default.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

data class RegionObject(
        var name: String = "",
        var nodeName: String = ""
)
