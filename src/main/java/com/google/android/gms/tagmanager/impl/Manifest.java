/*
 * Holds one permission name string, exposed as Manifest.permission.C2D_MESSAGE, for code to
 * reference.
 */
package com.google.android.gms.tagmanager.impl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.google.firebase.unity.analytics.testapp.permission.C2D_MESSAGE";
    }
}
