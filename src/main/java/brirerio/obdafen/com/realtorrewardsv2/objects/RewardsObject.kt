/*
 * Mutable reward record with a default for every field, so it can be built with no arguments;
 * being a data class, it compares by value.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

data class RewardsObject(
        var name: String = "",
        var nodeName: String = "",
        var points: Int = 0,
        var rewardID: Int = 0,
        var shortName: String = "",
        var mustHaveClient: Boolean = false,
        var isChecked: Boolean = false
)
