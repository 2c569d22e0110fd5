/*
 * Shows a VIP purchase screen with three plans, sends the chosen plan and payment method to the
 * server, and then starts the matching payment flow. onCreate binds the views, wires the click
 * listeners and starts a background request for the plan list. Server replies come back as
 * messages to apiHandler, which switches on msg.what to fill the plans, start a payment or refresh
 * the stored membership state. selectedIndex, payWay and the productIds and productPrices maps are
 * shared state: clicks write them, and createOrder and the QR-code branches read them.
 * finishOnResult decides whether a successful membership refresh closes the screen.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.graphics.Paint;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.jalnevio.se.requestBean.ResultBean;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.net.ServerApi;
import util.PayResult;
import app.util2.ToastUtils;
import app.util2.DeviceUtils;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;

public class VipPayActivity extends AppCompatActivity {
    private TextView dateResultText;

    private View product0Layout;
    private TextView product0Background;
    private View product1Layout;
    private TextView product1Background;
    private View product2Layout;
    private TextView product2Background;

    private RadioButton alipayRadio;
    private RadioButton wechatRadio;

    private TextView submitButton;
    private TextView otherButton;
    private TextView shareButton;
    private View rightLayout;
    private ImageView rightIcon;

    private TextView limitText;
    private TextView tipText;

    private TextView otherLabel;

    private IWXAPI wxApi;

    /**
     * Payment method code sent as pay_way, which apiHandler also uses to pick a flow: 2 and 1
     * start in-app Alipay and WeChat payment, while 6 and 5 open PayQrcodeActivity with type A or
     * W. It starts at 2, so a click with no radio checked reuses the last value.
     */
    private int payWay = 2;
    /**
     * Index 0 to 2 of the highlighted plan. It starts at 2 to match the third plan, which
     * fillProducts also uses for the first renewal date it shows.
     */
    private int selectedIndex = 2;

    /**
     * Both maps are keyed by plan index 0 to 2 and filled only by fillProducts. Until the plan
     * list reply arrives they are empty, so an order sent earlier carries a null goods_id.
     */
    private Map<Integer, Integer> productIds = new HashMap<>();
    private Map<Integer, Double> productPrices = new HashMap<>();

    private TextView product0OldPrice;

    private TextView product0Price;

    private TextView product0Desc;

    private TextView product1OldPrice;

    private TextView product1Price;

    private TextView product1Desc;

    private TextView product2OldPrice;

    private TextView product2Price;

    private TextView product2Desc;

    private ImageView product0Discount;

    private ImageView product1Discount;

    private ImageView product2Discount;

    /**
     * When true, a successful user-info reply (message 107) finishes the activity. A QR payment
     * result sets it false, so the screen refreshes its expiry text and stays open.
     */
    private boolean finishOnResult = true;

    /**
     * Membership expiry, read once from LoginPrefs in initViews. updateDateResult counts from it
     * when it lies in the future.
     */
    private Calendar expireDate;

    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and handleMessage may update views. ServerApi is given this handler, and each reply
     * is read from the message bundle under "result" as ResultBean JSON.
     */
    private final Handler apiHandler = new Handler() {
        // PayTask.payV2 blocks until the Alipay flow ends, so it runs on its own thread. Its
        // result map is posted to payHandler as message 1 instead of touching the UI here. The
        // order string comes from the reply's pay_result field.
        private void payAlipay(ResultBean result) {
            Runnable payRunnable = () -> {
                PayTask alipay = new PayTask(VipPayActivity.this);
                Map<String, String> payResult = alipay.payV2((String) result.getResult().get("pay_result"), true);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = payResult;
                payHandler.sendMessage(msg);
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

        public void handleMessage(@NonNull Message msg) {
            Bundle data = msg.getData();

            // Every message is parsed this way before the switch, so each message sent here must
            // carry a "result" string.
            ResultBean result = JSON.parseObject(data.getString("result"), ResultBean.class);

            switch (msg.what) {
                // Order reply: any code other than 10000 shows the server message. Otherwise
                // order_id and out_trade_no are read and payWay chooses the flow.
                case 108:
                    if(result.getCode() != 10000) {
                        ToastUtils.createErrorToast(VipPayActivity.this, result.getMessage(), 0, true).show();
                    } else {
                        int orderId = (int)result.getResult().get("order_id");
                        String outTradeNo = (String) result.getResult().get("out_trade_no");

                        if(payWay == 2) {
                            payAlipay(result);
                        }
                        else if(payWay == 1){
                            // Fills the WeChat PayReq field by field from the reply. The API
                            // object is created again with the reply's appid on each order rather
                            // than once per activity.
                            PayReq req = new PayReq();
                            req.appId = (String) result.getResult().get("appid");
                            req.partnerId = (String) result.getResult().get("partnerid");
                            req.prepayId = (String) result.getResult().get("prepayid");
                            req.nonceStr = (String) result.getResult().get("noncestr");
                            req.timeStamp = (String) result.getResult().get("timestamp");
                            req.packageValue = (String) result.getResult().get("package");
                            req.sign = (String) result.getResult().get("sign");

                            wxApi = WXAPIFactory.createWXAPI(VipPayActivity.this, (String) result.getResult().get("appid"));
                            wxApi.sendReq(req);
                        }
                        else if(payWay == 5) {
                            // Both QR-code paths open PayQrcodeActivity with request code 807,
                            // which onActivityResult handles. For 5 the URL is the top-level
                            // code_url; for 6 it is qr_code inside the pay_result object.
                            String url = (String) result.getResult().get("code_url");
                            Intent intent = new Intent(VipPayActivity.this, PayQrcodeActivity.class);
                            intent.putExtra("Type", "W");
                            intent.putExtra("Url", url);
                            intent.putExtra("PayTotal", productPrices.get(selectedIndex));
                            intent.putExtra("OrderId", orderId);
                            intent.putExtra("OrderNumber", outTradeNo);
                            startActivityForResult(intent, 807);
                        }
                        else if(payWay == 6) {
                            String url = ((JSONObject)result.getResult().get("pay_result")).getString("qr_code");
                            Intent intent = new Intent(VipPayActivity.this, PayQrcodeActivity.class);
                            intent.putExtra("Type", "A");
                            intent.putExtra("Url", url);
                            intent.putExtra("PayTotal", productPrices.get(selectedIndex));
                            intent.putExtra("OrderId", orderId);
                            intent.putExtra("OrderNumber", outTradeNo);
                            startActivityForResult(intent, 807);
                        }
                    }

                    break;

                // Plan list reply: vip_list and tip go to fillProducts, which needs at least three
                // list entries.
                case 110:
                    if(result.getCode() != 10000) {
                        ToastUtils.createErrorToast(VipPayActivity.this, result.getMessage(), 0, true).show();
                    } else {
                        JSONArray vipList = (JSONArray) result.getResult().get("vip_list");
                        String tip = (String) result.getResult().get("tip");

                        fillProducts(vipList, tip);
                    }
                    break;

                // User-info reply: copies expiry, purchase, score and binding values into
                // LoginPrefs, then redraws the limit text from those prefs. The activity closes
                // only on success and only if finishOnResult is set; on error it stays open and
                // shows a toast.
                case 107:

                    if (result.getCode() == 10000) {
                        // has_expire, vip_is_bought and bind_status must be booleans and integral
                        // an Integer, or the casts throw before finish is reached.
                        boolean hasExpire = (boolean) result.getResult().get("has_expire");
                        LoginPrefs.setHasExpire(VipPayActivity.this, hasExpire);
                        LoginPrefs.setExpireDate(VipPayActivity.this, (String) result.getResult().get("export_date"));
                        LoginPrefs.setHasPay(VipPayActivity.this, (boolean)result.getResult().get("vip_is_bought"));
                        LoginPrefs.setScore(VipPayActivity.this, (Integer)result.getResult().get("integral"));
                        LoginPrefs.setBindStatus(VipPayActivity.this, (boolean)result.getResult().get("bind_status"));

                        updateExpireText();

                        if(finishOnResult)
                        {
                            finish();
                        }
                    } else {
                        ToastUtils.createErrorToast(VipPayActivity.this, result.getMessage(), 0, true).show();
                    }

                    break;
            }
        }
    };


    /**
     * Receives the map posted by payAlipay on the main looper. Only status "9000" shows a toast;
     * any other status is ignored here.
     */
    private Handler payHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                @SuppressWarnings("unchecked")
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);

                if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                    ToastUtils.createSuccessToast(VipPayActivity.this, "支付宝支付完毕！", 0, true).show();
                }
            }
        }
    };

    private void initListeners() {
        // The title-bar back button does not finish directly. It requests user info with
        // finishOnResult true, and the 107 reply closes the screen if it succeeds.
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    finishOnResult = true;
                    requestUserInfo();
                }
            }
        });

        findViewById(R.id.layPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(VipPayActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://cc.company.example/static/html/privacy_se.html");
                    intent.putExtra("Title", VipPayActivity.this.getResources().getString(R.string.about_privacy));
                    startActivityForResult(intent, 104);
                }
            }
        });

        findViewById(R.id.layVipService).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(VipPayActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://m.company.example/vip_service_se.html");
                    intent.putExtra("Title", VipPayActivity.this.getResources().getString(R.string.about_vip_service));
                    startActivityForResult(intent, 104);
                }
            }
        });

        // Each plan click records its index, shows the renewal date for that plan's day count and
        // highlights its box. The tag holds the day count set by fillProducts. Before the list
        // arrives the tag is null, and the fixed fallbacks 31, 186 and 365 are used.
        product0Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    selectedIndex = 0;

                    if(product0Layout.getTag() == null)
                        updateDateResult(31);
                    else
                        updateDateResult(PhoneUtils.roundToInt(product0Layout.getTag().toString()));

                    product0Background.setBackgroundResource(R.mipmap.ic_box_select);
                    product1Background.setBackgroundResource(R.mipmap.ic_box);
                    product2Background.setBackgroundResource(R.mipmap.ic_box);
                }catch(Exception ex){

                }
            }
        });

        product1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    selectedIndex = 1;

                    if(product1Layout.getTag() == null)
                        updateDateResult(186);
                    else
                        updateDateResult(PhoneUtils.roundToInt(product1Layout.getTag().toString()));

                    product1Background.setBackgroundResource(R.mipmap.ic_box_select);
                    product0Background.setBackgroundResource(R.mipmap.ic_box);
                    product2Background.setBackgroundResource(R.mipmap.ic_box);
                }catch(Exception ex){

                }
            }
        });

        product2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    selectedIndex = 2;

                    if(product2Layout.getTag() == null)
                        updateDateResult(365);
                    else
                        updateDateResult(PhoneUtils.roundToInt(product2Layout.getTag().toString()));

                    product2Background.setBackgroundResource(R.mipmap.ic_box_select);
                    product0Background.setBackgroundResource(R.mipmap.ic_box);
                    product1Background.setBackgroundResource(R.mipmap.ic_box);
                }catch(Exception ex){

                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // If neither radio is checked, payWay keeps its previous value, which is
                    // initially 2.
                    if (alipayRadio.isChecked())
                        payWay = 2;
                    else if (wechatRadio.isChecked()) {
                        payWay = 1;
                    }

                    // createOrder only starts a thread. The reply is handled on the main thread
                    // after this click returns, so finishOnResult is already true when the order
                    // reply is processed.
                    createOrder();

                    finishOnResult = true;
                }
            }
        });

        // Uses the same radio mapping as submit, but with the QR-code values 6 and 5.
        // finishOnResult is left unchanged.
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    if (alipayRadio.isChecked())
                        payWay = 6;
                    else if (wechatRadio.isChecked()) {
                        payWay = 5;
                    }

                    createOrder();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(VipPayActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_share);
                    intent.putExtra("Event", "EventShare");

                    startActivity(intent);
                }
            }
        });

        // Opens the activity page in WebActivity with request 104, a code that onActivityResult
        // does not handle.
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VipPayActivity.this, WebActivity.class);
                intent.putExtra("Url", "https://m.company.example/h-nd-108.html");
                intent.putExtra("Title", "电销电话会员活动");
                startActivityForResult(intent, 104);
            }
        });
    }

    /**
     * Builds the order JSON on a background thread. payWay and selectedIndex are read when the
     * thread runs, not when the click happens. apiHandler treats message 108 as the order reply.
     */
    private void createOrder() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                JSONObject jO = new JSONObject();

                jO.put("pay_way", payWay);
                jO.put("goods_type", 1);
                jO.put("goods_id", productIds.get(selectedIndex));

                ServerApi.getInstance().submitPayResponse(jO.toString(), apiHandler, VipPayActivity.this);

                PhoneUtils.setDataChangedResult(VipPayActivity.this);
            }
        };

        thread.start();
    }

    /**
     * Binds the views, strikes through the old-price labels, starts the rotating tip icon, loads
     * the stored expiry and sets the limit text. It must run before initListeners, which
     * dereferences these fields.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.pay_title);

        dateResultText = (TextView) findViewById(R.id.tvDateResult);

        product0Layout = findViewById(R.id.layProduct0);
        product0Background = (TextView) findViewById(R.id.bgProduct0);

        product1Layout = findViewById(R.id.layProduct1);
        product1Background = (TextView) findViewById(R.id.bgProduct1);

        product2Layout = findViewById(R.id.layProduct2);
        product2Background = (TextView) findViewById(R.id.bgProduct2);

        alipayRadio = (RadioButton) findViewById(R.id.rdbPayAlipay);
        wechatRadio = (RadioButton) findViewById(R.id.rdbPayWechat);

        submitButton = (TextView) findViewById(R.id.btnSubmit);
        otherButton = (TextView) findViewById(R.id.btnOther);
        shareButton = (TextView) findViewById(R.id.btnShare);

        product0OldPrice = (TextView) findViewById(R.id.tvProductPriceOld0);
        product1OldPrice = (TextView) findViewById(R.id.tvProductPriceOld1);
        product2OldPrice = (TextView) findViewById(R.id.tvProductPriceOld2);

        // setFlags replaces the paint's whole flag set instead of adding the strike-through bit to
        // the existing flags.
        product0OldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        product1OldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间带有横线，如果想要下划线 Paint.UNDERLINE_TEXT_FLAG
        product2OldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        product0Price = (TextView) findViewById(R.id.tvProductPrice0);
        product0Desc = (TextView) findViewById(R.id.tvProductDes0);

        product1Price = (TextView) findViewById(R.id.tvProductPrice1);
        product1Desc = (TextView) findViewById(R.id.tvProductDes1);

        product2Price = (TextView) findViewById(R.id.tvProductPrice2);
        product2Desc = (TextView) findViewById(R.id.tvProductDes2);

        product0Discount = (ImageView) findViewById(R.id.ivDiscounted0);
        product1Discount = (ImageView) findViewById(R.id.ivDiscounted1);
        product2Discount = (ImageView) findViewById(R.id.ivDiscounted2);

        tipText = (TextView) findViewById(R.id.tvTip);

        limitText = (TextView) findViewById(R.id.tvLimit);

        // Parsed only here. Later prefs writes in the 107 branch do not change expireDate.
        expireDate = PhoneUtils.parseCalendar(LoginPrefs.getExpireDate(this));

        rightLayout = findViewById(R.id.layRight);
        rightIcon = findViewById(R.id.ivRight);

        rightIcon.setImageResource(R.mipmap.ic_tip);
        Animation aa = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rightIcon.startAnimation(aa);

        otherLabel = findViewById(R.id.tvOther);
        otherLabel.setVisibility(View.VISIBLE);
        otherLabel.setText("会员活动");

        updateExpireText();
    }

    /**
     * Requests the plan list off the main thread. apiHandler handles the reply as message 110 and
     * passes it to fillProducts.
     */
    private void loadProducts(){
        Thread thread = new Thread() {
            @Override
            public void run() {
                ServerApi.getInstance().listGoods(apiHandler, VipPayActivity.this);
            }
        };

        thread.start();

        // Makes the first plan card visible right away. The other two cards keep their layout
        // visibility.
        product0Layout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends the device id, login flag, user id and organization id. apiHandler handles the reply
     * as message 107. Unlike createOrder and loadProducts, this calls ServerApi on the calling
     * thread.
     */
    private void requestUserInfo() {
        JSONObject jO = new JSONObject();
        jO.put("mac_address", DeviceUtils.getUmid(this));
        jO.put("is_login", LoginPrefs.getHasLogin(this));
        jO.put("user_id", LoginPrefs.getUserId(VipPayActivity.this));
        jO.put("organization_id", LoginPrefs.getOrganizationId(VipPayActivity.this));

        ServerApi.getInstance().checkOrganizationValid(jO.toJSONString(), apiHandler, VipPayActivity.this);
    }

    /**
     * Rebuilds both maps and the three plan cards from vip_list entries 0, 1 and 2, in that order.
     * discount_price is the shown price. number_of_days, held in priceOld and in the card's tag,
     * is the day count, and the per-day text is price divided by days. Example: 298 over 365 is
     * about 0.816, passed to formatTwoDecimals. The price label truncates through an int cast, so
     * 29.9 shows as 29. A day count of 0 makes the double division give Infinity or NaN.
     */
    private void fillProducts(JSONArray vipList, String tip){
        productIds.clear();
        productPrices.clear();

        tipText.setText(tip);

        //初始化数据
        JSONObject product = vipList.getJSONObject(0);
        double priceNew = PhoneUtils.parseDoubleSafe(product.get("discount_price").toString());
        double priceOld = PhoneUtils.parseDoubleSafe(product.get("number_of_days").toString());
        String des = PhoneUtils.formatTwoDecimals(priceNew / priceOld);

        product0Price.setText((int)priceNew + " 元");
        product0Desc.setText(des + " 元/天");
        product0Layout.setTag(priceOld);

        // is_discounted must arrive as a boolean, or the cast throws and the remaining cards are
        // left unfilled.
        if((boolean)product.get("is_discounted"))
            product0Discount.setVisibility(View.VISIBLE);
        else
            product0Discount.setVisibility(View.GONE);

        // The id is cast to int, so it must arrive as an integer JSON value.
        productIds.put(0, (int)product.get("id"));
        productPrices.put(0, priceNew);

        product = vipList.getJSONObject(1);
        priceNew = PhoneUtils.parseDoubleSafe(product.get("discount_price").toString());
        priceOld = PhoneUtils.parseDoubleSafe(product.get("number_of_days").toString());
        product1Layout.setTag(priceOld);
        des = PhoneUtils.formatTwoDecimals(priceNew / priceOld);

        product1Price.setText((int)priceNew + " 元");
        product1Desc.setText(des + " 元/天");

        if((boolean)product.get("is_discounted"))
            product1Discount.setVisibility(View.VISIBLE);
        else
            product1Discount.setVisibility(View.GONE);

        productIds.put(1, (int)product.get("id"));
        productPrices.put(1, priceNew);

        product = vipList.getJSONObject(2);
        priceNew = PhoneUtils.parseDoubleSafe(product.get("discount_price").toString());
        priceOld = PhoneUtils.parseDoubleSafe(product.get("number_of_days").toString());
        des = PhoneUtils.formatTwoDecimals(priceNew / priceOld);

        product2Price.setText((int)priceNew + " 元");
        product2Desc.setText(des + " 元/天");
        product2Layout.setTag(priceOld);

        if((boolean)product.get("is_discounted"))
            product2Discount.setVisibility(View.VISIBLE);
        else
            product2Discount.setVisibility(View.GONE);

        productIds.put(2, (int)product.get("id"));
        productPrices.put(2, priceNew);

        // Ends by showing the renewal date for plan 2, matching the default selectedIndex. It does
        // not change which box is highlighted.
        updateDateResult(PhoneUtils.roundToInt(product2Layout.getTag().toString()));
    }

    /**
     * Chooses between four cases from the stored flags. Bought and expired shows the expiry plus
     * the non-member limit. Bought and active shows only the expiry. Not bought and expired shows
     * only the limit. Not bought and active shows a gifted expiry date. Every branch overwrites
     * the first setText.
     */
    private void updateExpireText(){

        limitText.setText("非会员，每天限外呼 10 次");

        if (LoginPrefs.getHasPay(this)) {
            String expInt = PhoneUtils.formatExpireDate(LoginPrefs.getExpireDate(this));

            if (LoginPrefs.getHasExpire(this))
                limitText.setText("到期日：" + expInt + "\n非会员，每天限外呼 10 次");
            else
                limitText.setText("到期日：" + expInt);
        } else {
            if (LoginPrefs.getHasExpire(this))
                limitText.setText("非会员，每天限外呼 10 次");
            else {
                String expInt = PhoneUtils.formatExpireDate(LoginPrefs.getExpireDate(this));

                limitText.setText("赠送到期日：" + expInt);
            }
        }
    }


    /**
     * When daysBetween from now to the stored expiry is 0 or less, the chosen days are added to
     * today. Otherwise they are added to a clone of the expiry, so expireDate itself does not
     * move. Example: with daysBetween at 10 and 31 days chosen, the date shown is expiry plus 31.
     * With the expiry already passed, it is today plus 31.
     */
    private void updateDateResult(int dateInt){
        Calendar dateResult;

        if(PhoneUtils.daysBetween(Calendar.getInstance().getTime(), expireDate.getTime()) <= 0){
            dateResult = Calendar.getInstance();
        }else {
            dateResult = (Calendar) expireDate.clone();
        }

        dateResult.add(Calendar.DATE, dateInt);

        dateResultText.setText(PhoneUtils.formatYearChineseDate(dateResult) + "，实际续期 "+ dateInt + " 天");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound before listeners reference them, and the plan list
        // request starts last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_pay);

        initViews();
        initListeners();

        loadProducts();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // extras is null-checked below, so a missing result Intent skips the 807 branch.
        BaseBundle extras = PhoneUtils.getIntentExtras(data);

        switch (requestCode) {
            case 807:
                // Only DataChanged "Y" from the QR screen refreshes user info. finishOnResult is
                // set false, so the screen stays open and shows the new expiry.
                if (extras != null && ((String) extras.getString("DataChanged")).equals("Y")) {
                    finishOnResult = false;
                    requestUserInfo();
                }
                break;
        }
    }


    @Override
    public void onBackPressed() {
        finishOnResult = true;
        requestUserInfo();
    }

}
