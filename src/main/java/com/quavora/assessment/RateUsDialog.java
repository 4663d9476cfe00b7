/*
 * Shows a three-button prompt asking the user to rate the app. Each click on the owner activity's
 * behalf stores in RateUsStore when to prompt next, as seconds since the epoch or -1, and closes
 * the dialog.
 */
package com.quavora.assessment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.quavora.assessment.activation.RateUsStore;

import java.util.Date;

public class RateUsDialog extends Dialog implements View.OnClickListener {

    public RateUsDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void onClick(View v) {
        Activity activity = getOwnerActivity();
        
        // Without an owner activity the click is ignored and the dialog stays open.
        if (activity != null) {
            // -1 is kept for Rate and Never, and for any other view id.
            long timestamp = -1;
            switch (v.getId()) {
                case R.id.btn_rate:
                    // Opens the store's market URI; if this fails, the error toast is shown and
                    // the timestamp is still stored.
                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(activity, R.string.message_try_again_on_error, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.btn_not_now:
                    // Counts 0 to 2 delay the prompt by 24 hours (86400 s), counts of 3 or more by
                    // 7 days (604800 s).
                    final int promptCount = RateUsStore.getRateUsCount(activity, 0);
                    switch (promptCount) {
                        case 0:
                        case 1:
                        case 2:
                            // 24 Hours later
                            timestamp = (new Date()).getTime() / 1000 + 24 * 60 * 60;
                            break;
                        default:
                            // 7 Days later
                            timestamp = (new Date()).getTime() / 1000 + 7 * 24 * 60 * 60;
                            break;
                    }
                    // The count is written back capped at 3, not incremented here; a stored 5
                    // becomes 3.
                    RateUsStore.setRateUsCount(activity, Math.min(promptCount, 3));
                    break;
                case R.id.btn_never:
                    // Never
                    timestamp = -1;
                    break;
            }
            RateUsStore.setRateUsTimestamp(activity, timestamp);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the title to be removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_rate_us);
        
        // Setup Dialog UI
        findViewById(R.id.btn_never).setOnClickListener(this);
        findViewById(R.id.btn_rate).setOnClickListener(this);
        findViewById(R.id.btn_not_now).setOnClickListener(this);
    }
}
