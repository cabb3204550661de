/*
 * Mutable company record; every property has a default, so Kotlin also generates a no-argument
 * constructor.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

data class CompanyObject(
        var companyID : Int = 0,
        var name: String = "",
        var companyURL: String = "",
        var infoPDF: String = "",
        var rulesPDF: String = "",
        var shouldShowYTD: Boolean = false,
        var companyColor: String = "#FFFFFF"
        )
