/*
 * Converts a callable function's "response" array into ManagerObject entries, keeping only name
 * and uid. It then reports either that list or an error message through the constructor's handler.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import brirerio.obdafen.com.realtorrewardsv2.objects.ManagerObject

class ManagersCallback(
    private val completionHandler: (ArrayList<ManagerObject>?, String?) -> Unit
) : OnCompleteListener<HttpsCallableResult> {

    override fun onComplete(task: Task<HttpsCallableResult>) {
        if (task.isSuccessful) {
            val data = task.result!!.data as? Map<String, Any>

            // A missing map, or a missing or non-list "response", gives an empty list, so the
            // handler still reports success with no managers.
            val responseArray = (data ?: mapOf())["response"] as? ArrayList<HashMap<String, Any>> ?: ArrayList()

            val managersArray = ArrayList<ManagerObject>()

            for (manager in responseArray) {
                val m = ManagerObject()
                m.name = manager["name"] as String? ?: ""
                m.uid = manager["uid"] as String? ?: ""
                managersArray.add(m)
            }

            completionHandler(managersArray, null)

        } else {
            val e = task.exception
            // Function errors forward their own message and any other failure gets the fixed retry
            // text; the list is null in both cases.
            if (e is FirebaseFunctionsException) {
                completionHandler(null, e.message)
            } else {
                completionHandler(null, "Something went wrong, please try again.")
            }
        }
    }
}
