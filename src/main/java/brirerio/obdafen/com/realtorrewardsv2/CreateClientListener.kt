/*
 * Builds a ClientObject from the "clientRecord" map in a Firebase callable function's result,
 * including a list of RewardsObject entries parsed from the record's "points" array, and passes it
 * to the caller's callback. On failure the callback still receives an object, a new blank
 * ClientObject, together with an error message.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RewardsObject

internal class CreateClientListener(private val completionHandler: (clientObject: ClientObject?, errorMessage: String?) -> Unit) : OnCompleteListener<HttpsCallableResult> {
    override fun onComplete(task: Task<HttpsCallableResult>) {
        if (task.isSuccessful) {
            val result = task.result
            // A missing or non-map payload or record becomes an empty map, which leaves every
            // field at its default: false, an empty string or 0.
            val resultDict: Map<String, Any> = result.data as? Map<String, Any> ?: HashMap()
            val clientRecord = resultDict["clientRecord"] as? HashMap<String, Any> ?: HashMap()
            val theClient = ClientObject()
            with(theClient) {
                approved = clientRecord["approved"] as Boolean? ?: false
                date = clientRecord["date"] as String? ?: ""
                hasBeenChecked = clientRecord["hasBeenChecked"] as Boolean? ?: false
                // clientName uses a safe cast, so a value of the wrong type becomes an empty
                // string; the other as Type? casts throw if a present value has a different type.
                clientName = clientRecord["clientName"] as? String ?: ""
                totalPoints = clientRecord["totalPoints"] as Int? ?: 0
                communityVisited = clientRecord["communityVisited"] as String? ?: ""
                managerUID = clientRecord["managerUID"] as String? ?: ""
                region = clientRecord["region"] as String? ?: ""
                nodeName = clientRecord["nodeName"] as String? ?: ""
                realtorName = clientRecord["realtorName"] as String? ?: ""
                salesRep = clientRecord["salesRep"] as String? ?: ""
                salesRepUID = clientRecord["salesRepUID"] as String? ?: ""
            }
            theClient.approvedBy = clientRecord["approvedBy"] as String? ?: ""
            theClient.realtorUID = clientRecord["realtorUID"] as String? ?: ""
            // An absent points list yields no rewards; each element is cast to a HashMap, and each
            // reward's fields take the same defaults as the client's.
            val rDict: ArrayList<HashMap<String, Any>> = clientRecord["points"] as ArrayList<HashMap<String, Any>>? ?: ArrayList()
            val earnedPoints = ArrayList<RewardsObject>()
            for (p in rDict) {
                val reward = RewardsObject()
                reward.name = p["name"] as String? ?: ""
                reward.nodeName = p["nodeName"] as String? ?: ""
                reward.points = p["points"] as Int? ?: 0
                reward.rewardID = p["rewardID"] as Int? ?: 0
                reward.shortName = p["shortName"] as String? ?: ""
                reward.mustHaveClient = p["mustHaveClient"] as Boolean? ?: false
                earnedPoints.add(reward)
            }
            theClient.points = earnedPoints
            completionHandler(theClient, null)
        } else {
            val e = task.exception
            if (e is FirebaseFunctionsException) {
                // The object passed here is empty rather than null, so callers must rely on the
                // error message, not the object, to tell failure from success.
                completionHandler(ClientObject(), e.message)
            } else {
                completionHandler(ClientObject(), "Something went wrong, please try again.")
            }
        }
    }
}
