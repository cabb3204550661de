/*
 * Wraps the app's server operations as Firebase callable functions. Each public method packs its
 * arguments into a string-keyed map, sends that map to a named callable and returns at once,
 * before any reply exists. The completed Task later goes to a new listener object wrapped around
 * the caller's completion handler, so results reach callers only through those handlers, never as
 * return values. Every request except createAccount and resendVerificationEmail adds the company
 * ID read from ManagerHelper, so that shared state must be filled in before these methods run.
 * Nested records such as profiles, registration details and reward lists are flattened into plain
 * maps and lists, which the callable payload can carry.
 */
package brirerio.obdafen.com.realtorrewardsv2

import android.content.Context

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions

import java.util.ArrayList
import java.util.HashMap

import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject
import brirerio.obdafen.com.realtorrewardsv2.objects.CodeObject
import brirerio.obdafen.com.realtorrewardsv2.objects.HTMLObject
import brirerio.obdafen.com.realtorrewardsv2.objects.ManagerObject
import brirerio.obdafen.com.realtorrewardsv2.objects.NotificationObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RealtorObject
import brirerio.obdafen.com.realtorrewardsv2.objects.SalesObject
import brirerio.obdafen.com.realtorrewardsv2.objects.UserObject

/**
 * Holds no state between requests. Each call builds its own payload and its own listener, so one
 * instance can have several requests in flight at once, and their handlers run in whatever order
 * the Tasks complete.
 */
class NetworkRequests {

    /**
     * Default Firebase Functions client. Each callable name passed to getHttpsCallable is resolved
     * through it, not through getBaseURL.
     */
    private val mFunctions = FirebaseFunctions.getInstance()
    private val auth = FirebaseAuth.getInstance()


    /**
     * Sends only the company ID to allRealtors. AllRealtorsCallback receives the finished Task and
     * passes a realtor list and a String? to completionHandler.
     */
    fun getAllRealtors(c: Context, completionHandler: (ArrayList<RealtorObject>?, String?) -> Unit) {
        val data = HashMap<String,Any>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        mFunctions.getHttpsCallable("allRealtors")
                .call(data)
                .addOnCompleteListener(AllRealtorsCallback(completionHandler))

    }


    /**
     * Sends only the company ID, and the callable used is getNotifications.
     * GetPointsForUserListener handles the reply and supplies the client list and String? for
     * completionHandler.
     */
    fun getPointsForUser(c: Context, completionHandler: (ArrayList<ClientObject>?, String?) -> Unit) {
        var data = HashMap<String,Any>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        mFunctions.getHttpsCallable("getNotifications")
                .call(data)
                .addOnCompleteListener(GetPointsForUserListener(completionHandler))
    }

    /**
     * Uses the same getClients callable as getUserPoints. The only difference in the payload is
     * whose UID goes into userUID: here it is the caller-supplied realtorUID. The handler gets two
     * Int values along with the list.
     */
    fun getPointsForRealtor(realtorUID: String,c:Context, completionHandler: (ArrayList<ClientObject>?, Int, Int, String?) -> Unit){
        var data = HashMap<String,Any>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["userUID"] = realtorUID
        mFunctions.getHttpsCallable("getClients")
                .call(data)
                .addOnCompleteListener(PointsForRealtorCallback(completionHandler))
    }

    /**
     * Sends pushToken to the updatePushToken callable under the current company. The handler gets
     * only a String?, and that value comes from UpdateUserPushTokenUsingListener.
     */
    fun updateUserPushTokenUsing(pushToken: String, c: Context, completionHandler: (String?) -> Unit) {
        val data = HashMap<String,Any>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["pushToken"] = pushToken
        mFunctions.getHttpsCallable("updatePushToken")
                .call(data)
                .addOnCompleteListener(UpdateUserPushTokenUsingListener(completionHandler))
    }

    /**
     * Callables are looked up by the exact string given. The name addCompnayCodeToUser must match
     * the deployed function character for character, so keep it as written even though it differs
     * from the method name.
     */
    fun addCompanyCodeToUser(code: String, c: Context, completionHandler: (String?) -> Unit) {
        val data = HashMap<String,Any>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["code"] = code
        mFunctions.getHttpsCallable("addCompnayCodeToUser")
                .call(data)
                .addOnCompleteListener(AddCompanyCodeToUserListener(completionHandler))


    }

