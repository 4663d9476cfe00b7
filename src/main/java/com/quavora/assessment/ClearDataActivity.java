/*
 * Logs a warning, shows a toast saying the data cannot be cleared, and finishes right after
 * setting its layout.
 */
package com.quavora.assessment;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quavora.assessment.activation.LoggingFunctions;

public class ClearDataActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clear_data);

        LoggingFunctions.logWarning(this, "Clear data attempted",
                "onCreate", "ClearDataActivity", -1);
        Toast.makeText(this, getResources().getString(R.string.message_cannot_clear_data), Toast.LENGTH_LONG).show();
        finish();
    }
}
