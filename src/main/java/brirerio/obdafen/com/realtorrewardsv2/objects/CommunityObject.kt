/*
 * Holds a community's name, node name, state and region as strings, each defaulting to empty.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

data class CommunityObject(
        var community: String = "",
        var nodeName: String = "",
        var state: String = "",
        var region: String = ""
)
