// Stand-in for Google Fit's entry point: the sign-in service is not rebuilt here.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public class Fitness {
    /**
     * A bare Api with no name or client builder, unlike Play services, which builds this one with
     * both.
     */
    public static final Api HISTORY_API = new Api();
}
