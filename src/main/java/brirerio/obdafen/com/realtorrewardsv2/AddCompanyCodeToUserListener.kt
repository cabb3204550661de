/*
 * Converts the outcome of a Firebase callable-function task into one nullable error string for the
 * caller's callback, where null means the call succeeded and any text is a message fit to show the
 * user.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult

internal class AddCompanyCodeToUserListener(private val completionHandler: (errorMessage: String?) -> Unit) : OnCompleteListener<HttpsCallableResult> {
    override fun onComplete(task: Task<HttpsCallableResult>) {
        if (task.isSuccessful) {
            completionHandler(null)
        } else {
            val e = task.exception
            // Only a FirebaseFunctionsException passes its own message through; any other failure,
            // including a missing exception, gets the fixed generic text.
            if (e is FirebaseFunctionsException) {
                completionHandler(e.message)
            } else {
                completionHandler("Something went wrong, please try again.")
            }
        }
    }
}
