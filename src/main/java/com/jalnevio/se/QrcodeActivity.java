/*
 * Opens the camera as soon as the screen is created and, when a photo comes back, tries to read a
 * QR code from it before finishing. onCreate starts the capture with request code 1, and
 * onActivityResult does the decoding without checking that code. The caller gets RESULT_OK
 * whenever a photo was taken, with the outcome in result_type.
 */
package com.jalnevio.se;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫二维码：拍照后识别二维码，返回 result_type 1 和 result_string；识别失败返回 result_type 2。
 */
public class QrcodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or one with no extras, finishes without setResult, so the caller
        // sees the default RESULT_CANCELED and no data.
        if (resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            finish();
            return;
        }
        Intent result = new Intent();
        try {
            // With no output URI given, the camera returns only a small bitmap in the "data"
            // extra, so the code is read from that reduced image.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            // One ARGB int per pixel, row by row, with the width as the row stride, which is the
            // layout RGBLuminanceSource expects.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            Result code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
            result.putExtra("result_type", 1);
            result.putExtra("result_string", code.getText());
        } catch (Exception e) {
            result.putExtra("result_type", 2);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
