package com.obterix.imesenger;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obterix.imesenger.constant.Constant;
import com.obterix.imesenger.store.share.ShareController;
import com.obterix.imesenger.until.UntilTextInput;

/**
 * Password screen. With key_login false the typed password is registered; with key_login true it
 * must match the stored one. Both end with RESULT_OK, and back ends with RESULT_CANCELED.
 */
public class ActivityLockApp extends Activity implements View.OnClickListener {
    private EditText edtPassword;
    private TextView tvError;
    /**
     * Set from KEY_LOGIN. False registers the typed text, and true checks it against the stored
     * password.
     */
    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_app);
        isLogin = getIntent().getBooleanExtra(Constant.KEY_LOGIN, false);

        TextView tvTitle = findViewById(R.id.tv_lock_title);
        if (isLogin) tvTitle.setText("Enter password");
        else tvTitle.setText("Register password");

        edtPassword = findViewById(R.id.edt_lock_password);
        tvError = findViewById(R.id.tv_lock_error);
        findViewById(R.id.btn_lock_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An empty field only gets the error on the EditText.
        if (UntilTextInput.checkTextEntry(edtPassword, "Enter password")) return;
        String password = edtPassword.getText().toString();
        ShareController shareController = ShareController.init(this);
        if (!isLogin) {
            // Registering overwrites any stored password, without asking for the old one.
            shareController.putPassword(password);
        } else if (!password.equals(shareController.getPassword())) {
            tvError.setVisibility(View.VISIBLE);
            return;
        }
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // MainActivity treats any result other than RESULT_OK from the login request as a reason
        // to close.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
