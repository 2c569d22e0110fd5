/*
 * Shows the user agreement text with two tappable links that open the service terms and the
 * privacy policy in WebActivity. Two buttons return the user's answer to the caller with result
 * code 701, "AgreementYES" or "AgreementNO" under the "Agreement" extra, and then close the
 * screen. Back is swallowed, so the screen can only be left through those buttons. An extra alert
 * line is shown when FirstRunPrefs reports the "needShowAgreement" key as not a first run.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.util2.FirstRunPrefs;
import app.util2.PhoneUtils;

public class AgreementActivity extends AppCompatActivity {
    private TextView contentView, alertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        setupContent();
        setupButtons();
    }

    private void setupButtons() {
        findViewById(R.id.tvNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("Agreement",
                        "AgreementNO");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // Both buttons use result code 701, so the caller tells accept from decline only
                // by the "Agreement" extra.
                setResult(701, intent);
                finish();
            }
        });

        findViewById(R.id.tvOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("Agreement",
                        "AgreementYES");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(701, intent);
                finish();
            }
        });
    }

    private void setupContent() {
        contentView = (TextView) findViewById(R.id.tvContent);
        alertView = (TextView) findViewById(R.id.tvAlert);

        // The alert is shown only when the "needShowAgreement" key is no longer in its first-run
        // state.
        if (!FirstRunPrefs.isFirstRun(this, "needShowAgreement"))
            alertView.setVisibility(View.VISIBLE);

        SpannableStringBuilder spb = new SpannableStringBuilder();
        spb.append("尊敬的用户，感谢您使用电销电话APP！\r\n\n在您使用我们的服务之前，请务必阅读并同意本《用户协议》及《隐私政策》中的所有条款。请您务必审慎阅读、充分理解本协议及隐私声明中的各条款内容，特别是免除或者限制责任的条款、管辖与法律适用条款，以及开通或者使用某项服务的附加条款。");
        // The span offsets are fixed character indices into the text above. Counting the two
        // characters of "\r\n" and the extra "\n", 43–49 covers 《用户协议》 and 50–56 covers 《隐私政策》,
        // including the book-title marks. Any edit to the text before them shifts the links.
        spb.setSpan(new ClickableSpan() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(AgreementActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://cc.company.example/static/html/service_se.html");
                    intent.putExtra("Title", AgreementActivity.this.getResources().getString(R.string.about_service));
                    startActivityForResult(intent, 104);
                }
            }

            // Colours the link with the primary colour and removes the default link underline.
            public void updateDrawState(TextPaint drawState) {
                super.updateDrawState(drawState);
                drawState.setColor(AgreementActivity.this.getResources().getColor(R.color.colorPrimary));
                drawState.setUnderlineText(false);
            }
        }, 43, 49, 0);
        spb.setSpan(new ClickableSpan() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(AgreementActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://cc.company.example/static/html/privacy_se.html");
                    intent.putExtra("Title", AgreementActivity.this.getResources().getString(R.string.about_privacy));
                    startActivityForResult(intent, 104);
                }
            }

            public void updateDrawState(TextPaint drawState) {
                super.updateDrawState(drawState);
                drawState.setColor(AgreementActivity.this.getResources().getColor(R.color.colorPrimary));
                drawState.setUnderlineText(false);
            }
        }, 50, 56, 0);
        // LinkMovementMethod is what passes taps on the text to the ClickableSpan objects; without
        // it the links cannot be clicked.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(spb, TextView.BufferType.SPANNABLE);
    }

    /**
     * The empty body ignores Back, so the caller always receives one of the two results.
     */
    @Override
    public void onBackPressed() {
    }
}