    /**
     * Sends the same request as getPointsForRealtor, but userUID is read from
     * ManagerHelper.endUser. The end user must therefore be set before this call.
     */
    fun getUserPoints(c: Context, completionHandler: (ArrayList<ClientObject>?, Int, Int, String?) -> Unit) {
        val data = HashMap<String, Any>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["userUID"] = ManagerHelper.endUser.uid
        mFunctions.getHttpsCallable("getClients")
                .call(data)
                .addOnCompleteListener(GetUserPointsListener(completionHandler))

    }

    /**
     * Asks allSales for the company's sales people, and GetSalesPeopleListener handles the reply.
     */
    fun getSalesPeople(c:Context, completionHandler: (ArrayList<SalesObject>?, String?) -> Unit){
        var data = HashMap<String,Any>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        mFunctions.getHttpsCallable("allSales")
                .call(data)
                .addOnCompleteListener(GetSalesPeopleListener(completionHandler))
    }

    /**
     * Copies all 25 HTMLObject fields into a map that is nested under regObject in the payload.
     * The map's values are Any?, so a nullable field can be sent as null. The handler receives
     * three String? values from CreateHTMLStringListener.
     */
    fun createHTMLString(htmlstring: HTMLObject, c: Context, completionHandler: (String?, String?, String?) -> Unit){
        var htmlMap = HashMap<String,Any?>()
        htmlMap["customerName"] = htmlstring.customerName
        htmlMap["customerEmail"] = htmlstring.customerEmail
        htmlMap["customerPhone"] = htmlstring.customerPhone
        htmlMap["customerAdress"] = htmlstring.customerAdress
        htmlMap["customerCity"] = htmlstring.customerCity
        htmlMap["customerState"] = htmlstring.customerState
        htmlMap["customerZip"] = htmlstring.customerZip
        htmlMap["customerPriceRange"] = htmlstring.customerPriceRange
        htmlMap["moveinDate"] = htmlstring.moveinDate
        htmlMap["customerBedrooms"] = htmlstring.customerBedrooms
        htmlMap["customerBaths"] = htmlstring.customerBaths
        htmlMap["customerSquareFeet"] = htmlstring.customerSquareFeet
        htmlMap["qMonthlyPayment"] = htmlstring.qMonthlyPayment
        htmlMap["realtorName"] = htmlstring.realtorName
        htmlMap["realtorEmail"] = htmlstring.realtorEmail
        htmlMap["realtorPhoneNumber"] = htmlstring.realtorPhoneNumber
        htmlMap["brokerName"] = htmlstring.brokerName
        htmlMap["brokerPhoneNumber"] = htmlstring.brokerPhoneNumber
        htmlMap["brokerAddress"] = htmlstring.brokerAddress
        htmlMap["brokerCity"] = htmlstring.brokerCity
        htmlMap["brokerState"] = htmlstring.brokerState
        htmlMap["brokerZip"] = htmlstring.brokerZip
        htmlMap["homeConsultantUID"] = htmlstring.homeConsultantUID
        htmlMap["actingAs"] = htmlstring.actingAs
        htmlMap["operateState"] = htmlstring.operateState

        // The outer payload holds just two keys: the company ID and the nested registration map
        // built above.
        var data = HashMap<String,Any?>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["regObject"] = htmlMap

        mFunctions.getHttpsCallable("createHTMLString")
                .call(data)
                .addOnCompleteListener(CreateHTMLStringListener(completionHandler))
    }

    /**
     * Sends HTML that has already been built to createPDFAndEmail. newHomeConsultantUID goes out
     * as emailAddressPersonUID and htmlUID as nodeName, so callers must pass the arguments in the
     * order declared: UID, HTML, UID.
     */
    fun createPDFAndSend(newHomeConsultantUID: String, htmlstring: String, htmlUID: String, c: Context, completionHandler: (String?) -> Unit) {
        var data = HashMap<String,Any?>()

        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["emailAddressPersonUID"] = newHomeConsultantUID
        data["HTML"] = htmlstring
        data["nodeName"] = htmlUID

        mFunctions.getHttpsCallable("createPDFAndEmail")
                .call(data)
                .addOnCompleteListener(CreatePDFAndSendListener(completionHandler))
    }

    /**
     * approvePoints, denyPoints and deletePoints send identical payloads, the company ID plus
     * clientID. They differ only in the callable name and the listener, so the callable string
     * alone decides which action the server takes.
     */
    fun approvePoints(clientUID: String, c:Context, completionHandler: (String?) -> Unit){
        var data = HashMap<String, Any?>()

        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["clientID"] = clientUID

        mFunctions.getHttpsCallable("approvePoints")
                .call(data)
                .addOnCompleteListener(ApprovePointsListener(completionHandler))
    }

