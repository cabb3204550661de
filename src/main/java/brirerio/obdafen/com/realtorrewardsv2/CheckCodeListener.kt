/*
 * Reads a Firebase callable function's result and copies the companyID, role and date fields from
 * its nested "response" map into a CodeObject, or passes null with an error message on failure.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import brirerio.obdafen.com.realtorrewardsv2.objects.CodeObject

internal class CheckCodeListener(private val completionHandler: (CodeObject?, String?) -> Unit) : OnCompleteListener<HttpsCallableResult> {
    override fun onComplete(task: Task<HttpsCallableResult>) {
        if (task.isSuccessful) {
            val result = task.result
            // A missing or non-map payload or response becomes an empty map, so each field falls
            // back to 0, 0 or an empty string.
            val data: Map<String, Any> = result.data as? Map<String, Any> ?: HashMap()
            val responseDict: HashMap<String, Any> =
                data["response"] as? HashMap<String, Any> ?: HashMap()
            val returnObject = CodeObject()
            // The as Int? cast throws ClassCastException if a value is present with another type;
            // only an absent value gets the default.
            returnObject.companyID = responseDict["companyID"] as Int? ?: 0
            returnObject.role = responseDict["role"] as Int? ?: 0
            returnObject.date = responseDict["date"] as String? ?: ""
            completionHandler(returnObject, null)
        } else {
            val e = task.exception
            if (e is FirebaseFunctionsException) {
                completionHandler(null, e.message)
            } else {
                completionHandler(null, "Something went wrong, please try again.")
            }
        }
    }
}
