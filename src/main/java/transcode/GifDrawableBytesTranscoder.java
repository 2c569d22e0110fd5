package transcode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import imageutil.ByteBufferUtils;

import options.Options;

import resource.Resource;

import bytes.BytesResource;

import gif.GifDrawable;

/**
 * An {@link ResourceTranscoder} that converts {@link GifDrawable}s to byte arrays by returning the underlying gif data
 * from {@link GifDrawable#getBuffer()}.
 */
public class GifDrawableBytesTranscoder implements ResourceTranscoder<GifDrawable, byte[]> {
  @Nullable
  @Override
  public Resource<byte[]> transcode(@NonNull Resource<GifDrawable> resource, @NonNull Options options) {
    GifDrawable gifData = resource.get();
    // Returns the drawable's stored bytes without re-encoding. Unlike BitmapBytesTranscoder, this
    // does not recycle the input resource.
    return new BytesResource(ByteBufferUtils.toBytes(gifData.getBuffer()));
  }
}
