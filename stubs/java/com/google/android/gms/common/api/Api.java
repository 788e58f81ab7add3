// Stand-in for Google Play services' API key: the sign-in service is not rebuilt here.
package com.google.android.gms.common.api;

public class Api {
}
