/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.brivovia.client4;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brivovia.client4.permission.C2D_MESSAGE";
    }
}
