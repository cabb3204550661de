/*
 * Converts a callable function's outcome into one nullable error string for the completion
 * handler. It passes null on success, the FirebaseFunctionsException message, or a fixed retry
 * message for other failures, and leaves the returned data unread.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult

class UpdateUserListener (
    private val completionHandler: (String?) -> Unit
) : OnCompleteListener<HttpsCallableResult> {

    override fun onComplete(task: Task<HttpsCallableResult>) {
        if(task.isSuccessful){
            completionHandler(null)
        } else {
            val e = task.exception
            if (e is FirebaseFunctionsException) {
                completionHandler(e.message)
            } else {
                completionHandler("Something went wrong, please try again.")
            }
        }
    }
}
