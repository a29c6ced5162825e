/*
 * Keeps a list position across recreation. The position is saved in onSaveInstanceState and read
 * back in onCreate, where resetRVLastPosition is set true only when restoring from saved state.
 */
package com.bravano.vvportal.fragment;

import android.app.Fragment;
import android.os.Bundle;

public class PTRBaseFragment extends Fragment {
    protected int rvLastPosition;
    protected boolean resetRVLastPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            rvLastPosition = savedInstanceState.getInt("bundle_key_rv_last_position");
            resetRVLastPosition = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("bundle_key_rv_last_position", rvLastPosition);
    }
}
