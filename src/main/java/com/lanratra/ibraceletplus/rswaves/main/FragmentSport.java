package com.lanratra.ibraceletplus.rswaves.main;

import com.lanratra.ibraceletplus.rswaves.BaseFragment;

// PLACEHOLDER: filled by its owner issue
public class FragmentSport extends BaseFragment {
    public void initSport() {
    }
}