    fun denyPoints(clientUID: String, c: Context, completionHandler: (String?) -> Unit){
        var data = HashMap<String, Any?>()



        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["clientID"] = clientUID

        mFunctions.getHttpsCallable("denyPoints")
                .call(data)
                .addOnCompleteListener(DenyPointsListener(completionHandler))
    }

    fun deletePoints(clientUID: String, c: Context, completionHandler: (String?) -> Unit){
        val data = HashMap<String, Any?>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["clientID"] = clientUID

        mFunctions.getHttpsCallable("deletePoints")
                .call(data)
                .addOnCompleteListener(DeletePointsListener(completionHandler))


    }

    /**
     * Sends only the company ID to allManagers. ManagersCallback handles the reply and supplies
     * the manager list for completionHandler.
     */
    fun getManagers(c: Context, completionHandler: (ArrayList<ManagerObject>?, String?) -> Unit) {
        val data = HashMap<String, Any?>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        mFunctions.getHttpsCallable("allManagers")
                .call(data)
                .addOnCompleteListener(ManagersCallback(completionHandler))

    }

    /**
     * Nests twelve profile fields from user under userProfile, beside the company ID and the
     * password.
     */
    fun updateUser(user: UserObject, password: String?, c: Context, completionHandler: (String?) -> Unit) {
        var data = HashMap<String, Any?>()

        var userProfile = HashMap<String, Any?>()
        userProfile["email"] = user.email
        userProfile["firstName"] = user.firstName
        userProfile["lastName"] = user.lastName
        userProfile["officeName"] = user.officeName
        userProfile["managerUID"] = user.managerUID
        userProfile["phoneNumber"] = user.phoneNumber
        userProfile["region"] = user.region
        userProfile["officeAddress"] = user.officeAddress
        userProfile["officeState"] = user.officeState
        userProfile["officeCity"] = user.officeCity
        userProfile["officeNumber"] = user.officeNumber
        userProfile["officeZip"] = user.officeZip

        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["userProfile"] = userProfile
        // The password key is always present. For example, updateUser(user, null, …) sends
        // password = "" rather than leaving the key out.
        data["password"] = password ?: ""

        mFunctions.getHttpsCallable("updateUser")
                .call(data)
                .addOnCompleteListener(UpdateUserListener(completionHandler))

    }

    /**
     * Identifies the notification by notificationUID alone, together with the company ID, and
     * sends it to clearTextNotification.
     */
    fun clearNotification(notificationUID: String, c: Context, completionHandler: (String?) -> Unit) {
       val data = HashMap<String,Any>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["notificationUID"] = notificationUID
        mFunctions.getHttpsCallable("clearTextNotification")
                .call(data)
                .addOnCompleteListener(ClearNotificationListener(completionHandler))

    }

    /**
     * Calls getTextNotifications, which is a different callable from the getNotifications one used
     * by getPointsForUser.
     */
    fun getNotifications(c: Context, completionHandler: (ArrayList<NotificationObject>?, String?) -> Unit) {
        var data = HashMap<String,Any?>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        mFunctions.getHttpsCallable("getTextNotifications")
                .call(data)
                .addOnCompleteListener(NotificationsCallback(completionHandler))
    }

    /**
     * Turns each reward in clientRecord.points into a five-key map, keeping the original order. If
     * points is empty, an empty list is sent. The realtor is identified by realtorEmail, while
     * createClient sends realtorUID instead.
     */
    fun createOnHoldPoints(clientRecord: ClientObject, c: Context, completionHandler: (String?) -> Unit) {
        var rewardArray = ArrayList<HashMap<String,Any?>>()
        for(rewards in clientRecord.points){
            var rewardObject = HashMap<String,Any?>()
            rewardObject["name"] = rewards.name
            rewardObject["nodeName"] = rewards.nodeName
            rewardObject["points"] = rewards.points
            rewardObject["shortName"] = rewards.shortName
            rewardObject["rewardID"] = rewards.rewardID
            rewardArray.add(rewardObject)
        }

        var data = HashMap<String,Any?>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["clientName"] = clientRecord.clientName
        data["communityVisited"] = clientRecord.communityVisited
        data["date"] = clientRecord.date
        data["realtorEmail"] = clientRecord.realtorEmail
        data["region"] = clientRecord.region
        data["points"] = rewardArray

        mFunctions.getHttpsCallable("createOnHoldPoints")
                .call(data)
                .addOnCompleteListener(CreateOnHoldPointsListener(completionHandler))
    }

