package ru.pelraro.mrgservice.support.internal.ui;

import android.app.Activity;
import android.app.Fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A support screen's fragment; its host activity hands it the back presses.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Same as getActivity(), so it returns null while the fragment is detached.
     */
    @Nullable
    public Activity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Throws instead of returning null. Use it only from code that runs while the fragment is
     * attached.
     */
    @NonNull
    public Activity requireActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return activity;
    }

    /**
     * True when the fragment used the back press; otherwise the activity goes back.
     */
    public boolean onBackPressed() {
        return false;
    }
}
