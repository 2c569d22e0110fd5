/*
 * Walks the user through exempting the app from battery restrictions, choosing which instruction
 * panel to show from the lowercased Build.BRAND in onCreate. The step buttons on the brand panels
 * set awaitingSettingsReturn, then leave for either this app's details page or the system
 * settings. When the user comes back, onResume reveals the yes/no result prompts. A yes closes the
 * activity, while a no hides the brand panel and falls back to the general panel. The click
 * handlers and onResume share the flag, and only onCreate clears it.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util2.BatteryWhitelistHelper;
import app.util2.PhoneUtils;

public class BatteryConfigActivity extends AppCompatActivity {
    /**
     * Becomes true once any brand step button has sent the user to settings, and onResume reads it
     * to show the result prompts. Nothing sets it back to false afterwards, so the prompts are
     * shown again on every later resume of this instance.
     */
    private boolean awaitingSettingsReturn = false;
    /**
     * Bound in initViews, which onCreate must call before the brand checks that relabel it.
     */
    private TextView brandTitle;

    private void setupClickListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The flag is set before the settings screen opens, so the onResume that fires on return
        // already sees it.
        findViewById(R.id.btnXiaomiStep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) {
                    awaitingSettingsReturn = true;
                    openAppDetails();
                }
            }
        });

        findViewById(R.id.btnXiaomiYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick())
                    finish();
            }
        });

        // Falls back to the general panel but also hides general step 2 and its text, since that
        // step opens the same app details page this panel's step already opened. Only the system
        // settings step remains.
        findViewById(R.id.btnXiaomiNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) {
                    findViewById(R.id.layBatteryTitle).setVisibility(View.GONE);
                    findViewById(R.id.layXiaomi).setVisibility(View.GONE);
                    findViewById(R.id.tvGeneralStep2).setVisibility(View.GONE);
                    findViewById(R.id.btnGeneralStep2).setVisibility(View.GONE);
                    findViewById(R.id.layGeneral).setVisibility(View.VISIBLE);
                }
            }
        });

        // Same flow as the panel above, except this step opens the top-level system settings
        // instead of the app details page.
        findViewById(R.id.btnVivoStep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) {
                    awaitingSettingsReturn = true;
                    openSystemSettings();
                }
            }
        });

        findViewById(R.id.btnVivoYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick())
                    finish();
            }
        });

        // Unlike the first panel's no, this shows the general panel with both of its steps.
        findViewById(R.id.btnVivoNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) {
                    findViewById(R.id.layBatteryTitle).setVisibility(View.GONE);
                    findViewById(R.id.layVivo).setVisibility(View.GONE);
                    findViewById(R.id.layGeneral).setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.btnOppoStep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) {
                    awaitingSettingsReturn = true;
                    openSystemSettings();
                }
            }
        });

        findViewById(R.id.btnOppoYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick())
                    finish();
            }
        });

        findViewById(R.id.btnOppoNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) {
                    findViewById(R.id.layBatteryTitle).setVisibility(View.GONE);
                    findViewById(R.id.layOppo).setVisibility(View.GONE);
                    findViewById(R.id.layGeneral).setVisibility(View.VISIBLE);
                }
            }
        });

        // The general steps do not set awaitingSettingsReturn, so returning from them shows no
        // result prompts.
        findViewById(R.id.btnGeneralStep1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick())
                    openSystemSettings();
            }
        });

        findViewById(R.id.btnGeneralStep2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick())
                    openAppDetails();
            }
        });
    }

    private void initViews() {
        TextView title = (TextView)findViewById(R.id.tvTitle);
        title.setText("手机电池白名单设置");

        brandTitle = (TextView)findViewById(R.id.tvTitleOppo);
    }

    private void openAppDetails() {
        // The URI takes the form package:<name>, and because the name is a literal it must equal
        // the installed application id for the page to show this app.
        String packageName = "com.jalnevio.se";
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        // FLAG_ACTIVITY_NEW_TASK starts the settings page in its own task, and coming back to this
        // activity triggers onResume.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openSystemSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_config);

        // Each new instance starts with the flag false, so a recreated activity shows no result
        // prompts until a step button is pressed again.
        this.awaitingSettingsReturn = false;
        initViews();
        setupClickListeners();

        // Lowercasing makes the checks case-insensitive. For example, a BRAND of "XYZ" becomes
        // "xyz", matches no branch and reaches the general else.
        String brand = Build.BRAND.toLowerCase();
        // The first two brands get only the general panel, with both general titles and step 2
        // hidden, which leaves just the system settings step.
        if(brand.equals("huawei") || brand.equals("honor")) {
            findViewById(R.id.tvGeneralTitle1).setVisibility(View.GONE);
            findViewById(R.id.tvGeneralTitle2).setVisibility(View.GONE);
            findViewById(R.id.tvGeneralStep2).setVisibility(View.GONE);
            findViewById(R.id.btnGeneralStep2).setVisibility(View.GONE);
            findViewById(R.id.layGeneral).setVisibility(View.VISIBLE);
        } else if(brand.equals("xiaomi") || brand.equals("redmi")) {
            findViewById(R.id.layXiaomi).setVisibility(View.VISIBLE);
            findViewById(R.id.btnXiaomiYes).setVisibility(View.GONE);
            findViewById(R.id.btnXiaomiNo).setVisibility(View.GONE);
            findViewById(R.id.tvXiaomiResult).setVisibility(View.GONE);

            // Runs only on API 23 (M) and above, in addition to showing the panel, on every
            // creation of this activity for these brands.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                BatteryWhitelistHelper.requestIgnoreBatteryOptimizations(this);
        } else if(brand.equals("oppo") || brand.equals("realme") || brand.equals("oneplus")) {
            findViewById(R.id.layOppo).setVisibility(View.VISIBLE);
            findViewById(R.id.btnOppoYes).setVisibility(View.GONE);
            findViewById(R.id.btnOppoNo).setVisibility(View.GONE);
            findViewById(R.id.tvOppoResult).setVisibility(View.GONE);

            // Two of the three brands in this group replace brandTitle's text and left icon, while
            // the remaining one keeps whatever the layout defines.
            if(brand.equals("realme")) {
                brandTitle.setText("您的是真我品牌手机");
                Drawable icon = getResources().getDrawable(R.mipmap.phone_realme);
                // setCompoundDrawables draws a drawable at its own bounds, so the bounds must be
                // set first; here they are the icon's minimum width and height.
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                brandTitle.setCompoundDrawables(icon, null, null, null);
            } else if(brand.equals("oneplus")) {
                brandTitle.setText("您的是一加品牌手机");
                Drawable icon = getResources().getDrawable(R.mipmap.phone_oneplus);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                brandTitle.setCompoundDrawables(icon, null, null, null);
            }
        } else if(brand.equals("vivo")) {
            findViewById(R.id.layVivo).setVisibility(View.VISIBLE);
            findViewById(R.id.btnVivoYes).setVisibility(View.GONE);
            findViewById(R.id.btnVivoNo).setVisibility(View.GONE);
            findViewById(R.id.tvVivoResult).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvGeneralTitle1).setVisibility(View.GONE);
            findViewById(R.id.tvGeneralTitle2).setVisibility(View.GONE);
            findViewById(R.id.layGeneral).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // back from the settings screen: ask whether the setting succeeded
        if(this.awaitingSettingsReturn == true) {
            findViewById(R.id.btnXiaomiYes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnXiaomiNo).setVisibility(View.VISIBLE);
            findViewById(R.id.tvXiaomiResult).setVisibility(View.VISIBLE);

            findViewById(R.id.btnOppoYes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnOppoNo).setVisibility(View.VISIBLE);
            findViewById(R.id.tvOppoResult).setVisibility(View.VISIBLE);

            findViewById(R.id.btnVivoYes).setVisibility(View.VISIBLE);
            findViewById(R.id.btnVivoNo).setVisibility(View.VISIBLE);
            findViewById(R.id.tvVivoResult).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
