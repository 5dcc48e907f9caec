/*
 * Holds the permission name used for cloud-to-device messages.
 */
package com.tortera.nyagaapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tortera.nyagaapp.permission.C2D_MESSAGE";
    }
}
