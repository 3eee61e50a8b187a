// Stand-in for the Facebook SDK's login screen: asks whether the game may log in with the account
// signed in on the device (FacebookAccount), and answers with a token of it, or cancelled.
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FacebookAccount account = FacebookAccount.signedIn;
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(d -> finish());
        if (account == null) {
            dialog.setMessage("No Facebook account on this device.");
        } else {
            dialog.setMessage("Continue as " + account.name + "?").setPositiveButton("Continue",
                    (d, which) -> setResult(RESULT_OK, new Intent().putExtra("access_token", account.grant())));
        }
        dialog.show();
    }
}
