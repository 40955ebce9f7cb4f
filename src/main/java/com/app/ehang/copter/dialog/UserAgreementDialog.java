/*
 * Its constructor inflates the dialog's layout and makes the OK button report clicks to this
 * dialog. setUserAgreement can then fill in the text, and a click runs BaseDialog's handler before
 * closing the dialog.
 */
package com.app.ehang.copter.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.dialog.base.BaseDialog;

/**
 * Shows a notice or agreement text with one button that closes it.
 */
public class UserAgreementDialog extends BaseDialog {
    private TextView tvUserAgreement;

    public UserAgreementDialog(Context context) {
        super(context, R.style.myDialog);
        setContentView(R.layout.dialog_user_agreement);
        tvUserAgreement = (TextView) findViewById(R.id.tvUserAgreement);
        // BaseDialog implements View.OnClickListener, so the dialog itself is the button's
        // listener.
        findViewById(R.id.btnUserAgreementOk).setOnClickListener(this);
    }

    public void setUserAgreement(String text) {
        tvUserAgreement.setText(text);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any click that reaches this method closes the dialog, because the OK button is the only
        // view given this listener.
        dismiss();
    }
}
