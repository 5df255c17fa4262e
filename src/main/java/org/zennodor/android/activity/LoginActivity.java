/*
 * Login screen. It remembers the last username in private preferences and enables Submit only when
 * both fields have text. On submit it checks the password length, then asks for an OAuth token.
 * With a token it loads the user info. A driver with more than one car then chooses a car in a
 * dialog before MainActivity opens; otherwise MainActivity opens at once. Any failed step stops
 * the progress indicator and clears the password field so the user can try again.
 */
package org.zennodor.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.prilevel.androidtools.helper.KeyboardHelper;
import com.prilevel.androidtools.network.HttpHelper;
import com.prilevel.androidtools.oauth2.OAuthResponse;
import com.google.gson.JsonObject;

import org.zennodor.Configs;
import org.zennodor.R;
import org.zennodor.android.controller.DialogFragmentController;
import org.zennodor.android.controller.OAuthController;
import org.zennodor.android.helper.DrawerIndicatorHelper;
import org.zennodor.android.helper.ToastHelper;
import org.zennodor.android.holder.CarHolder;
import org.zennodor.android.holder.DialogParamsHolder;
import org.zennodor.constants.EnumConstants.DIALOG_MODE;
import org.zennodor.http.answer.socketproxy.SelectCarAnswer;
import org.zennodor.http.request.SelectCarRequest;
import org.zennodor.http.request.UserinfoRequest;

public class LoginActivity extends ControllerActivity {

    private SharedPreferences loginPreferences;

    private EditText editUsername;
    private EditText editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        setUpActionBar();

        // The drawer indicator on the home button is hidden, since there is no menu before login.
        new DrawerIndicatorHelper(this, menuFrame,
                findViewById(android.R.id.home)).hide();

        loginPreferences = getSharedPreferences(
                "loginPrefs",
                MODE_PRIVATE
        );
        String savedUsername = loginPreferences
                .getString("username", "");

        editUsername = findViewById(R.id.editUsername);
        editPassword = findViewById(R.id.editPassword);

        View buttonSubmit = findViewById(R.id.btnSubmit);
        // Starts disabled. The text watcher enables it once both fields are non-empty.
        buttonSubmit.setEnabled(false);
        buttonSubmit.setOnClickListener((view) -> doLogin());

        findViewById(R.id.btnSubmit1).setOnClickListener((view) -> doGetPassword());

        TextWatcher textWatcher = new LoginTextWatcher(buttonSubmit, editUsername, editPassword);

        editUsername.addTextChangedListener(textWatcher);
        editPassword.addTextChangedListener(textWatcher);
        // Pressing Done tries to log in. The listener returns false when validation fails, so the
        // keyboard's default handling still runs.
        editPassword.setOnEditorActionListener((v, id, e) ->
                (id == EditorInfo.IME_ACTION_DONE) && doLogin());

        // Setting the saved text fires the watcher, but the button stays disabled because the
        // password field is empty. The cursor is moved to the end, and focus jumps to the password
        // when a username was remembered.
        editUsername.setText(savedUsername);
        editUsername.setSelection(editUsername.getText().length());
        if (!savedUsername.isEmpty()) {
            editPassword.requestFocus();
        }

        findViewById(R.id.textPolicy).setOnClickListener(v -> {
            DialogFragmentController.make(
                    new DialogParamsHolder()
                            .setMode(DIALOG_MODE.POLICY),
                    getSupportFragmentManager()).show();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When permissions had to be requested, the overlay check waits for
        // onRequestPermissionsResult. Otherwise it runs now.
        if (checkPermissions()) {
            testPermissions();
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On Android versions before Q, the first back press shows a toast and a second press
        // within exit_period finishes the screen. For example, with exit_period at 2000 ms,
        // presses at 10000 and 11500 ms finish it (1500 < 2000), while a second press at 12500 ms
        // only shows the toast again. On Q and later, one press finishes. Any other key or action
        // returns false.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (((event.getDownTime() - lastPressedTime) >=
                    getResources().getInteger(R.integer.exit_period)) &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ToastHelper.makeText(this,
                        getString(R.string.msg_exit), Toast.LENGTH_SHORT).show();
                lastPressedTime = event.getEventTime();
            } else {
                finish();
            }

            return true;
        }

