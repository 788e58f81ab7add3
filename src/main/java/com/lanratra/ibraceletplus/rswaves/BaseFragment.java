/*
 * Lets tabs colour the host activity's status bar, and does nothing while the fragment is
 * detached.
 */
package com.lanratra.ibraceletplus.rswaves;

import androidx.fragment.app.Fragment;

/**
 * Base of the main screen's tabs.
 */
public class BaseFragment extends Fragment {

    public void setStatusMain() {
        if (getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.blue));
        }
    }
}
