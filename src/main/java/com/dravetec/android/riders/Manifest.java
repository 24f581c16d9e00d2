/*
 * Holds the app-scoped C2D_MESSAGE permission name as a constant.
 */
package com.dravetec.android.riders;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dravetec.android.riders.permission.C2D_MESSAGE";
    }
}
