/*
 * Shows the guide layout and applies setStatusEcg from BaseActivity; nothing else happens on this
 * screen.
 */
package com.lanratra.ibraceletplus.rswaves.ecg;

import android.os.Bundle;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.R;

/**
 * How to take the ECG: a plain page of steps.
 */
public class EcgGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecg_guide);
        setStatusEcg();
    }
}
