/*
 * Shows the outcome of a WeChat payment that the WeChat SDK hands back to this screen. onCreate
 * builds the result view and creates the SDK API with the shared app id, then passes the launching
 * intent to it; onNewIntent does the same for later intents. The SDK calls back into onResp, which
 * sets the icon and message for the result code.
 */
package com.jalnevio.se.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.jalnevio.se.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.util2.WxShare;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private ImageView resultImage;
	private TextView resultText;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(@NonNull Message msg) {
		}
	};

	private IWXAPI wxApi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wechat_pay_result);
		resultImage = findViewById(R.id.ivContent);
		resultText = findViewById(R.id.tvResult);
		wxApi = WXAPIFactory.createWXAPI(this, WxShare.getAppId());
		// Parses the intent and calls onReq or onResp on this activity, so the views must already
		// be found.
		wxApi.handleIntent(getIntent(), this);
		findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent makes later getIntent calls return this newest one.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// These are WeChat SDK codes: 0 is success, -1 a general error, -2 a user cancel, -4 a
		// denied request.
		switch (resp.errCode){
			case -4:
				resultImage.setImageResource(R.mipmap.tip_pay_fail);
				resultText.setText("付款拒绝！");
				break;
			case -2:
				resultImage.setImageResource(R.mipmap.tip_pay_fail);
				resultText.setText("付款取消！");
				break;
			case -1:
				resultImage.setImageResource(R.mipmap.tip_pay_fail);
				resultText.setText("付款失败！");
				break;
			case 0:
				resultImage.setImageResource(R.mipmap.tip_pay_success);
				resultText.setText("付款成功！");
				break;
			default:
				// Any other code only shows its number in a toast and leaves the views unchanged.
				Toast.makeText(this, String.valueOf(resp.errCode), Toast.LENGTH_LONG).show();
				break;
		}
	}
}
