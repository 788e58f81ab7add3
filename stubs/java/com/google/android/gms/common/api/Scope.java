package com.google.android.gms.common.api;

// Stand-in for Google Play services' OAuth scope: the sign-in service is not rebuilt here.
public class Scope {
    public Scope(String uri) {
    }
}
