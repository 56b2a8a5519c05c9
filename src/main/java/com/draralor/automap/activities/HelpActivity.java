package com.draralor.automap.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;
import com.draralor.automap.fragments.HelpFragment;

/**
 * Hosts the help screen (call, site, demo login). Started with a plain intent, so it takes no
 * AndroidAnnotations injection.
 */
public class HelpActivity extends BaseActivity {
    private static final String LOG_TAG = HelpActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AutomapApplication.RECREATED_WITH_PROCESS) {
            return;
        }
        setContentView(R.layout.activity_help);
        setToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.help_title);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.helpContainer, HelpFragment.Companion.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
