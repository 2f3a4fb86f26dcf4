/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.dranobex.paclink.activity;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dranobex.paclink.ui.permission.C2D_MESSAGE";
    }
}
