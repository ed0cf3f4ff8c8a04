/*
 * Shows a pushed promotion as a dialog titled and filled from the launching intent's myalert and
 * msg extras, and closes the activity when its one button is pressed.
 */
package com.mitetro.partner.kingstone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class PromoMessageActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra("myalert"))
                .setMessage(getIntent().getStringExtra("msg"))
                .setCancelable(false)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
