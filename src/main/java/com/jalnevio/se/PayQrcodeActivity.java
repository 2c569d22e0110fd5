/*
 * Shows a payment screen for one order: the amount due, a label and colour chosen by the "Type"
 * extra, and a QR code drawn from the "Url" extra. onCreate copies the extras into fields, then
 * initViews fills the views and bindButtons wires the three buttons. The OK and Close buttons mark
 * the result as data-changed and finish. The back key is swallowed, so the buttons are the way
 * out. When the activity is finishing, onPause cancels the timers and removes the extras from its
 * intent.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class PayQrcodeActivity extends AppCompatActivity {

    private int orderId;
    private String orderNumber;
    private TextView totalView, typeView;
    private ImageView qrcodeView;
    private Timer refreshTimer;
    TimerTask refreshTimerTask;
    private String payType, qrcodeUrl;
    private double payTotal;

    private final Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            Bundle bundle = msg.getData();
            switch(msg.what) {
                case 999: //连接失败
                    ToastUtils.createErrorToast(PayQrcodeActivity.this,"连接失败！",Toast.LENGTH_LONG, true).show();
                    break;
                case 998: //连接超时
                    ToastUtils.createErrorToast(PayQrcodeActivity.this,"连接超时！",Toast.LENGTH_LONG, true).show();
                    break;
                case 997: //用户未登录
                    ToastUtils.createErrorToast(PayQrcodeActivity.this,"请重新登录！",Toast.LENGTH_LONG, true).show();
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), LoginActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Because super.onBackPressed() is not called, the system back action neither finishes the
     * activity nor returns a result.
     */
    @Override
    public void onBackPressed() {
        // 屏蔽返回键
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_qrcode);

        Intent intent = getIntent();
        payType = intent.getStringExtra("Type");
        // Missing numeric extras fall back to 0, so a missing total displays as 0.0 and a missing
        // order id as 0.
        payTotal = intent.getDoubleExtra("PayTotal", 0);
        orderId = intent.getIntExtra("OrderId", 0);
        orderNumber = intent.getStringExtra("OrderNumber");
        qrcodeUrl = intent.getStringExtra("Url");

        initViews();
        bindButtons();
    }

    private void initViews() {
        totalView = (TextView) findViewById(R.id.tvPayTotal);
        typeView = (TextView) findViewById(R.id.tvType);
        qrcodeView = (ImageView) findViewById(R.id.ivQrcode);

        // The double is concatenated with its default string form, so 12.5 shows as "12.5" and 10
        // shows as "10.0".
        totalView.setText("待支付金额：￥" + payTotal);
        // Only the exact string "A" selects the blue branch; any other value, including "a", gets
        // the green label.
        if (payType.equals("A")) {
            typeView.setText("请用支付宝扫码支付");
            typeView.setTextColor(getResources().getColor(R.color.bluePrimaryDark));
        }
        else {
            typeView.setText("请用微信扫码支付");
            typeView.setTextColor(getResources().getColor(R.color.greenPrimaryDark));
        }
        // An 800 by 800 image is requested; the final size comes from the matrix that
        // createQrBitmap receives.
        Bitmap bitmap = createQrBitmap(qrcodeUrl, 800,800);
        qrcodeView.setImageBitmap(bitmap);
    }

    private void bindButtons() {
        findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (PhoneUtils.isNotFastClick())
                    startOrderQuery();
            }
        });

        findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    PhoneUtils.setDataChangedResult(PayQrcodeActivity.this);
                    finish();
                }
            }
        });

        findViewById(R.id.tvClose).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    PhoneUtils.setDataChangedResult(PayQrcodeActivity.this);
                    finish();
                }
            }
        });
    }

    //二维码生成小程序,生成的bitmap已铺满整个画布
    public Bitmap createQrBitmap(String text, int width, int height) {
        QRCodeWriter writer = new QRCodeWriter();
        Bitmap bm = null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // ZXing otherwise adds a border of blank modules around the code; a margin of 0
            // removes it.
            hints.put(EncodeHintType.MARGIN, 0);
            //生成二维码矩阵信息
            BitMatrix bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE,width , height, hints);
            // The dimensions are read back from the matrix instead of trusting the arguments, so
            // the pixel array and bitmap always match what was actually encoded.
            width = bitMatrix.getWidth();
            height = bitMatrix.getHeight();
            //定义数组长度为矩阵高度*矩阵宽度，用于记录矩阵中像素信息
            int[] pixels = new int[width * height];
            // Pixels are stored row by row: with width 800, the module at x=3, y=2 lands at index
            // 2*800+3 = 1603.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Set modules become opaque black and clear ones opaque white, with alpha
                        // ff, so the image has no transparent areas.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            //创建bitmap对象,并设定样式与宽高
            bm = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
            //将像素矩阵绘制为bitmap矩阵
            bm.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            // On failure the method returns null, and setImageBitmap(null) leaves the ImageView
            // without an image.
            e.printStackTrace();
        }
        return bm;
    }

    private void startOrderQuery() {
        new Thread() {
            @Override public void run() {
                if (orderId > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("orderId", orderId);
                    jsonObject.put("orderNumber", orderNumber);
                }
            }
        }.start();
    }

    /**
     * Each reference is nulled after being cancelled, so calling this again does nothing.
     */
    private void cancelTimers() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }
    }

    @Override
    protected void onPause() {
        //销毁Activity才清空存储值
        if (isFinishing()) {
            cancelTimers();
            // The extras are removed from this activity's own intent, so later calls to
            // getIntent() here no longer carry them.
            Intent intent = getIntent();
            intent.removeExtra("Type");
            intent.removeExtra("PayTotal");
            intent.removeExtra("OrderId");
            intent.removeExtra("OrderNumber");
            intent.removeExtra("Url");
        }
        super.onPause();
    }
}
