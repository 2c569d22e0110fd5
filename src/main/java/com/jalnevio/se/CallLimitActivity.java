/*
 * Edits per-SIM call caps stored in SysConfig: a cap on all calls and a cap on connected calls for
 * each of two card slots. initViews loads the four values (default 0), then checkSimCards hides
 * one slot's rows according to the SIM check and zeroes that slot's inputs. If the check throws,
 * the layout falls back to showing card 1 only. saveSettings stores all four inputs, hidden ones
 * included, and finishes.
 */
package com.jalnevio.se;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import sim.SimCardManager;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class CallLimitActivity extends AppCompatActivity {
    /**
     * Fields ending in 1 and 2 belong to the two card slots. Every input is saved, so a hidden
     * slot stores whatever its input holds at save time.
     */
    private EditText callAllMax1Input;
    private EditText callAllMax2Input;
    private EditText callConnectedMax1Input;
    private EditText callConnectedMax2Input;
    private View cancelButton;
    private View okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_limit);

        initViews();
        bindClickListeners();
    }

    private void initViews() {
        callAllMax1Input = (EditText) findViewById(R.id.etCallMax1);
        callAllMax2Input = (EditText) findViewById(R.id.etCallMax2);
        callConnectedMax1Input = (EditText) findViewById(R.id.etCallMaxConnected1);
        callConnectedMax2Input = (EditText) findViewById(R.id.etCallMaxConnected2);
        okButton = findViewById(R.id.tvOk);
        cancelButton = findViewById(R.id.tvCancel);

        SharedPreferences pre = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        int callAllMax1 = pre.getInt("CallAllMax1", 0);
        int callAllMax2 = pre.getInt("CallAllMax2", 0);
        int callConnectedMax1 = pre.getInt("CallConnectedMax1", 0);
        int callConnectedMax2 = pre.getInt("CallConnectedMax2", 0);

        callAllMax1Input.setText(String.valueOf(callAllMax1));
        callAllMax2Input.setText(String.valueOf(callAllMax2));
        callConnectedMax1Input.setText(String.valueOf(callConnectedMax1));
        callConnectedMax2Input.setText(String.valueOf(callConnectedMax2));

        // Values are loaded before the check because checkSimCards may overwrite a hidden slot's
        // inputs with "0".
        try {
            checkSimCards();
        } catch (Exception e) {
            // 读取手机卡信息失败时只显示卡1
            findViewById(R.id.layCall2).setVisibility(View.GONE);
            // This fallback hides the same views as the non-slot-1 branch of checkSimCards, but it
            // does not zero the card-2 inputs, so their loaded values are saved back unchanged.
            findViewById(R.id.layCallConnected2).setVisibility(View.GONE);
            findViewById(R.id.tvSim1).setVisibility(View.INVISIBLE);
            findViewById(R.id.tvSim2).setVisibility(View.GONE);
            findViewById(R.id.line2).setVisibility(View.GONE);
            findViewById(R.id.line3).setVisibility(View.GONE);
            ToastUtils.createWarningToast(this, "读取手机卡信息授权出错", Toast.LENGTH_SHORT, true).show();
        }

    }

    private void checkSimCards() {
        SimCardManager.SimCardCheckResult rs = SimCardManager.getInstance().init(this).checkSimCard(this);

        // When the check reports an error, nothing is hidden and both slots stay editable.
        if (!rs.hasError()) {
            // A slot value of 1 hides the card-1 rows and separator lines and leaves only the
            // card-2 label. Any other value hides the card-2 rows instead.
            if (rs.getSimSlot() == 1) {
                findViewById(R.id.tvSim2).setVisibility(View.VISIBLE);
                findViewById(R.id.layCall1).setVisibility(View.GONE);
                findViewById(R.id.line1).setVisibility(View.GONE);
                findViewById(R.id.layCallConnected1).setVisibility(View.GONE);
                findViewById(R.id.line2).setVisibility(View.GONE);
                findViewById(R.id.tvSim1).setVisibility(View.GONE);
                // Zeroing the hidden slot's inputs makes saveSettings store 0 for it; e.g. a
                // stored CallAllMax1 of 50 becomes 0 once the user saves here.
                callAllMax1Input.setText("0");
                callConnectedMax1Input.setText("0");
            } else {
                findViewById(R.id.layCall2).setVisibility(View.GONE);
                findViewById(R.id.layCallConnected2).setVisibility(View.GONE);
                findViewById(R.id.tvSim1).setVisibility(View.INVISIBLE);
                findViewById(R.id.tvSim2).setVisibility(View.GONE);
                findViewById(R.id.line2).setVisibility(View.GONE);
                findViewById(R.id.line3).setVisibility(View.GONE);
                callAllMax2Input.setText("0");
                callConnectedMax2Input.setText("0");
            }
        }

    }

    private void bindClickListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 防止多次点击
                if (PhoneUtils.isNotFastClick()) {
                    saveSettings();
                }
            }
        });
    }

    private void saveSettings() {

        // All four trimmed texts are converted and stored with no empty or positive check, so 0 is
        // an accepted value on this screen.
        String allMax1Input = callAllMax1Input.getText().toString().trim();
        String allMax2Input = callAllMax2Input.getText().toString().trim();
        String connectedMax1Input = callConnectedMax1Input.getText().toString().trim();
        String connectedMax2Input = callConnectedMax2Input.getText().toString().trim();

        SharedPreferences pre = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();

        editor.putInt("CallAllMax1", PhoneUtils.roundToInt(allMax1Input));
        editor.putInt("CallConnectedMax1", PhoneUtils.roundToInt(connectedMax1Input));
        editor.putInt("CallAllMax2", PhoneUtils.roundToInt(allMax2Input));
        editor.putInt("CallConnectedMax2", PhoneUtils.roundToInt(connectedMax2Input));
        // One apply() commits all four keys together.
        editor.apply();

        finish();
    }

}
