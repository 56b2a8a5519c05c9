package com.draralor.automap.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;

public class BaseActivity extends AppCompatActivity {
    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored by the system into a new process: nothing is logged in or loaded, so the start
        // runs again from StartActivity (which clears the flag before getting here).
        if (AutomapApplication.RECREATED_WITH_PROCESS) {
            StartActivity_.intent(this)
                    .flags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .start();
            finish();
        }
    }

    /**
     * Makes the layout's R.id.toolbar the action bar.
     */
    public void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
