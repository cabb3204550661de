/*
 * Parses a callable function's points report for a realtor: two totals plus a "realtorsPoints"
 * array of client records, each with a nested "points" array of rewards. Each client map becomes a
 * ClientObject whose points field holds RewardsObject entries, and the list goes with both totals
 * to the handler passed to the constructor. Every path that finishes calls the handler once: with
 * a list and totals on success, or with a null list, zero totals and a message on failure.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import brirerio.obdafen.com.realtorrewardsv2.objects.ClientObject
import brirerio.obdafen.com.realtorrewardsv2.objects.RewardsObject

class PointsForRealtorCallback(
    private val completionHandler: (ArrayList<ClientObject>?, Int, Int, String?) -> Unit
) : OnCompleteListener<HttpsCallableResult> {

    override fun onComplete(task: Task<HttpsCallableResult>) {
        if (task.isSuccessful) {
            val data = task.result!!.data as? Map<String, Any>
            // A missing or non-map "response" skips parsing and reports an empty list with zero
            // totals.
            val response = data?.get("response") as? HashMap<String, Any>

            if(response != null) {
                // This is a safe cast: an absent value, or any value not boxed as Int, becomes 0.
                val currentTotal = response["currentTotal"] as? Int ?: 0
                val runningTotal = response["runningTotal"] as? Int ?: 0

                // If the array is missing, the handler gets zero totals even when the totals were
                // read above; for example, {currentTotal: 5, runningTotal: 12} reports 0 and 0.
                // The return keeps the handler from firing a second time.
                val points = response["realtorsPoints"] as? ArrayList<HashMap<String, Any>> ?: run {
                    completionHandler(ArrayList<ClientObject>(), 0, 0, null)
                    return
                }

                val clientList = ArrayList<ClientObject>()

                for (client in points) {
                    val c = ClientObject()
                    c.approved = client["approved"] as Boolean? ?: false
                    c.date = client["date"] as String? ?: ""
                    c.hasBeenChecked = client["hasBeenChecked"] as Boolean? ?: false
                    // clientName uses a safe cast, so a wrong type gives "" here. The other fields
                    // use hard casts, which throw on a wrong type.
                    c.clientName = client["clientName"] as? String ?: ""
                    c.totalPoints = client["totalPoints"] as Int? ?: 0
                    c.communityVisited = client["communityVisited"] as String? ?: ""
                    c.managerUID = client["managerUID"] as String? ?: ""
                    c.region = client["region"] as String? ?: ""
                    c.nodeName = client["nodeName"] as String? ?: ""
                    c.realtorName = client["realtorName"] as String? ?: ""
                    c.salesRep = client["salesRep"] as String? ?: ""
                    c.salesRepUID = client["salesRepUID"] as String? ?: ""
                    c.approvedBy = client["approvedBy"] as String? ?: ""
                    c.realtorUID = client["realtorUID"] as String? ?: ""

                    // build points array
                    val pointsArray = client["points"] as ArrayList<HashMap<String, Any>>? ?: ArrayList()
                    // This list shadows the outer points name inside the loop body. The outer for
                    // loop already holds its iterator, so iteration is unaffected.
                    val points = ArrayList<RewardsObject>()
                    for (point in pointsArray) {
                        val p = RewardsObject()

                        p.name = point["name"] as String? ?: ""
                        p.nodeName = point["nodeName"] as String? ?: ""
                        p.points = point["points"] as Int? ?: 0
                        p.rewardID = point["rewardID"] as Int? ?: 0
                        p.shortName = point["shortName"] as String? ?: ""
                        p.mustHaveClient = point["mustHaveClient"] as Boolean? ?: false
                        points.add(p)
                    }

                    c.points = points
                    clientList.add(c)
                }
            completionHandler(clientList, currentTotal, runningTotal, null)
        }
        else{
            completionHandler(ArrayList<ClientObject>(), 0, 0, null)
        }



        } else {
            val e = task.exception
            // Errors report a null list and zero totals, with the function's own message only for
            // FirebaseFunctionsException.
            if (e is FirebaseFunctionsException) {
                completionHandler(null, 0, 0, e.message)
            } else {
                completionHandler(null, 0, 0, "Something went wrong, please try again.")
            }
        }
    }
}
