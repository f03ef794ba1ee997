package com.torrorio.httpcanary.ui.foreplay;

import com.torrorio.httpcanary.base.BaseFragment;

/**
 * One step of the first-run setup in ForeplayActivity. A step ends with finishStep, which hands on
 * to the next one.
 */
public abstract class BaseForeplayFragment extends BaseFragment {

    /**
     * Does nothing once the fragment has left its ForeplayActivity.
     */
    protected void finishStep() {
        if (getActivity() instanceof ForeplayActivity) {
            ((ForeplayActivity) getActivity()).showNextItem();
        }
    }
}
