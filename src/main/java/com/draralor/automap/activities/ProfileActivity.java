package com.draralor.automap.activities;

import android.app.ProgressDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.draralor.automap.LoginListener;
import com.draralor.automap.R;
import com.draralor.automap.User;
import com.draralor.automap.adapters.ProfileListAdapter;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.profile.ProfileSpinnerListener;
import com.draralor.automap.utils.Utils;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Adds a user by logging in to a server, which makes the new profile the current one. Lists the
 * other saved profiles, each with a delete button.
 */
@EActivity(R.layout.activity_profile)
public class ProfileActivity extends BaseActivity {
    private static final String LOG_TAG = ProfileActivity.class.getSimpleName();

    @ViewById
    EditText apiUrl;
    @ViewById
    EditText login;
    @ViewById
    EditText password;
    @ViewById
    ListView profilesList;

    private ProfileListAdapter mProfileListAdapter;
    private ProgressDialog mProgress;

    @AfterViews
    void main() {
        setToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.profile_add_user);

        // The current profile is removed through the drawer, which also ends its session.
        List<ProfileInfo> profiles = ProfilePrefs.getProfiles();
        profiles.remove(ProfilePrefs.getCurrentProfile());
        mProfileListAdapter = new ProfileListAdapter(this, profiles);
        mProfileListAdapter.setOnDeleteListener(new ProfileSpinnerListener() {
            @Override
            public void onDelete(ProfileInfo info) {
                ProfilePrefs.removeProfile(info);
                mProfileListAdapter.remove(info);
            }
        });
        profilesList.setAdapter(mProfileListAdapter);
    }

    @Click
    void btnAddProfile() {
        Utils.hideSoftKeyboard(this);

        String server = User.prepareServerUrl(apiUrl.getText().toString());
        apiUrl.setText(server);
        String loginStr = login.getText().toString().replace(" ", "");
        login.setText(loginStr);
        String passwordStr = password.getText().toString();
        if (User.checkFieldsValid(server, loginStr, passwordStr, this)) {
            mProgress = ProgressDialog.show(this, "", getString(R.string.loading), true);
            // On success User.login opens the map of the new profile.
            User.getInstance().login(server, new LoginData(loginStr, passwordStr), this, new LoginListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                    mProgress.dismiss();
                }
            });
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

    @Override
    protected void onDestroy() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
        super.onDestroy();
    }
}
