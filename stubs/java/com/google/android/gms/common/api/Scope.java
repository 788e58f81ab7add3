// Stand-in for Google Play services' OAuth scope: the sign-in service is not rebuilt here.
package com.google.android.gms.common.api;

public class Scope {
    /**
     * The uri is dropped here; Play services' Scope keeps it and rejects a null or empty one.
     */
    public Scope(String uri) {
    }
}
