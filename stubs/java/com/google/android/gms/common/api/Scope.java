package com.google.android.gms.common.api;

// Stand-in for Google Play services' OAuth scope: the sign-in service is not rebuilt here.
public class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    public String getScopeUri() {
        return uri;
    }
}
