package com.solvonix.sabconnect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/*
    Opens the user's mail app with a feedback (or, for "type" = "support", a support request)
    message that names the app version, then closes.
 */
public class SendFeedback extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String type = getIntent().getStringExtra("type");
        String version = "?";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        String subject = ("support".equals(type) ? "Support request" : "Feedback") + " - " + getString(R.string.app_name) + " v" + version;

        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(email, subject));
        finish();
    }
}
