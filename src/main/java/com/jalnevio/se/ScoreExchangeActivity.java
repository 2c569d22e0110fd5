/*
 * Exchanges the locally stored score either for cash to an Alipay account or for VIP months,
 * depending on the "Mode" extra. onCreate loads the score from LoginPrefs, and initViews hides the
 * unused section and derives the cash amount and maximum months. Each button validates its input
 * and sends a JSON request through ServerApi, whose reply comes back to resultHandler as a Message
 * carrying a "result" JSON string. The handler branches on the message code: success or error for
 * the exchange, network failure, timeout, or expired login. Expired login clears the stored login
 * state and opens LoginActivity.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;
import com.jalnevio.se.util.snake.TopSnackbar;
import com.jalnevio.se.util.snake.TopSnackbarView;

import app.util2.ToastUtils;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.net.ServerApi;

public class ScoreExchangeActivity extends AppCompatActivity{

    private String exchangeMode;
    /**
     * Loaded in onCreate and replaced by the server's "integral" value after a successful
     * exchange.
     */
    private int score;
    /**
     * Computed once in initViews from the score at start; later score changes do not update it.
     */
    private int maxVipMonths;
    /**
     * Shown cash is score / 10 with integer division, e.g. 235 points show 23.
     */
    private final int scorePerYuan = 10;
    /**
     * Points per VIP month and the minimum score for a VIP exchange; 235 points allow 235 / 80 = 2
     * months.
     */
    private final int minVipScore = 80;
    private final int minCashScore = 100;

    private TextView cashScoreView;
    private EditText alipayInput;
    private EditText phoneInput;
    private TextView cashAmountView;
    private TextView vipScoreView;
    private EditText vipMonthsInput;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread and can touch views.
     */
    private final Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String jsonInfo = b.getString("result");
            // Parsed before the switch, so every message code reads the same "result" bundle key.
            ResultBean resultBean = JSON.parseObject(jsonInfo, ResultBean.class);
            switch (msg.what) {
                case 119: {
                    // 10000 marks success: the new balance is stored in LoginPrefs, a success
                    // toast is shown and the screen closes.
                    if (resultBean.getCode() == 10000) {
                        ScoreExchangeActivity.this.score = (Integer) resultBean.getResult().get("integral");
                        LoginPrefs.setScore(ScoreExchangeActivity.this, ScoreExchangeActivity.this.score);
                        //弹出成功信息
                        Toast toast = ToastUtils.createSuccessToast(
                                ScoreExchangeActivity.this, resultBean.getMessage(),
                                Toast.LENGTH_LONG, true
                        );
                        toast.show();
                        finish();
                    } else {
                        Toast toast = ToastUtils.createErrorToast(
                                ScoreExchangeActivity.this, resultBean.getMessage(),
                                Toast.LENGTH_LONG, true
                        );
                        toast.show();
                    }
                    break;
                }
                case 999: {
                    TopSnackbarView tsv = TopSnackbar.make(ScoreExchangeActivity.this.getWindow().
                            getDecorView(), "\n网络连接失败，请检查手机网络...", 0);
                    tsv.getView().setBackgroundColor(getResources()
                            .getColor(R.color.colorPrimary));
                    tsv.show();
                    break;
                }
                case 998: {
                    TopSnackbarView tsv = TopSnackbar.make(ScoreExchangeActivity.this.getWindow().
                            getDecorView(), "\n网络连接超时，请检查手机网络...", 0);
                    tsv.getView().setBackgroundColor(getResources()
                            .getColor(R.color.colorPrimary));
                    tsv.show();
                    break;
                }
                case 997: {
                    // Expired session: login flags and phone number are cleared and the expiry
                    // date is reset from getMacExpireDate before LoginActivity starts; this screen
                    // is not finished.
                    LoginPrefs.setHasExpire(ScoreExchangeActivity.this, false);
                    LoginPrefs.setPhoneNumber(ScoreExchangeActivity.this, "");
                    LoginPrefs.setHasLogin(ScoreExchangeActivity.this, false);
                    //重新设置有效期
                    LoginPrefs.setExpireDate(
                            ScoreExchangeActivity.this,
                            LoginPrefs.getMacExpireDate(ScoreExchangeActivity.this)
                    );
                    Toast toast = ToastUtils.createErrorToast(
                            ScoreExchangeActivity.this,
                            "请重新登录！", Toast.LENGTH_LONG, true);
                    toast.show();
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),LoginActivity.class);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * Checks run in order, each stopping with a warning toast: the Alipay account must be
     * non-blank after trimming, and the score must be at least 100. The phone number is sent
     * without a check.
     */
    private void submitCashExchange(){

        if (alipayInput.getText().toString().trim().isEmpty()) {
            Toast toast = ToastUtils.createWarningToast(
                    ScoreExchangeActivity.this, "请输入您的支付宝账号！",
                    Toast.LENGTH_SHORT, true
            );
            toast.show();
            return;
        }

        if (this.score < minCashScore) {
            Toast toast = ToastUtils.createWarningToast(
                    ScoreExchangeActivity.this, "积分满 100 就可以提现！",
                    Toast.LENGTH_SHORT, true
            );
            toast.show();
            return;
        }

        JSONObject params = new JSONObject();
        params.put("phone_number", this.phoneInput.getText().toString());
        params.put("alipay_account", alipayInput.getText().toString());
        // The whole balance is sent, not a chosen amount; with 235 points the request asks for 235
        // while the screen shows 23.
        params.put("withdraw_integral", this.score);
        params.put("exchange_type", "cash");

        ServerApi.getInstance().exchangeIntegral(
                params.toJSONString(), this.resultHandler, this
        );
    }

    /**
     * Checks run in order: score of at least 80, a non-blank months field, months of at least 1
     * after PhoneUtils.roundToInt, and months not above maxVipMonths.
     */
    private void submitVipExchange(){
        if (this.score < minVipScore) {
            Toast toast = ToastUtils.createWarningToast(
                    ScoreExchangeActivity.this,
                    "积分不满 80 分，不足 1 个月！",
                    Toast.LENGTH_SHORT, true
            );
            toast.show();
            return;
        }

        if (this.vipMonthsInput.getText().toString().trim().isEmpty()) {
            Toast toast = ToastUtils.createWarningToast(
                    ScoreExchangeActivity.this,
                    "请输入您要兑换的时间！",
                    Toast.LENGTH_SHORT, true
            );
            toast.show();
            return;
        }
        int exchMonths =  PhoneUtils.roundToInt(this.vipMonthsInput.getText().toString().trim());
        if (exchMonths < 1) {
            Toast toast = ToastUtils.createWarningToast(
                    ScoreExchangeActivity.this,
                    "兑换不能少于 1 个月！",
                    Toast.LENGTH_SHORT, true
            );
            toast.show();
            return;
        }

        if (exchMonths > this.maxVipMonths) {
            Toast toast = ToastUtils.createWarningToast(
                    ScoreExchangeActivity.this,
                    "您最多只能兑换 " + this.maxVipMonths + " 个月！", Toast.LENGTH_SHORT, true);
            toast.show();
            return;
        }

        JSONObject params = new JSONObject();
        // The full score goes along with the month count, unlike the cash request, which sends no
        // months.
        params.put("withdraw_integral", this.score);
        params.put("exchange_type", "vip");
        params.put("exchange_vip_months", exchMonths);

        ServerApi.getInstance().exchangeIntegral(
                params.toJSONString(), this.resultHandler, this
        );
    }

    /**
     * Both submit buttons go through the same fast-click guard, so repeated taps do not send
     * duplicate requests.
     */
    private void setupClickListeners(){
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btnGetCash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PhoneUtils.isNotFastClick()) {
                    return;
                }
                submitCashExchange();
            }
        });
        findViewById(R.id.btnGetVip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PhoneUtils.isNotFastClick()) {
                    return;
                }
                submitVipExchange();
            }
        });
    }

    private void initViews(){
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        // "ModeCash" shows only the cash section; any other mode value shows only the VIP section.
        if ( this.exchangeMode.equals("ModeCash") ) {
            tvTitle.setText(R.string.transactions_get_pay);
            findViewById(R.id.layVip).setVisibility(View.GONE);
        } else {
            tvTitle.setText(R.string.transactions_get_exchange);
            findViewById(R.id.layCash).setVisibility(View.GONE);
        }

        cashScoreView = (TextView)findViewById(R.id.tvScoreCash);
        cashAmountView = (TextView)findViewById(R.id.tvGetCash);
        alipayInput = (EditText) findViewById(R.id.etAccount);
        phoneInput = (EditText) findViewById(R.id.etPhoneNumber);
        vipScoreView = (TextView)findViewById(R.id.tvScoreVip);
        vipMonthsInput = (EditText) findViewById(R.id.etGetVip);

        // Pre-fills the phone field only for a logged-in user; otherwise it stays as the layout
        // left it.
        if ( LoginPrefs.getHasLogin(this) ){
            this.phoneInput.setText(LoginPrefs.getPhoneNumber(this));
        }

        this.cashScoreView.setText(String.valueOf(this.score));
        this.cashAmountView.setText(String.valueOf(this.score / this.scorePerYuan));
        this.vipScoreView.setText(String.valueOf(this.score));
        // 可兑换的最大月数
        this.maxVipMonths = this.score / this.minVipScore;
        // The months field starts at the maximum allowed.
        this.vipMonthsInput.setText(String.valueOf(this.maxVipMonths));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_exchange);
        this.exchangeMode = getIntent().getStringExtra("Mode");
        // Must be loaded before initViews, which derives every displayed amount from it.
        this.score = LoginPrefs.getScore(this);

        initViews();
        setupClickListeners();
    }
}
