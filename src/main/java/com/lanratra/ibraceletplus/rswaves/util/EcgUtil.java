/*
 * Hands out a single shared EcgDspProxy, created with the class. The first call for each
 * application object also registers an EcgFunctionReceiver on it.
 */
package com.lanratra.ibraceletplus.rswaves.util;

import android.content.Context;

import com.gaoxin.proxy.controller.EcgDspProxy;
import com.lanratra.ibraceletplus.rswaves.AppMng;
import com.lanratra.ibraceletplus.rswaves.ecg.EcgFunctionReceiver;

/**
 * The ECG library's DSP that DupMainActivity runs the bracelet's ECG history through. Its first
 * call in an application also registers the receiver of the ECG test screen's commands, which
 * drives a DSP of its own.
 */
public class EcgUtil {
    private static EcgDspProxy ecgDspProxy = new EcgDspProxy();
    private static Context context;

    public static EcgDspProxy getDsp() {
        // The comparison with AppMng.getInstance() registers the receiver once per application
        // object; a later call with the same object skips it.
        if (context != AppMng.getInstance()) {
            context = AppMng.getInstance();
            new EcgFunctionReceiver(context);
        }
        return ecgDspProxy;
    }
}
