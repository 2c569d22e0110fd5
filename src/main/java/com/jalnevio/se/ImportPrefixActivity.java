/*
 * Edits dial prefixes in one of two modes, chosen by the "Mode" extra. "ModeConfig" edits per-SIM
 * call prefixes and maximum counts, stored under "CallPrefix1/2" and "CallMaxPrefix1/2". Any other
 * mode edits a single import prefix together with an all/alternate type choice. Both modes save to
 * the "SysConfig" preferences and return the entered prefix under "Number" with result code 802. A
 * missing Mode shows an error dialog, and views and listeners are never set up.
 */
package com.jalnevio.se;

import app.loading.MessageDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import sim.SimCardManager;

import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class ImportPrefixActivity extends AppCompatActivity {
    private TextView sim1Label;
    private TextView sim2Label;
    private EditText prefix1Edit;
    private EditText prefix2Edit;
    private EditText number1Edit;
    private EditText number2Edit;
    private RadioButton allRadio;
    private RadioButton alternateRadio;
    private View okButton;
    private View cancelButton;
    private TextView markLabel;
    /**
     * Set only in config mode by configureSimVisibility or its catch block; it decides whether the
     * second prefix and count are saved and how the returned summary is labelled.
     */
    private boolean isDualSim;
    /**
     * Returned only in import mode as the "Type" extra; the radio buttons set it to "TypeAll" or
     * "TypeAlternate".
     */
    private String prefixType;
    private String mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_prefix);

        // Set before the Intent is read, so the result is "TypeAll" when no radio button is
        // tapped.
        prefixType = "TypeAll";

        Intent intent = getIntent();
        mode = intent.getStringExtra("Mode");
        // Returning here skips initViews and bindListeners; the dialog's button is then the only
        // way out.
        if (mode == null) {
            showInvalidInputDialog();
            return;
        }

        isDualSim = false;

        initViews();
        bindListeners();
    }

    /**
     * Called only in config mode. On a single-SIM phone it hides the second SIM's prefix and count
     * rows and relabels the first row; otherwise it labels both rows as primary and secondary
     * card.
     */
    private void configureSimVisibility() {
        isDualSim = false;
        // Any exception from this SimCardManager call chain propagates to initViews, which applies
        // the single-SIM layout and shows a warning toast.
        if (!SimCardManager.getInstance().attach(this).loadSimCards(this).isDualSim()) {
            findViewById(R.id.laySim2).setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
            findViewById(R.id.layNumber2).setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);
            sim1Label.setText("外呼前缀：");
        } else {
            isDualSim = true;
            sim1Label.setText("主卡前缀：");
            sim2Label.setText("副卡前缀：");
        }
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImportPrefixActivity.this.finish();
                    }
                });
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PhoneUtils.isNotFastClick()) {
                            saveAndFinish();
                        }
                    }
                });

        allRadio.setOnClickListener(v -> onAllSelected(v));
        alternateRadio.setOnClickListener(v -> onAlternateSelected(v));
    }

    private void initViews() {
        sim1Label = findViewById(R.id.tvSim1);
        sim2Label = findViewById(R.id.tvSim2);
        prefix1Edit = findViewById(R.id.etContent1);
        prefix2Edit = findViewById(R.id.etContent2);
        number1Edit = findViewById(R.id.etNumber1);
        number2Edit = findViewById(R.id.etNumber2);
        allRadio = findViewById(R.id.rdbAll);
        alternateRadio = findViewById(R.id.rdbAlternate);
        okButton = findViewById(R.id.tvOk);
        cancelButton = findViewById(R.id.tvCancel);
        markLabel = findViewById(R.id.tvMark);

        SharedPreferences pref = this.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);

        // Config mode hides the all/alternate choice, since prefixType is not used when saving
        // config.
        if (mode.equals("ModeConfig")) {
            findViewById(R.id.rgType).setVisibility(View.GONE);
            markLabel.setText(R.string.import_prefix_mark2);

            String prefix1 = pref.getString("CallPrefix1", "");
            String prefix2 = pref.getString("CallPrefix2", "");
            // Prefixes are stored separated by ";" and shown separated by spaces; saveAndFinish
            // converts them back, so "0;17951" displays as "0 17951".
            prefix1 = prefix1.replaceAll(";", " ");
            prefix2 = prefix2.replaceAll(";", " ");

            // Maximum counts default to 100 when never saved.
            int number1 = pref.getInt("CallMaxPrefix1", 100);
            int number2 = pref.getInt("CallMaxPrefix2", 100);

            try {
                configureSimVisibility();
            } catch (Exception e) {
                findViewById(R.id.laySim2).setVisibility(View.GONE);
                findViewById(R.id.line3).setVisibility(View.GONE);
                findViewById(R.id.layNumber2).setVisibility(View.GONE);
                findViewById(R.id.line4).setVisibility(View.GONE);
                isDualSim = false;
                ToastUtils.createWarningToast(this, "读取手机卡信息授权出错", Toast.LENGTH_SHORT, true).show();
            }

            prefix1Edit.setText(prefix1);
            prefix2Edit.setText(prefix2);
            number1Edit.setText(String.valueOf(number1));
            // The second prefix and count are filled even when their rows are hidden, which keeps
            // the loaded values in the fields.
            number2Edit.setText(String.valueOf(number2));

        } else {
            markLabel.setText(R.string.import_prefix_mark1);

            // Import mode edits only the first prefix field, so the count rows and all second-SIM
            // rows are hidden below.
            String importPrefix = pref.getString("ImportPrefix", "");

            findViewById(R.id.layNumber1).setVisibility(View.GONE);
            findViewById(R.id.line2).setVisibility(View.GONE);
            findViewById(R.id.laySim2).setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
            findViewById(R.id.layNumber2).setVisibility(View.GONE);
            findViewById(R.id.line4).setVisibility(View.GONE);

            prefix1Edit.setText(importPrefix);
        }
    }

    private void onAllSelected(View view) {
        prefixType = "TypeAll";
    }

    private void onAlternateSelected(View view) {
        prefixType = "TypeAlternate";
    }

    private void showInvalidInputDialog() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Reads and trims all four fields, then saves them according to the mode and returns the
     * prefix to the caller with result code 802 before finishing.
     */
    private void saveAndFinish() {
        String prefix1 = prefix1Edit.getText().toString().trim();
        String prefix2 = prefix2Edit.getText().toString().trim();
        String number1 = number1Edit.getText().toString().trim();
        String number2 = number2Edit.getText().toString().trim();

        if (mode.equals("ModeConfig")) {
            // Runs of spaces are collapsed before spaces become separators: "0   17951" (three
            // spaces) becomes "0 17951" and then "0;17951", matching the stored format read in
            // initViews.
            prefix1 = prefix1.replaceAll("   ", " ");
            prefix1 = prefix1.replaceAll("  ", " ");
            prefix1 = prefix1.replaceAll(" ", ";");
            prefix2 = prefix2.replaceAll("   ", " ");
            prefix2 = prefix2.replaceAll("  ", " ");
            prefix2 = prefix2.replaceAll(" ", ";");

            SharedPreferences pref = this.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("CallPrefix1", prefix1);
            // The count text is converted with PhoneUtils.roundToInt before saving.
            editor.putInt("CallMaxPrefix1", PhoneUtils.roundToInt(number1));
            if (isDualSim) {
                editor.putString("CallPrefix2", prefix2);
                editor.putInt("CallMaxPrefix2", PhoneUtils.roundToInt(number2));
            } else {
                editor.putString("CallPrefix2", "");
            }
            editor.apply();

            Bundle bundle = new Bundle();
            // The dual-SIM summary labels each non-empty prefix by card and joins them with a
            // newline; when both are empty, "Number" is an empty string.
            if (isDualSim) {
                String number = "";
                if (!prefix1.isEmpty() || !prefix2.isEmpty()) {
                    if (!prefix1.isEmpty() && prefix2.isEmpty()) {
                        number = "主卡：" + prefix1;
                    } else if (prefix1.isEmpty() && !prefix2.isEmpty()) {
                        number = "副卡：" + prefix2;
                    } else if (!prefix1.isEmpty() && !prefix2.isEmpty()) {
                        number = "主卡：" + prefix1 + "\n副卡：" + prefix2;
                    }
                }
                bundle.putString("Number", number);
            } else {
                // On a single SIM, the first prefix is returned unlabelled, in its ";"-separated
                // form.
                bundle.putString("Number", prefix1);
            }

            Intent intent = new Intent();
            intent.putExtras(bundle);
            this.setResult(802, intent);
            this.finish();
        } else {
            // The import prefix is kept for next time and handed back with the chosen type.
            SharedPreferences.Editor editor = this.getSharedPreferences("SysConfig", Context.MODE_PRIVATE).edit();
            // Stored trimmed but unchanged otherwise, because spaces are not converted to ";" in
            // this mode.
            editor.putString("ImportPrefix", prefix1);
            editor.apply();
            Intent intent = new Intent();
            intent.putExtra("Number", prefix1);
            intent.putExtra("Type", prefixType);
            this.setResult(802, intent);
            this.finish();
        }
    }
}
