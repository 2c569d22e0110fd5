// Stand-in for the WeChat OpenSDK's WXImageObject: an image to share (never sent, so the bitmap is not kept).
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public WXImageObject(Bitmap bitmap) {
    }
}
