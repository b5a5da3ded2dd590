/*
 * Holds one permission name string for code to reference as Manifest.permission.C2D_MESSAGE.
 */
package com.selralix.aps;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.google.firebase.unity.analytics.testapp.permission.C2D_MESSAGE";
    }
}
