// Stand-in for a Firebase Realtime Database reference: a path in the local tree, read once.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

public class DatabaseReference {
    private final String[] path;

    DatabaseReference(String[] path) {
        this.path = path;
    }

    /** A child path may hold several names, e.g. "users/1". */
    public DatabaseReference child(String pathString) {
        List<String> names = new ArrayList<>(Arrays.asList(path));
        for (String name : pathString.split("/")) {
            if (!name.isEmpty()) names.add(name);
        }
        return new DatabaseReference(names.toArray(new String[0]));
    }

    /** Reads the node when the main looper runs the delivery, then calls onDataChange. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String key = path.length == 0 ? null : path[path.length - 1];
            listener.onDataChange(new DataSnapshot(key, LocalServer.copy(LocalServer.get(path))));
        });
    }
}
