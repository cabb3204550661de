/*
 * Turns the result of a Firebase callable function into a list of RealtorObject and passes it, or
 * an error message, to the handler given to the constructor. Each path that finishes without
 * throwing calls the handler once, with either a non-null list or a non-null message.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import brirerio.obdafen.com.realtorrewardsv2.objects.RealtorObject

class AllRealtorsCallback(
    private val completionHandler: (ArrayList<RealtorObject>?, String?) -> Unit
) : OnCompleteListener<HttpsCallableResult> {

    override fun onComplete(task: Task<HttpsCallableResult>) {
        if (task.isSuccessful) {
            // The `!!` assumes a successful task carries a result. A payload that is not a map
            // leaves data null, and the code below then falls back to an empty list.
            val data = task.result!!.data as? Map<String, Any>
            val realtorsList = data?.get("response") as? ArrayList<HashMap<String, Any>> ?: ArrayList()

            val realtors = ArrayList<RealtorObject>()

            for (realtor in realtorsList) {
                val r = RealtorObject()
                // This is a hard cast: a missing or null field becomes an empty string, but a
                // non-string value throws ClassCastException out of onComplete.
                r.email = realtor["email"] as String? ?: ""
                r.name = realtor["name"] as String? ?: ""
                r.uid = realtor["uid"] as String? ?: ""
                r.officeName = realtor["officeName"] as String? ?: ""
                r.region = realtor["region"] as String? ?: ""

                realtors.add(r)

            }

            completionHandler(realtors, null)

        } else {
            val e = task.exception
            // Only function errors pass along their own message; any other exception, or none,
            // gets the fixed retry text.
            if (e is FirebaseFunctionsException) {
                completionHandler(null, e.message)
            } else {
                completionHandler(null, "Something went wrong, please try again.")
            }
        }
    }


}