        return false;
    }

    private boolean doLogin() {
        // Debug builds accept a 1-character password and other builds need at least 4. For
        // example, "abc" is refused outside debug builds.
        int minPasswordLength = Configs.isDebugger() ? 1 : 4;
        KeyboardHelper.hideKeyboard(this);

        String username = editUsername.getText().toString();
        String password = editPassword.getText().toString();

        boolean result = (!username.isEmpty() && password.length() >= minPasswordLength);

        if (result) {
            // The username is saved before the token request, so it is remembered even if the
            // login then fails.
            loginPreferences.edit().putString("username", username).apply();
            startProgress();

            OAuthController.getInstance().requestAccessToken(this, username, password,
                    new OAuthAnswer(this));
        } else {
            ToastHelper.makeText(this,
                    R.string.msg_enter_password, Toast.LENGTH_SHORT).show();
        }

        // This result is also the return value of the Done editor-action listener.
        return result;
    }

    /**
     * The typed username is passed as the dialog tag, so the password-recovery dialog can use it.
     */
    private void doGetPassword() {
        DialogFragmentController.make(
                new DialogParamsHolder()
                        .setMode(DIALOG_MODE.GET_PASSWORD)
                        .setTitle(getString(R.string.text_get_new_password))
                        .setTag(editUsername.getText().toString()),
                getSupportFragmentManager()).show();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // The login screen is finished, so back from MainActivity does not return here.
        finish();
    }

    private void showCarListDialog() {
        DialogFragmentController.make(
                new DialogParamsHolder()
                        .setMode(DIALOG_MODE.CAR_SELECTION)
                        .setTitle(getString(R.string.title_select_car))
                        .setOnClickListener((di, which) -> {
                            functions.clearSession(this);
                            finish();
                            di.dismiss();
                        })
                        .setItemOnClickListener((di, which) -> {
                            // which is the tapped list position, used as an index into the
                            // driver's car list.
                            CarHolder car = getDriver().getDriverInfo().getCars().get(which);

                            if (car != null) {
                                // A blocked car only shows a toast and leaves the dialog open for
                                // another choice. An active car sends the selection request and
                                // closes the dialog at once, without waiting for the answer.
                                if (car.isActive()) {
                                    startProgress();
                                    HttpHelper.getInstance().call(this,
                                            new SelectCarRequest(this, car.getId()),
                                            new SelectCarAnswer(this,
                                                    (result) -> openMainActivity(),
                                                    (error) -> {
                                                        // On a selection error the user returns to the login
                                                        // form with the password cleared. The third callback
                                                        // clears the session.
                                                        stopProgress();
                                                        clearPassword();
                                                    },
                                                    () -> functions.clearSession(this)));
                                    di.dismiss();
                                } else {
                                    ToastHelper.makeText(this,
                                            R.string.error_cannot_select_bocked_car,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }),
                getSupportFragmentManager())
                .show();
    }

    private void clearPassword() {
        editPassword.getText().clear();
        editPassword.requestFocus();
    }

    private class UserinfoAnswer extends org.zennodor.http.answer.UserinfoAnswer {

        public UserinfoAnswer(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(JsonObject response) {
            // super.onSuccess runs first, and the car count is read from the driver info after it.
            super.onSuccess(response);
            LoginActivity.this.stopProgress();

            if (getDriver().getDriverInfo().getCars().size() > 1) {
                showCarListDialog();
            } else {
                openMainActivity();
            }
        }

        @Override
        public void onError(Throwable error) {
            LoginActivity.this.stopProgress();
            // Progress is stopped before the base class handles the error.
            super.onError(error);

            clearPassword();
        }

    }

    /**
     * Enables the button only on non-empty fields. The minimum password length is checked later in
     * doLogin, not here.
     */
    private static class LoginTextWatcher implements TextWatcher {

        private EditText editUsername;
        private EditText editPassword;
        private View button;

        public LoginTextWatcher(View button,
                                EditText editUsername,
                                EditText editPassword) {
            this.button = button;
            this.editUsername = editUsername;
            this.editPassword = editPassword;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            button.setEnabled(!TextUtils.isEmpty(editUsername.getText()) &&
                    !TextUtils.isEmpty(editPassword.getText()));
        }
    }

    private class OAuthAnswer extends org.zennodor.http.oauth.OAuthAnswer {

        public OAuthAnswer(Context context) {
            super(context);
        }

        @Override
        public void onSuccess(OAuthResponse response) {
            super.onSuccess(response);
            LoginActivity.this.stopProgress();

            // A token response alone is not enough. The user info is requested only if the driver
            // now counts as logged in; otherwise the password is cleared.
            if (LoginActivity.this.getDriver().isLoggedIn(getContext())) {
                HttpHelper.getInstance().call(getContext(),
                        new UserinfoRequest(getContext()), new UserinfoAnswer(getContext()));
            } else {
                clearPassword();
            }
        }

        @Override
        public void onError(Throwable error) {
            LoginActivity.this.stopProgress();
            super.onError(error);

            clearPassword();
        }

    }

}
