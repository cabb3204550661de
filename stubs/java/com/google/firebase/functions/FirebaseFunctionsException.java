// Stand-in for the Firebase Functions error: a refused or failed callable, with a code, a message
// and optional details.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
    public enum Code {
        OK, INVALID_ARGUMENT, NOT_FOUND, ALREADY_EXISTS, PERMISSION_DENIED, FAILED_PRECONDITION,
        UNAUTHENTICATED, INTERNAL
    }

    private final Code code;
    private final Object details;

    public FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
