/*
 * Records the host context and activity when the fragment attaches, and routes onCreateView to the
 * abstract createView, so a subclass supplies only its view. Both fields stay null until onAttach
 * runs.
 */
package telvoto.revival;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's plain fragments: keeps the host context and activity, and builds the view
 * through createView.
 */
public abstract class BaseFragment extends Fragment {

    public Context context;
    public Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // getActivity() is read after super.onAttach, so the fragment is already attached to its
        // host.
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Starts the activity from this fragment, with no flags or result handling added.
     */
    public void launchActivity(Intent intent) {
        startActivity(intent);
    }
}
