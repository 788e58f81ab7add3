/*
 * Shows the first-use layout; the bNext button calls next, which finishes this activity.
 */
package com.lanratra.ibraceletplus.rswaves.guide;

import android.os.Bundle;

import butterknife.OnClick;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.R;

/**
 * The first-use screen; continuing closes it and leaves the main screen.
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }

    @OnClick(R.id.bNext)
    void OnClickbNext() {
        next();
    }

    /**
     * finish closes only this screen; whatever lies under it in the back stack shows again.
     */
    public void next() {
        finish();
    }
}
