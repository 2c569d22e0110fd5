package transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import imageutil.ResourcesWrapper;

import options.Options;

import resource.Resource;

import app.image.reader.DrawableResourceFactory;

/**
 * An {@link ResourceTranscoder} that converts {@link Bitmap}s
 * into {@link BitmapDrawable}s by obtaining a {@link android.content.res.Resources} object to use in constructing the
 * {@link BitmapDrawable}.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
  private final Resources resources;

  public BitmapDrawableTranscoder(@NonNull Resources resources) {
    // Unwrapped once at construction, so every drawable is built with the unwrapped Resources.
    this.resources = ResourcesWrapper.unwrap(resources);
  }

  @Nullable
  @Override
  public Resource<BitmapDrawable> transcode(@NonNull Resource<Bitmap> toTranscode,
      @NonNull Options options) {
    // Building the drawable, and any null result allowed by the interface, is left to
    // DrawableResourceFactory.
    return DrawableResourceFactory.toDrawable(resources, toTranscode);
  }
}
