/*
 * The sign-in screen of the settings. initView sets the title and layout, and initViewListener
 * wires the sign-in button; its findViewById only finds the button once that layout is set. Each
 * tap starts NeroOAuth's verification. The screen closes on completion or cancel and stays open on
 * error.
 */
package com.obtazo.oauth.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.obtazo.common.activity.ToolbarActivity;
import com.obtazo.oauth.NeroOAuth;
import com.obtazo.oauth.OAuthListener;
import com.obtazo.transfer.R;

import java.util.HashMap;

/**
 * The sign-in screen of the settings: its button opens the account server's sign-in page
 * (NeroOAuth.doOauthVerify); the screen closes once the sign-in completes or is cancelled.
 */
public class LoginActivity extends ToolbarActivity {

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        setToolbarTitle(getString(R.string.app_sign_in));
        setContentLayout(R.layout.oauth_activity_login);
    }

    @Override
    protected void initViewListener() {
        super.initViewListener();
        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new listener is passed on each tap, so tapping again after a failure simply
                // starts another attempt.
                NeroOAuth.getInstance().doOauthVerify(LoginActivity.this, new OAuthListener() {
                    @Override
                    public void onComplete(int type, HashMap<String, String> result) {
                        finish();
                    }

                    @Override
                    public void onError(int type, Throwable throwable) {
                        // The screen stays open after the toast, so the user can retry.
                        Toast.makeText(LoginActivity.this, R.string.app_sign_in_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel(int type) {
                        finish();
                    }

                    @Override
                    public void onStart() {
                    }
                });
            }
        });
    }
}
