/*
 * Shows one switch bound to the "soundOpen" flag in the private SysConfig preferences, and a back
 * button that closes with RESULT_OK. The flag is read once in onCreate and written on every change
 * of the switch.
 */
package com.jalnevio.se;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import app.util2.CallRecordFinder;

/**
 * Call recording setup: the switch stores "soundOpen" in SysConfig; switching it on also opens
 * the phone's call settings, where recording is turned on.
 */
public class SoundConfigActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_config);
        Switch soundSwitch = (Switch) findViewById(R.id.swSound);
        // The state is set before the listener is attached, so showing the stored value neither
        // rewrites it nor opens the settings.
        soundSwitch.setChecked(getSharedPreferences("SysConfig", MODE_PRIVATE).getBoolean("soundOpen", false));
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // apply() writes to disk in the background, but the new value can be read back
                // from the same preferences at once.
                getSharedPreferences("SysConfig", MODE_PRIVATE).edit().putBoolean("soundOpen", checked).apply();
                if (checked) {
                    // Turning the switch off only stores false and opens nothing.
                    CallRecordFinder.openCallRecordSettings(SoundConfigActivity.this);
                }
            }
        });
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is returned whether or not the switch changed.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
