// Stand-in for the Firebase Auth user (a sign-in service): the signed-in account, read from the
// local tree at auth/<uid>.
package com.google.firebase.auth;

import localserver.LocalServer;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        Object email = LocalServer.get("auth", uid, "email");
        return email == null ? null : email.toString();
    }

    public boolean isEmailVerified() {
        return Boolean.TRUE.equals(LocalServer.get("auth", uid, "emailVerified"));
    }
}
