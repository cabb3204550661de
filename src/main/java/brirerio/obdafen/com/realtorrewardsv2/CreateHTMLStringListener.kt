/*
 * Pulls the "html" and "nodeName" strings out of a Firebase callable function's result and hands
 * them to the caller's callback, or passes two nulls plus an error message when the call fails.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult

internal class CreateHTMLStringListener(private val completionHandler: (htmlString: String?, nodeName: String?, errorMessage: String?) -> Unit) : OnCompleteListener<HttpsCallableResult> {
    override fun onComplete(task: Task<HttpsCallableResult>) {
        if (task.isSuccessful) {
            val result = task.result
            val resultDict = result.data as? Map<String, Any>
            // Safe casts mean a missing payload or a non-string value yields an empty string, so
            // null strings appear only on failure.
            val dict = resultDict ?: HashMap()
            completionHandler(
                dict["html"] as? String ?: "", dict["nodeName"] as? String ?: "", null)
        } else {
            val e = task.exception
            if (e is FirebaseFunctionsException) {
                completionHandler(null, null, e.message)
            } else {
                completionHandler(null, null, "Something went wrong, please try again.")
            }
        }
    }
}
