/*
 * Holds the app's custom permission name as a string constant.
 */
package com.selrovik.wd2go;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selrovik.wd2go.permission.C2D_MESSAGE";
    }
}
