// Stand-in for Firebase Auth (a sign-in service): accounts are the local tree's auth/<uid> =
// {email, password, emailVerified}; mails are recorded under sentMail, not sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import localserver.LocalServer;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String uid = LocalServer.uidForEmail(email);
        if (uid == null) {
            return Task.forException(failure("There is no user record corresponding to this email."));
        }
        if (!String.valueOf(LocalServer.get("auth", uid, "password")).equals(password)) {
            return Task.forException(failure("The password is invalid."));
        }
        currentUser = new FirebaseUser(uid);
        return Task.forResult(new AuthResult(currentUser));
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        String uid = LocalServer.uidForEmail(email);
        if (uid == null) {
            return Task.forException(failure("There is no user record corresponding to this email."));
        }
        LocalServer.recordMail("passwordReset", String.valueOf(LocalServer.get("auth", uid, "email")), null);
        return Task.forResult(null);
    }

    /**
     * Failures here are plain exceptions whose text is only the message, unlike Firebase Auth,
     * which fails with subclasses such as FirebaseAuthInvalidUserException and
     * FirebaseAuthInvalidCredentialsException.
     */
    private static Exception failure(String message) {
        return new Exception(message) {
            @Override
            public String toString() {
                return getMessage();
            }
        };
    }
}
