package transcode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import options.Options;

import resource.Resource;

import bytes.BytesResource;

import java.io.ByteArrayOutputStream;

/**
 * An {@link ResourceTranscoder} that converts {@link Bitmap}s to byte arrays using
 * {@link Bitmap#compress(android.graphics.Bitmap.CompressFormat, int, java.io.OutputStream)} with the given
 * {@link Bitmap.CompressFormat} and quality parameters.
 */
public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
  private final Bitmap.CompressFormat format;
  /**
   * Passed to compress unchanged. The constructor does no range check.
   */
  private final int quality;

  /**
   * Defaults to using {@link android.graphics.Bitmap.CompressFormat#JPEG} and a quality of 100.
   */
  public BitmapBytesTranscoder() {
    this(Bitmap.CompressFormat.JPEG, 100);
  }

  /**
   * Constructor for {@link BitmapBytesTranscoder} that allows overriding the default compression
   * format and quality values.
   *
   * @param format The {@link android.graphics.Bitmap.CompressFormat}.
   * @param quality  A value between [0-100] to represent the output stream quality. 0 for
   *                 smallest size, 100 for max quality.
   */
  public BitmapBytesTranscoder(@NonNull Bitmap.CompressFormat format, int quality) {
    this.format = format;
    this.quality = quality;
  }

  @Nullable
  @Override
  public Resource<byte[]> transcode(@NonNull Resource<Bitmap> toTranscode, @NonNull Options options) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Compression has to run before recycle(), while the bitmap is still live.
    toTranscode.get().compress(format, quality, os);
    // The input resource is released here, so callers must not use toTranscode afterwards. The
    // result wraps a new byte array that does not depend on the bitmap.
    toTranscode.recycle();
    return new BytesResource(os.toByteArray());
  }
}
