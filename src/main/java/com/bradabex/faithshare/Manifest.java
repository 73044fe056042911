/*
 * Exposes the app's C2D_MESSAGE permission name as Manifest.permission.C2D_MESSAGE.
 */
package com.bradabex.faithshare;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.bradabex.faithshare.permission.C2D_MESSAGE";
    }
}
