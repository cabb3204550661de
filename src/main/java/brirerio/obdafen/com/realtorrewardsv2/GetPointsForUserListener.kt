/*
 * Turns a Firebase callable function's result into a list of ClientObject, each with its own
 * RewardsObject entries, and passes it to the completion handler with a null error. The payload's
 * "response" entry is a map whose values are per-client maps. Its keys are dropped, and clients
 * are appended in the map's iteration order. On failure the handler gets a null list and a
 * message. Each onComplete call invokes the handler exactly once.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RewardsObject

class GetPointsForUserListener(
    private val completionHandler: (ArrayList<ClientObject>?, String?) -> Unit
) : OnCompleteListener<HttpsCallableResult> {
    override fun onComplete(task: Task<HttpsCallableResult>) {
        if(task.isSuccessful){
            val result = task.result
            // A missing or non-map payload, or a missing "response", becomes an empty map. The
            // handler then receives an empty list and a null error rather than a message.
            val data = result.data as? Map<String, Any?> ?: HashMap()
            val response = data["response"] as? HashMap<String, HashMap<String, Any?>> ?: HashMap()

            //loop through and get all clients
            val clientArray = ArrayList<ClientObject>()
            for ((_, taskObject) in response) {
                val clientObject = ClientObject()
                // Every absent or null field falls back to false, "" or 0. For example, a client
                // map holding only clientName "X" yields a ClientObject with totalPoints 0 and
                // approved false.
                clientObject.approved = taskObject["approved"] as Boolean? ?: false
                clientObject.date = taskObject["date"] as String? ?: ""
                clientObject.hasBeenChecked = taskObject["hasBeenChecked"] as Boolean? ?: false
                // clientName alone uses a safe cast, so a value of another type also becomes "".
                clientObject.clientName = taskObject["clientName"] as? String ?: ""
                clientObject.totalPoints = taskObject["totalPoints"] as Int? ?: 0
                clientObject.communityVisited = taskObject["communityVisited"] as String? ?: ""
                clientObject.managerUID = taskObject["managerUID"] as String? ?: ""
                clientObject.region = taskObject["region"] as String? ?: ""
                clientObject.nodeName = taskObject["nodeName"] as String? ?: ""
                clientObject.realtorName = taskObject["realtorName"] as String? ?: ""
                clientObject.salesRep = taskObject["salesRep"] as String? ?: ""
                clientObject.salesRepUID = taskObject["salesRepUID"] as String? ?: ""
                clientObject.approvedBy = taskObject["approvedBy"] as String? ?: ""
                clientObject.realtorUID = taskObject["realtorUID"] as String? ?: ""

                //get points for the client
                val clientPoints = taskObject["points"] as ArrayList<HashMap<String, Any?>>? ?: ArrayList()
                val pointsArray = ArrayList<RewardsObject>()
                for (points in clientPoints) {
                    val rewardsObject = RewardsObject()
                    rewardsObject.name = points["name"] as String? ?: ""
                    rewardsObject.nodeName = points["nodeName"] as String? ?: ""
                    rewardsObject.points = points["points"] as Int? ?: 0
                    rewardsObject.rewardID = points["rewardID"] as Int? ?: 0
                    rewardsObject.shortName = points["shortName"] as String? ?: ""
                    rewardsObject.mustHaveClient = points["mustHaveClient"] as Boolean? ?: false

                    pointsArray.add(rewardsObject)
                }
                clientObject.points = pointsArray

                clientArray.add(clientObject)
            }
            completionHandler(clientArray, null)
        } else {
            val e = task.exception
            if (e is FirebaseFunctionsException) {
                // Functions errors pass their own message through. Any other failure, including a
                // null exception, gets the fixed retry text.
                completionHandler(null, e.message)
            } else {
                completionHandler(null, "Something went wrong, please try again.")
            }
        }
    }
}
