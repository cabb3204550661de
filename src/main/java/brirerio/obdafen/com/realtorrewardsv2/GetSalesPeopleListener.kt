/*
 * Reads a callable function's "response" list of name/uid maps into SalesObject entries and passes
 * them to the completion handler. When the task fails, it passes a null list with an error message
 * instead. The handler is called once per completion.
 */
package brirerio.obdafen.com.realtorrewardsv2

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import brirerio.obdafen.com.realtorrewardsv2.objects.SalesObject

class GetSalesPeopleListener(
    private val completionHandler: (ArrayList<SalesObject>?, String?) -> Unit
) : OnCompleteListener<HttpsCallableResult> {

    override fun onComplete(task: Task<HttpsCallableResult>) {
        if(task.isSuccessful){
            val result = task.result
            val data = result.data as? Map<String, Any?>
            if (data != null) {
                // A missing payload or response skips the loop and reaches the empty-list call
                // below, so callers cannot tell it apart from an empty result.
                val response = data["response"] as? ArrayList<HashMap<String, String>>
                if (response != null) {
                    val salesArray = ArrayList<SalesObject>()
                    for (i in response.indices) {
                        val sales = response[i]
                        val prof = SalesObject()
                        // Missing keys become empty strings.
                        prof.name = sales["name"] ?: ""
                        prof.uid = sales["uid"] ?: ""

                        salesArray.add(prof)
                    }
                    completionHandler(salesArray, null)
                    // Returning here keeps the empty-list fallback from making a second handler
                    // call.
                    return
                }
            }
            completionHandler(ArrayList(), null)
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
