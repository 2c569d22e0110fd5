/*
 * Lets the user choose which kinds of numbers an import keeps, using three switches stored as
 * "ImportMobile", "ImportTele" and "ImportDigital" in the "SysConfig" preferences. Each switch
 * listener saves its own value and then adjusts the other switches. The digital switch is
 * exclusive with the other two, and whenever a user toggle would leave all three off, one is
 * switched back on. Listeners are bound before loadSettings, so any switch whose saved value
 * differs from its layout state fires its listener as it loads, which rewrites the preference and
 * may flip the others.
 */
package com.jalnevio.se;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util2.PhoneUtils;

public class ImportInputSetActivity extends AppCompatActivity {
    private Switch mobileSwitch;
    private Switch teleSwitch;
    private Switch digitalSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_input_set);

        initViews();
        bindListeners();
        loadSettings();
    }

    private void loadSettings() {
        SharedPreferences pref = this.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        boolean importMobile = pref.getBoolean("ImportMobile", false);
        boolean importTele = pref.getBoolean("ImportTele", false);
        // Defaults are mobile off, tele off and digital on, which already satisfies the switch
        // rules.
        boolean importDigital = pref.getBoolean("ImportDigital", true);
        mobileSwitch.setChecked(importMobile);
        teleSwitch.setChecked(importTele);
        digitalSwitch.setChecked(importDigital);
    }

    private void bindListeners() {
        findViewById(R.id.ivRight).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PhoneUtils.isNotFastClick()) {
                            finish();
                        }
                    }
                });

        mobileSwitch.setOnCheckedChangeListener((SwitchButton, isChecked) -> {
            SharedPreferences pref = ImportInputSetActivity.this.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("ImportMobile", isChecked);
            editor.apply();
            // Turning mobile on clears digital; turning it off while tele is also off turns
            // digital on, so at least one switch stays on.
            if (isChecked) {
                digitalSwitch.setChecked(false);
            } else {
                if (!teleSwitch.isChecked()) {
                    digitalSwitch.setChecked(true);
                }
            }
        });
        teleSwitch.setOnCheckedChangeListener((SwitchButton, isChecked) -> {
            SharedPreferences pref = ImportInputSetActivity.this.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("ImportTele", isChecked);
            editor.apply();
            // Same rule as the mobile switch, with the roles of mobile and tele swapped.
            if (isChecked) {
                digitalSwitch.setChecked(false);
            } else {
                if (!mobileSwitch.isChecked()) {
                    digitalSwitch.setChecked(true);
                }
            }
        });
        digitalSwitch.setOnCheckedChangeListener((SwitchButton, isChecked) -> {
            SharedPreferences pref = ImportInputSetActivity.this.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("ImportDigital", isChecked);
            editor.apply();
            // Turning digital on clears both other switches. Their listeners then see digital
            // still checked, so they change nothing further.
            if (isChecked) {
                teleSwitch.setChecked(false);
                mobileSwitch.setChecked(false);
            } else {
                // With both other switches off, turning digital off turns mobile back on. This is
                // a non-short-circuit AND, but both sides are plain reads.
                if (!mobileSwitch.isChecked() & !teleSwitch.isChecked()) {
                    mobileSwitch.setChecked(true);
                }
            }
        });
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.tvTitle);
        titleView.setText("导入号码过滤设置");

        mobileSwitch = findViewById(R.id.switchMobilePhone);
        teleSwitch = findViewById(R.id.switchTelePhone);
        digitalSwitch = findViewById(R.id.switchDigital);
    }
}
