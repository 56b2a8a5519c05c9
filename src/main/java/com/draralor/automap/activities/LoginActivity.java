package com.draralor.automap.activities;

import android.os.Bundle;

import com.draralor.automap.R;
import com.draralor.automap.fragments.LoginFragment;

import org.androidannotations.annotations.EActivity;

/**
 * Hosts the login form.
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    private static final String LOG_TAG = LoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.loginContainer, LoginFragment.newInstance())
                    .commit();
        }
    }
}
