/*
 * Shares a bitmap or a web page link to a WeChat chat through the WeChat open SDK. Each share
 * creates an IWXAPI for appId and stops with an error toast if WeChat is not installed. It then
 * builds a WXMediaMessage and sends it as a SendMessageToWX request to the session scene.
 */
package app.util2;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxShare {

    private static String appId = "YOUR_WECHAT_APP_ID";

    /**
     * Encodes bmp as PNG bytes; with isRecycle true the bitmap is recycled afterwards, so the
     * caller must not use it again.
     */
    public static byte[] compressToPng(android.graphics.Bitmap bmp, boolean isRecycle) {
        android.graphics.Bitmap output = bmp;
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        output.compress(Bitmap.CompressFormat.PNG, 100, o);
        if (isRecycle) {
            output.recycle();
        }

        byte[] bytes = o.toByteArray();
        try {
            o.close();
        } catch (Exception e) {

        }

        return bytes;
    }

    /**
     * Appends the current time in milliseconds to type, e.g. "imgshareappdata" followed by the
     * digits; a null type gives only the digits.
     */
    private static String makeTransactionId(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public static String getAppId() {
        return appId;
    }

    public static void shareImageToWeChat(Context context, android.graphics.Bitmap bmp) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId);

        // 判断是否安装了微信客户端
        if (!api.isWXAppInstalled()) {
            ToastUtils.createErrorToast(context, "您还没有安装微信！", Toast.LENGTH_LONG, true).show();
            return;
        }

        WXImageObject imgObj = new WXImageObject(bmp);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // The thumbnail is scaled to 120x150 before bmp is recycled, because a recycled bitmap can
        // no longer be read; the caller's bitmap is unusable after this method.
        android.graphics.Bitmap thumbImg = android.graphics.Bitmap.createScaledBitmap(bmp, 120, 150, true);
        bmp.recycle();
        msg.thumbData = WxShare.compressToPng(thumbImg, true);   //设置缩略图


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = WxShare.makeTransactionId("imgshareappdata");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    public static void shareWebpageToWeChat(Context context, String url, String title, String description, Bitmap bitmap) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId);

        // 判断是否安装了微信客户端
        if (!api.isWXAppInstalled()) {
            ToastUtils.createErrorToast(context, "您还没有安装微信！", Toast.LENGTH_LONG, true).show();
            return;
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        msg.setThumbImage(bitmap);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A fixed transaction string, unlike the time-based one used for image shares; the bitmap
        // passed in is not recycled here.
        req.transaction = "webpage";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
