/*
 * Holds one user's profile, contact and office details, plus a role code, manager UID, report
 * count and verified flag, in a mutable data class.
 */
package brirerio.obdafen.com.realtorrewardsv2.objects

/**
 * Every property defaults to empty, zero or false, so a no-argument constructor exists; fullName
 * is stored separately, not derived from firstName and lastName.
 */
data class UserObject(
        var uid:String = "",
        var firstName:String = "",
        var lastName:String = "",
        var email:String = "",
        var role:Int = 0,
        var managerUID:String = "",
        var officeName:String = "",
        var officeNumber:String = "",
        var officeAddress:String = "",
        var officeCity:String = "",
        var officeState:String = "",
        var officeZip:String = "",
        var region:String = "",
        var phoneNumber:String = "",
        var reportTotal:Int = 0,
        var fullName:String = "",
        var verified:Boolean = false)
