package com.google.android.gms.common.api;

// Stand-in for Google Play services' API key: the sign-in service is not rebuilt here.
public class Api {
}
