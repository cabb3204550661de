// Stand-in for a Firebase Functions callable reference: runs the callable of that name in the
// local backend (localserver.LocalServer.callables) as the signed-in user.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;

import localserver.LocalServer;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /**
     * The request and the answer are copied as the network would (maps, lists, strings, booleans,
     * numbers; null map values dropped), so neither side shares objects with the other.
     */
    @SuppressWarnings("unchecked")
    public Task<HttpsCallableResult> call(Object data) {
        LocalServer.Callable callable = LocalServer.callables.get(name);
        if (callable == null) {
            return Task.forException(new FirebaseFunctionsException(
                    "No callable named " + name, FirebaseFunctionsException.Code.NOT_FOUND, null));
        }
        Object request = LocalServer.copy(data);
        HashMap<String, Object> map = request instanceof HashMap
                ? (HashMap<String, Object>) request : new HashMap<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        try {
            Object answer = callable.call(map, user == null ? null : user.getUid());
            return Task.forResult(new HttpsCallableResult(LocalServer.copy(answer)));
        } catch (FirebaseFunctionsException e) {
            return Task.forException(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Task.forException(new FirebaseFunctionsException(
                    "INTERNAL: " + name + " failed: " + e, FirebaseFunctionsException.Code.INTERNAL, null));
        }
    }
}