    /**
     * Builds the reward list the same way as createOnHoldPoints. A change to the reward fields has
     * to be made in both places. The handler receives a ClientObject? and a String? from
     * CreateClientListener.
     */
    fun createClient(clientRecord: ClientObject, c: Context, completionHandler: (ClientObject?, String?) -> Unit) {
        var rewardArray = ArrayList<HashMap<String,Any?>>()
        for(rewards in clientRecord.points){
            var rewardObject = HashMap<String,Any?>()
            rewardObject["name"] = rewards.name
            rewardObject["nodeName"] = rewards.nodeName
            rewardObject["points"] = rewards.points
            rewardObject["shortName"] = rewards.shortName
            rewardObject["rewardID"] = rewards.rewardID
            rewardArray.add(rewardObject)
        }

        var data = HashMap<String,Any?>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["clientName"] = clientRecord.clientName
        data["communityVisited"] = clientRecord.communityVisited
        data["date"] = clientRecord.date
        data["realtorUID"] = clientRecord.realtorUID
        data["region"] = clientRecord.region
        data["points"] = rewardArray

        mFunctions.getHttpsCallable("createClient")
                .call(data)
                .addOnCompleteListener(CreateClientListener(completionHandler))
    }


    /**
     * Sends the code, scoped by company ID, to checkCode. The result is delivered as a CodeObject?
     * through CheckCodeListener.
     */
    fun checkCode(code: String, c: Context, completionHandler: (CodeObject?, String?) -> Unit) {
        var data = HashMap<String,Any>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        data["code"] = code
        mFunctions.getHttpsCallable("checkCode")
                .call(data)
                .addOnCompleteListener(CheckCodeListener(completionHandler))
    }

    /**
     * Sends the code instead of a company ID, along with the password and eleven user fields
     * copied one by one. The map's values are Any, so every user field read here must have a
     * non-null type, or the code will not compile.
     */
    fun createAccount(code: String, password: String, user: UserObject, c: Context, completionHandler: (String?) -> Unit) {
        var data = HashMap<String,Any>()
        data["code"] = code
        data["email"] = user.email
        data["password"] = password
        data["firstName"] = user.firstName
        data["lastName"] = user.lastName
        data["phoneNumber"] = user.phoneNumber
        data["region"] = user.region
        data["officeName"] = user.officeName
        data["officeNumber"] = user.officeNumber
        data["officeAddress"] = user.officeAddress
        data["officeCity"] =  user.officeCity
        data["officeState"] = user.officeState
        data["officeZip"] = user.officeZip


        mFunctions.getHttpsCallable("createAccount")
                .call(data)
                .addOnCompleteListener(CreateAccountListener(completionHandler))

    }

    /**
     * Calls toString() on companyID before storing it, so this callable always receives a string,
     * whatever type companyID has.
     */
    fun loginAnalytics(c: Context, completionHandler: (String?) -> Unit) {
        var data = HashMap<String,Any>()
        data.put("companyID", ManagerHelper.companyInfo.companyID.toString())

        mFunctions.getHttpsCallable("loginAnalytics")
                .call(data)
                .addOnCompleteListener(LoginAnalyticsListener(completionHandler))
    }

    /**
     * Sends only the company ID to getSubmittedPoints. The handler has the same shape as
     * getUserPoints: a list, two Int values and a String?.
     */
    fun getMySubmittedPoints(c: Context, completionHandler: (ArrayList<ClientObject>?, Int, Int, String?) -> Unit) {
        val data = HashMap<String,Any>()
        data["companyID"] = ManagerHelper.companyInfo.companyID
        mFunctions.getHttpsCallable("getSubmittedPoints")
                .call(data)
                .addOnCompleteListener(SubmittedPointsCallback(completionHandler))
    }

    /**
     * Sends an empty map to the resendVerifictionEmail callable. As with every other request, the
     * name must match the deployed function exactly.
     */
    fun resendVerificationEmail(c: Context,email: String, completionHandler: (String?) -> Unit) {
        val data = HashMap<String,Any>()
        mFunctions.getHttpsCallable("resendVerifictionEmail")
                .call(data)
                .addOnCompleteListener(ResendVerificationEmailListener(completionHandler))
    }



    /**
     * Returns a fixed string. None of the requests above read it, because FirebaseFunctions
     * resolves each callable by name itself.
     */
    fun getBaseURL(): String {
        return "https://cloud-functions.example"
    }


}
