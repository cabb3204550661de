/*
 * Holds one permission name string as a compile-time constant for other code.
 */
package com.obdafen.brirerio;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.example.brirerio.permission.C2D_MESSAGE";
    }
}
