/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.veltario.solutions.ihm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.veltario.solutions.ihm.permission.C2D_MESSAGE";
    }
}
