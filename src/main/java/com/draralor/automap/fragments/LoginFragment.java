/*
 * Login screen. It fills in the server and login from the saved profile and normalises and checks
 * the input. It then calls User.login with a listener that sends metrics on success and closes the
 * progress dialog on failure. The sign-in button and the Enter key in the password field both go
 * through login(). A layout listener scrolls the form to the bottom when the soft keyboard
 * appears, and a button switches the password between hidden and visible.
 */
package com.draralor.automap.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.draralor.automap.LoginListener;
import com.draralor.automap.Metrics;
import com.draralor.automap.R;
import com.draralor.automap.User;
import com.draralor.automap.activities.HelpActivity;
import com.draralor.automap.models.LoginData;
import com.draralor.automap.profile.ProfileInfo;
import com.draralor.automap.profile.ProfilePrefs;
import com.draralor.automap.utils.Utils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_login)
public class LoginFragment extends BaseFragment {
    private static final String LOG_TAG = LoginFragment.class.getSimpleName();
    /**
     * Set after the keyboard-open scroll has run, so the scroll happens once each time the
     * keyboard appears. Only the layout listener reads and writes it.
     */
    private boolean mIsKeyboardOpened = false;

    @ViewById
    EditText apiUrl;
    @ViewById
    EditText login;
    @ViewById
    EditText password;
    @ViewById
    ImageButton btnShowPassword;

    @ViewById
    Button btnSignIn;
    @ViewById
    ScrollView scrollView;
    @ViewById
    TextView helpLink;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment_();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @AfterViews
    public void main() {
        setSavedFieldsValue();
        // Password fields can be drawn in a different typeface, so the login field's typeface is
        // copied to keep the fields alike.
        password.setTypeface(login.getTypeface());
        helpLink.setTypeface(login.getTypeface());
        apiUrl.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
                Metrics.Methods.sendMetric("OnClick Log in");
            }
        });



        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Answers.getInstance().logCustom(new CustomEvent("opening help"));
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                getActivity().startActivity(intent);

            }
        });

        password.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down Enter event submits and is consumed. The matching key-up event
                // returns false and passes through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    login();
                    return true;
                }
                return false;
            }
        });

        setListenerToRootView();

    }

    public void setListenerToRootView(){
        final View activityRootView = scrollView;
        // When the soft keyboard opens, the root height exceeds the scroll view's height. The view
        // is then scrolled to the bottom once per opening. mIsKeyboardOpened resets when the
        // keyboard closes.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout(){
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 100) { // a large height difference is taken as the soft keyboard being shown
                    if(mIsKeyboardOpened==false){
                        // fullScroll(FOCUS_DOWN) can move focus to the bottom-most focusable view.
                        // Turning touch-mode focus off around it keeps focus in the field being
                        // edited.
                        setFieldsFocusable(false);
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        setFieldsFocusable(true);
                        mIsKeyboardOpened=true;
                    }
                }else if(mIsKeyboardOpened==true){
                    mIsKeyboardOpened=false;
                }
            }
        });
    }


    private void setFieldsFocusable(boolean b){
        apiUrl.setFocusableInTouchMode(b);
        password.setFocusableInTouchMode(b);
        login.setFocusableInTouchMode(b);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is closed on both resume and pause, so none stays up while the fragment is
        // not active.
        dismissProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    // Fills the fields from the saved profile; demo profile data is cleared from the prefs
    private void setSavedFieldsValue() {
        ProfileInfo profileInfo = ProfilePrefs.getCurrentProfile();
        // Fields are filled only when both a server and a login are saved. The password is always
        // left empty. A demo profile is also cleared from the prefs.
        if (!profileInfo.getServer().isEmpty() && !profileInfo.getLogin().isEmpty()) {
            if (isDemo()) {
                clearData();
            }
            apiUrl.setText(profileInfo.getServer());
            login.setText(profileInfo.getLogin());
            password.setText("");
        }
    }

    private void clearData() {
        ProfilePrefs.clear();
    }

    private boolean isDemo() {
        String demo_url = getResources().getString(R.string.demo_url);
        String demo_login = getResources().getString(R.string.demo_login);
        ProfileInfo profileInfo = ProfilePrefs.getCurrentProfile();
            // It counts as demo only when both the server and the login equal their demo resource
            // strings.
            return profileInfo.getServer().equals(demo_url) && profileInfo.getLogin().equals(demo_login);
    }

    private void login() {
        Utils.hideSoftKeyboard(getActivity());

        // The normalised server and the login with spaces removed are written back into the
        // fields, so the user sees exactly what is sent.
        String server = User.prepareServerUrl(apiUrl.getText().toString());
        apiUrl.setText(server);
        String loginStr = login.getText().toString().replace(" ", "");
        login.setText(loginStr);
        // The progress dialog is shown only when validation passes. The listener closes it on
        // failure.
        if (User.checkFieldsValid(server, loginStr, password.getText().toString(), getActivity())) {
            showProgressDialog();
            LoginData loginData = new LoginData(loginStr, password.getText().toString());
            User.getInstance().login(server, loginData, getActivity(), new LoginListenerWithAnswers(this, server, loginStr));
        }
    }

    @Click(R.id.btnShowPassword)
    protected void btnShowPassword() {
        // Switches between plain text and the password variation. Going back to hidden restores
        // the login typeface and the icon. The selection is then moved to the end of the text.
        if (password.getInputType() == InputType.TYPE_CLASS_TEXT) {
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            password.setTypeface(login.getTypeface());
            btnShowPassword.setImageResource(R.drawable.password_make_invisible);
        } else {
            password.setInputType(InputType.TYPE_CLASS_TEXT);
            btnShowPassword.setImageResource(R.drawable.password_make_visible);
        }
        password.setSelection(password.getText().length());
    }

    /**
     * Holds the fragment so it can read the demo resource strings and close the dialog on failure.
     * server and login are the normalised values that were sent.
     */
    public static class LoginListenerWithAnswers implements LoginListener {

        private BaseFragment fragment;
        private String server;
        private String login;

        public LoginListenerWithAnswers(BaseFragment fragment, String server, String login) {
            this.fragment = fragment;
            this.server = server;
            this.login = login;
        }

        @Override
        public void onSuccess() {
            String demo_url = fragment.getResources().getString(R.string.demo_url);
            String demo_login = fragment.getResources().getString(R.string.demo_login);
            // For example, if server equals demo_url and login equals demo_login, "Demo log in" is
            // sent; any other pair sends "Log in". This method does not close the progress dialog.
            if (!(server.equals(demo_url) && login.equals(demo_login)))
                Metrics.Methods.sendMetric("Log in");
            else Metrics.Methods.sendMetric("Demo log in");
        }

        @Override
        public void onFailure() {
            fragment.dismissProgressDialog();
        }
    }
}
