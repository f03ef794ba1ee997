package com.torrorio.httpcanary.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Common base of the app's fragments: keeps the host activity, its context and the fragment's
 * root view while they exist.
 */
public abstract class BaseFragment extends Fragment {

    protected Context context;
    protected FragmentActivity activity;
    /**
     * Null before onViewCreated and after onDestroyView.
     */
    protected View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    protected final void enableOptionsMenu() {
        setHasOptionsMenu(true);
    }

    /**
     * Dropped when the fragment is no longer attached to an activity.
     */
    protected final void runOnUiThread(Runnable action) {
        FragmentActivity host = getActivity();
        if (host != null) {
            host.runOnUiThread(action);
        }
    }
}
