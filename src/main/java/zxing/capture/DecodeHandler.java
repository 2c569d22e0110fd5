/*
 * Runs on DecodeThread's looper and handles one preview frame per code 2 message. It rotates the
 * luminance plane and crops it to the activity's scan rectangle. Depending on the activity's mode,
 * it then decodes a barcode with ZXing or passes a bitmap to OcrClient. The outcome goes back to
 * the capture handler as code 4 with the Result, or as code 3 to ask for the next frame. Code 7
 * quits the looper.
 */
package zxing.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zl.tesseract.scanner.ScannerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;

import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import ocr.OcrClient;

final class DecodeHandler extends Handler {

  private final ScannerActivity activity;
  private byte[] yuvBuffer;
  private final MultiFormatReader multiFormatReader;
  private final Map<DecodeHintType, Object> hints;
  DecodeHandler(ScannerActivity activity) {
    this.activity = activity;
    multiFormatReader = new MultiFormatReader();

    // The hints restrict decoding to CODE_39, CODE_128 and QR_CODE, ask for the slower and more
    // thorough search, and read text as UTF-8.
    hints = new Hashtable<>();
    hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    Collection<BarcodeFormat> decodeFormats = new ArrayList<>();
    decodeFormats.add(BarcodeFormat.CODE_39);
    decodeFormats.add(BarcodeFormat.CODE_128);
    decodeFormats.add(BarcodeFormat.QR_CODE);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
  }

  /**
   * Rotates the frame, then decodes the crop area as a barcode or runs OCR on it,
   * and reports the outcome to the capture handler.
   * @param data data
   * @param width width
   * @param height height
   */
  private void decode(byte[] data, int width, int height) {
    // The buffer is reused across frames and reallocated only when a larger frame arrives.
    // Clearing it leaves zeros wherever a short data array supplies no bytes.
    if (yuvBuffer == null) {
      yuvBuffer = new byte[width * height];
    } else if (yuvBuffer.length < width * height) {
      yuvBuffer = new byte[width * height];
    }
    Arrays.fill(yuvBuffer, (byte) 0);

    // Copies only the first width*height bytes, which is the Y plane, rotating it 90 degrees
    // clockwise into an image height wide and width tall. For width 4 and height 3, pixel x=0, y=0
    // goes to xx=2, yy=0, which is index 0*3+2 = 2, the top-right corner.
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int i = y * width + x;
        if (i >= data.length) {
          break;
        }
        int xx = height - y - 1;
        int yy = x;
        yuvBuffer[yy * height + xx] = data[i];
      }
    }
    Result result = null;
    try {
      Rect crop = activity.getCropRect();
      // With no crop rectangle the method returns before sending either code, so the capture
      // handler receives nothing for this frame.
      if (crop == null) {
        return;
      }

      // Go ahead and assume it's YUV rather than die.
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuvBuffer, height, width,
              crop.left, crop.top, crop.width(), crop.height(), false);

      if (activity.isZxingMode()) {
        BinaryBitmap bitmapZx = new BinaryBitmap(new HybridBinarizer(source));
        result = multiFormatReader.decode(bitmapZx, hints);

        // A second pass with GlobalHistogramBinarizer is tried when the hybrid pass returns null.
        if(result == null){
          BinaryBitmap bitmapZx2 = new BinaryBitmap(new GlobalHistogramBinarizer(source));
          result = multiFormatReader.decode(bitmapZx2, hints);
        }
      } else {
        // ocr
        SharedPreferences prefs = activity.getSharedPreferences("ScannerConfig", Context.MODE_PRIVATE);
        // When the preferences hold no value, the token defaults to an empty string and the
        // phone-only flag defaults to true.
        String token = prefs.getString("TOKEN", "");
        boolean isOnlyPhone = prefs.getBoolean("ONLY_PHONE", true);
        OcrClient client2 = OcrClient.getInstance();
        Bitmap bitmap = source.g();
        String ocrResult = client2.recognize(bitmap, token, isOnlyPhone);

        if (!TextUtils.isEmpty(ocrResult)) {
          result = new Result(ocrResult, null, null, null);
        }
        if (result != null) {
          try {
            // Any exception here is ignored, so a recognized result is still reported.
            result.j(bitmap);
          } catch (Exception e) {
            //ignore
          }
        }
      }
    } catch (Exception re) {
      // no result for this frame
    } finally {
      // Resetting the reader in finally clears its state whether the frame succeeded, failed or
      // returned early.
      multiFormatReader.reset();
    }

    if (result != null) {
      Message message = Message.obtain(activity.getCaptureHandler(), 4, result);
      message.sendToTarget();
    } else {
      Message message = Message.obtain(activity.getCaptureHandler(), 3);
      message.sendToTarget();
    }
  }

  @Override
  public void handleMessage(Message message) {
    switch (message.what) {
      case 2:
        byte[] data = (byte[]) message.obj;
        // arg1 and arg2 carry the frame's width and height.
        decode(data, message.arg1, message.arg2);
        break;
      case 7:
        Looper looper = Looper.myLooper();
        if (looper != null) {
          // Quitting ends Looper.loop in DecodeThread.run, which lets the join in
          // quitSynchronously return.
          looper.quit();
        }
        break;
    }
  }
}
