/*
 * Holds process-wide mutable state for the signed-in user in a Kotlin singleton, along with fixed
 * option lists for search filters; every caller reads and writes this one shared instance.
 */
package brirerio.obdafen.com.realtorrewardsv2

import brirerio.obdafen.com.realtorrewardsv2.objects.ClientRegistrationRulesObject
import brirerio.obdafen.com.realtorrewardsv2.objects.CompanyObject
import brirerio.obdafen.com.realtorrewardsv2.objects.UserObject

object ManagerHelper {

    //logged in user object
    var userName: String = ""
    var userPassword: String = ""
    private var shouldUseTouchID = false
    var endUser: UserObject = UserObject()
    var companyInfo: CompanyObject = CompanyObject()
    /**
     * Stays null until something assigns the rules, so readers must handle the null case.
     */
    var clientRegistrationRules: ClientRegistrationRulesObject? = null
    var operateInState: ArrayList<String> = arrayListOf()
    var actingAs:ArrayList<String> = arrayListOf()


    //search criteria
    val monthlyPayments = arrayListOf("\$75k-\$100K", "\$100k-\$125K", "\$125k-\$150K", "\$150k-\$175K", "\$175k-\$200K", "\$200k-\$225K", "\$225k-\$250K",
        "\$250k-\$275K", "\$275k-\$300K", "\$300k-\$350K","\$350k-\$400K","\$400k-\$450K","\$450k-\$500K","\$500k+")
    /**
     * Entries are display labels rather than numbers, and the last one is open-ended, as in the
     * payment list.
     */
    val bedRooms = arrayListOf("2 Bedrooms", "3 Bedrooms", "4 Bedrooms", "5+ Bedrooms")
    val bathrooms = arrayListOf("1 Bathroom", "1.5 Bathrooms", "2 Bathrooms", "2.5 Bathrooms", "3 Bathrooms")
}
