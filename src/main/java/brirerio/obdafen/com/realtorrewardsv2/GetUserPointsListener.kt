/*
 * Unpacks a callable function's points summary: two integer totals and a "realtorsPoints" list of
 * client maps, each with a nested "points" list, become ClientObject and RewardsObject entries. On
 * success the handler receives the list, currentTotal, runningTotal and a null error. If any layer
 * of the payload is missing, it receives an empty list and zeros. On failure it receives a null
 * list, zeros and a message, and each branch calls the handler exactly once.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RewardsObject

class GetUserPointsListener(
    private val completionHandler: (ArrayList<ClientObject>?, Int, Int, String?) -> Unit
) : OnCompleteListener<HttpsCallableResult> {

    override fun onComplete(task: Task<HttpsCallableResult>) {
        if(task.isSuccessful){
            val result = task.result
            val data = result.data as? Map<String, Any?>
            if (data != null) {
                val response = data["response"] as? HashMap<String, Any?>
                if (response != null) {
                    // Totals default to 0 when absent or not an Int, so a payload holding only
                    // currentTotal 120 reports 120 and 0.
                    val currentTotal = response["currentTotal"] as? Int ?: 0
                    val runningTotal = response["runningTotal"] as? Int ?: 0
                    // Clients keep the order of this list.
                    val clientData = response["realtorsPoints"] as? ArrayList<HashMap<String, Any?>>

                    val clientArray = ArrayList<ClientObject>()
                    // If realtorsPoints is absent, control falls through to the zero-totals call
                    // below, so totals read above are not reported.
                    if (clientData != null) {
                        for (i in clientData.indices) {
                            val taskObject = clientData[i]
                            val clientObject = ClientObject()
                            clientObject.approved = taskObject["approved"] as Boolean? ?: false
                            clientObject.date = taskObject["date"] as String? ?: ""
                            clientObject.hasBeenChecked = taskObject["hasBeenChecked"] as Boolean? ?: false
                            // Only clientName uses a safe cast; a value of another type also
                            // becomes "".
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

                            // A client with no "points" key gets an empty rewards list. For
                            // example, "points": [{"name":"A","points":5}] yields one
                            // RewardsObject named A with 5 points, rewardID 0 and mustHaveClient
                            // false.
                            val pointsData = taskObject["points"] as ArrayList<HashMap<String, Any?>>? ?: ArrayList()
                            val points = ArrayList<RewardsObject>()
                            for (pt in pointsData) {
                                val rewardsObject = RewardsObject()
                                rewardsObject.name = pt["name"] as String? ?: ""
                                rewardsObject.nodeName = pt["nodeName"] as String? ?: ""
                                rewardsObject.points = pt["points"] as Int? ?: 0
                                rewardsObject.rewardID = pt["rewardID"] as Int? ?: 0
                                rewardsObject.shortName = pt["shortName"] as String? ?: ""
                                rewardsObject.mustHaveClient = pt["mustHaveClient"] as Boolean? ?: false
                                points.add(rewardsObject)
                            }
                            clientObject.points = points

                            clientArray.add(clientObject)
                        }

                        completionHandler(clientArray, currentTotal, runningTotal, null)
                        // The return stops the fallback call below from reaching the handler a
                        // second time.
                        return
                    }
                }
            }
            // Reached when the payload, response or realtorsPoints is missing; the error stays
            // null.
            completionHandler(ArrayList(), 0, 0, null)
        } else {
            val e = task.exception
            if (e is FirebaseFunctionsException) {
                // Failure reports zeros alongside a null list. Functions errors keep their own
                // message, and other failures get the fixed retry text.
                completionHandler(null, 0, 0, e.message)
            } else {
                completionHandler(null, 0, 0,"Something went wrong, please try again.")
            }
        }
    }

}
