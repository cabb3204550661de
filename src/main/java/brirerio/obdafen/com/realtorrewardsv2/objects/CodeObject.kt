/*
 * Holds a numeric company ID and role plus a date string, each defaulted, so no-argument
 * construction works.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

data class CodeObject(
    var companyID: Int = 0,
    var role: Int = 0,
    var date: String = ""
)
