/*
 * Builds NotificationObject entries from the "response" array returned by a callable function. It
 * passes the list, or an error message, to the handler supplied at construction. Each entry is
 * read field by field, and missing values default to empty strings.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import brirerio.obdafen.com.realtorrewardsv2.objects.NotificationObject

class NotificationsCallback(
    private val completionHandler: (ArrayList<NotificationObject>?, String?) -> Unit
) : OnCompleteListener<HttpsCallableResult> {

    override fun onComplete(task: Task<HttpsCallableResult>) {
        if (task.isSuccessful) {
            val data = task.result!!.data as? Map<String, Any>

            // If there is no map, or no list under "response", the result is an empty list and the
            // handler is still called as a success.
            val responseArray =  (data ?: mapOf())["response"] as? ArrayList<HashMap<String, Any>> ?: ArrayList()

            val notificationsArray = ArrayList<NotificationObject>()

            for (notification in responseArray) {
                val n = NotificationObject()
                n.title = notification["title"] as String? ?: ""
                n.body = notification["body"] as String? ?: ""
                // The date is kept as the raw string sent by the function; nothing here parses it.
                n.date = notification["date"] as String? ?: ""
                // The notification's uid is filled from the "key" field, not from a "uid" field.
                n.uid = notification["key"] as String? ?: ""
                notificationsArray.add(n)
            }

            completionHandler(notificationsArray, null)

        } else {
            val e = task.exception
            // Failure sends a null list with either the function's message or the fixed retry
            // text.
            if (e is FirebaseFunctionsException) {
                completionHandler(null, e.message)
            } else {
                completionHandler(null, "Something went wrong, please try again.")
            }
        }
    }
}
