/*
 * Chooses which support screen to show and hosts it. onCreate reads the params from its intent and
 * asks the support singleton for its version. Version 1 gets the version-1 fragment; otherwise the
 * version-2 fragment is built and wired to a presenter. The chosen fragment then fills the content
 * view, and back presses go to it first.
 */
package ru.pelraro.mrgservice.support.internal.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSMyComSupport;
import ru.pelraro.mrgservice.support.internal.ui.support.Repository;
import ru.pelraro.mrgservice.support.internal.ui.support.v1.SupportFragmentV1;
import ru.pelraro.mrgservice.support.internal.ui.support.v2.SupportFragmentV2;
import ru.pelraro.mrgservice.support.internal.ui.support.v2.SupportPresenterV2;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

/**
 * Hosts the support screen's fragment and hands it the back presses.
 */
public class SupportActivity extends Activity {
    private static final String EXTRA_PARAMS = "params";

    private BaseFragment fragment;

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull MyComSupportParams params) {
        // The params travel as a Parcelable extra and are read back in onCreate under the same
        // key.
        return new Intent(context, SupportActivity.class).putExtra(EXTRA_PARAMS, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyComSupportParams params = getIntent().getParcelableExtra(EXTRA_PARAMS);
        MRGSMyComSupport support = MRGSMyComSupport.getMyComSupport();
        // A null support object falls through to version 2, as does any version other than 1.
        if (support != null && support.getSupportVersion() == 1) {
            fragment = SupportFragmentV1.newInstance(params);
        } else {
            SupportFragmentV2 supportFragment = SupportFragmentV2.newInstance();
            SupportPresenterV2.newInstance(supportFragment, new Repository(), params, MRGSDevice.instance());
            fragment = supportFragment;
        }
        // Replacing on android.R.id.content makes the fragment fill the window, and a recreated
        // activity repeats this on top of whatever was restored.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        if (!fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
