/*
 * Signs a user in either with a username and password or with a Google account, and sends the
 * result to the server with the device's push id, name and language. A Google sign-in, whether
 * started from the button via the result of the RC_SIGN_IN intent or found already signed in
 * during onCreate, passes through updateUi. updateUi keeps the profile fields, signs out of Google
 * and posts the email with the server auth code. Server replies arrive in two callbacks. On "ok"
 * they store the user and close with RESULT_OK. A social "not_exists" reply opens registration
 * with the Google details filled in; any other reply shows an error toast.
 */
package com.belvibex.coisas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    // Request code use to invoke sign in user interactions.
    static final int RC_SIGN_IN = 0;
    EditText usernameTxt,passwordTxt;
    // For Google+ Sign In integration
    SignInButton gSignIn;
    // Client used to sign in with Google.
    GoogleSignInClient mGoogleSignInClient;
    boolean mIntentInProgress;
    boolean mSignInClicked = false;
    ConnectionResult mConnectionResult;
    /**
     * Set by updateUi and read only when the server says the Google user does not exist, to
     * prefill registration.
     */
    String googleEmail, googleName, googleSurname, googleUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        usernameTxt = (EditText) findViewById(R.id.username);
        passwordTxt = (EditText) findViewById(R.id.password);

        // Must follow setContentView, because it looks up the button in the inflated layout.
        googleButtonResize();

        findViewById(R.id.google_auth_button).setOnClickListener(this);

        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so an input of only spaces fails the empty checks in
                // login.
                String username = usernameTxt.getText().toString().trim();
                String password = passwordTxt.getText().toString().trim();
                login(username, password);
            }
        });

        findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i_register = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(i_register);
            }
        });

        findViewById(R.id.button_recover_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i_recover = new Intent(getApplicationContext(), RecoverpwdActivity.class);
                startActivity(i_recover);
            }
        });

        // The server auth code requested here travels to the server as server_auth_code in
        // socialLogin, along with the email and profile needed to prefill registration.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        //user already logged
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        // A Google account that is still signed in starts the server login at once, without any
        // tap.
        if (account != null) {
            updateUi(account);
        }

    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, whether or not the login succeeded, and drops the app's Google
        // grant.
        revokeGoogleAcess();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when the sign-in failed or was cancelled; in that case
            // the error is only logged and the screen stays open.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            updateUi(account);
            // Signed in successfully, show authenticated UI.
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Utils.LogError("login", e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up button included, ends the screen as cancelled.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes with RESULT_OK whenever the user is already authenticated on resume, including on
        // return from RegisterActivity.
        if (user.isAuthenticated()) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    private CallbackSocialLogin socialLoginCallBack = new CallbackSocialLogin() {

        @Override
        public void onTaskCompleted(String result, int errorMessage, String socialLoginType) {

            // An empty reply is ignored, with no toast.
            if (!Utils.isEmpty(result)) {
                Utils.LogDebug("json " + socialLoginType + " result", result);
                try {
                    JSONObject obj = new JSONObject(result);

                    // "ok" and "not_exists" are the only statuses handled; any other status, or
                    // none, falls to the failure toast.
                    if (obj.has("status") && obj.getString("status").equals("ok")) {
                        // login success
                        user = new User(obj);
                        loginUser(user);

                        gaTracker.sendEvent(socialLoginType + " login", "success");

                        // If the stored user does not count as authenticated, the screen stays
                        // open with no message.
                        if (user.isAuthenticated()) {
                            Utils.LogDebug("USER LOGGED " + socialLoginType, "true");
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    } else if (obj.has("status") && obj.getString("status").equals("not_exists")) {
                        // user not exist, go to register

                        gaTracker.sendEvent(socialLoginType + " register", "registration by social login");

                        Intent i_register = new Intent(getApplicationContext(), RegisterActivity.class);
                        // Only a Google login has profile details to pass on; any other type opens
                        // an empty registration form.
                        if ("google".equals(socialLoginType)) {
                            i_register.putExtra("email", googleEmail);
                            i_register.putExtra("name", googleName);
                            i_register.putExtra("surname", googleSurname);
                            i_register.putExtra("username", googleUsername);
                        }

                        startActivity(i_register);
                        // Login closes, so returning from registration does not come back here.
                        finish();
                    } else {
                        // login fail !
                        String loginFail = getString(R.string.error_login);
                        Utils.showToastTop(loginFail, LoginActivity.this, Toast.LENGTH_LONG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private com.belvibex.coisas.Callback loginCallback = new com.belvibex.coisas.Callback() {

        @Override
        public void onTaskCompleted(String result, int errorMessage) {

            if (!Utils.isEmpty(result)) {
                Utils.LogDebug("json result", result);
                try {
                    JSONObject obj = new JSONObject(result);
                    // A missing status reads as an empty string and goes to the failure branch.
                    if (obj.optString("status", "").equals("ok")) {
                        // login success
                        user = new User(obj);

                        loginUser(user);

                        gaTracker.sendEvent("coisas login", "success");

                        if (user.isAuthenticated()) {
                            Utils.LogDebug("USER LOGGED", "true");
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }
                    } else {

                        gaTracker.sendEvent("coisas login", "failed");

                        // login fail !
                        JSONObject object = obj.optJSONObject("reason");
                        // The server may send a message for each language under "reason"; the
                        // entry for Utils.getLang() is shown, for example the "pt" text when that
                        // is the language. With no reason object, the local error string is used
                        // instead.
                        String loginFail = object != null ? object.optString(Utils.getLang()) : getString(R.string.error_login);
                        Utils.showToastTop(loginFail, LoginActivity.this, Toast.LENGTH_LONG);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void login(String username, String password) {
        // Username is checked before password, so only one message is shown at a time.
        if (Utils.isEmpty(username)) {
            Utils.showToastTop(getString(R.string.login_username_fail), this, Toast.LENGTH_LONG);
        } else if (Utils.isEmpty(password)) {
            Utils.showToastTop(getString(R.string.login_password_fail), this, Toast.LENGTH_LONG);
        } else {

            // The stored push registration id goes as device_id, or an empty string if none has
            // been saved.
            String device_id = getSharedPreferences("GCM_PREFERENCE", Context.MODE_PRIVATE).getString("GCM_REGISTERED", "");
            String device_name = Utils.getDeviceName();
            String device_lang = Locale.getDefault().getLanguage();

            // Written as name, value pairs for PostData.
            String[] params = {"action", "login", "username", username, "password", password, "device_id", device_id, "device_name", device_name, "device_lang", device_lang};
            new PostData(this, loginCallback).execute(params);
        }
    }

    private void socialLogin(final String email, final String loginType, String serverAuthCode) {
        String device_id = getSharedPreferences("GCM_PREFERENCE", Context.MODE_PRIVATE).getString("GCM_REGISTERED", "");
        String device_name = Utils.getDeviceName();
        String device_lang = Locale.getDefault().getLanguage();

        String[] params = {"action", "social_login", "email", email, "device_id", device_id, "device_name", device_name, "device_lang", device_lang, "server_auth_code", serverAuthCode};
        // The login type is handed to PostData; socialLoginCallBack takes a type that labels its
        // logs and events and decides whether Google details prefill registration.
        new PostData(this, socialLoginCallBack, loginType).execute(params);
    }

    protected void revokeGoogleAcess() {
        mGoogleSignInClient.revokeAccess();
    }

    protected void logoutGoogle() {
        mGoogleSignInClient.signOut();
    }

    private void updateUi(GoogleSignInAccount account) {
        // The display name becomes name, the family name surname and the given name username for
        // registration.
        googleEmail = account.getEmail();
        googleName = account.getDisplayName();
        googleSurname = account.getFamilyName();
        googleUsername = account.getGivenName();

        // The local Google session ends right after its details are read; the server login then
        // depends only on the email and the auth code.
        logoutGoogle();

        socialLogin(googleEmail,
                "google",
                account.getServerAuthCode()
        );
    }

    private String removeDomainOfEmail(String email) {
        String[] email_aux = email.split("@");
        return email_aux[0];
    }

    private void googleButtonResize() {
        gSignIn = (SignInButton) findViewById(R.id.google_auth_button);
        //Setting the size of the google button
        gSignIn.setSize(SignInButton.SIZE_WIDE);
    }

    @Override
    public void onClick(View view) {
        // Only the Google button uses this activity as its click listener; the other buttons have
        // their own listeners.
        switch (view.getId()) {
            case R.id.google_auth_button:
                signIn();
                break;
        }
    }

    private void signIn() {
        gaTracker.sendEvent("Pressed Google+ login", "Social login");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // RC_SIGN_IN lets onActivityResult tell this result apart from any other.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
}
