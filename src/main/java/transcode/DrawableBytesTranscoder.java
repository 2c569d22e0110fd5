/*
 * Turns a Drawable resource into bytes by picking one of two delegate transcoders from the
 * drawable's runtime type. A BitmapDrawable's bitmap is wrapped in a new BitmapResource backed by
 * the shared pool and handed to the bitmap transcoder. A GifDrawable's original resource is
 * retyped and handed to the gif transcoder. Any other drawable yields null.
 */
package transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.image.reader.BitmapResource;

import options.Options;

import resource.Resource;

import pool.BitmapPool;

import gif.GifDrawable;

/**
 * An {@link ResourceTranscoder} that converts {@link android.graphics.drawable.Drawable}s to byte arrays using a
 * given pair of {@link ResourceTranscoder}s. If the {@link android.graphics.drawable.Drawable} is not supported return {@code null}.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {

    /**
     * Handed to BitmapResource.obtain when the drawable's bitmap is wrapped.
     */
    private final BitmapPool bitmapPool;
    /**
     * Receives the bitmap taken out of a BitmapDrawable.
     */
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    /**
     * Receives the original resource whenever it holds a GifDrawable.
     */
    private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(@NonNull BitmapPool bitmapPool,
                                   @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
                                   @NonNull ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    @Nullable
    public Resource<byte[]> transcode(@NonNull Resource<Drawable> toTranscode,
                                      @NonNull Options options) {
        Drawable drawable = toTranscode.get();
        // The bitmap transcoder needs a Resource<Bitmap>, so the bitmap is wrapped in a new
        // BitmapResource rather than passing the Drawable resource.
        if (drawable instanceof BitmapDrawable) {
            return bitmapTranscoder.transcode(
                    BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        }
        if (drawable instanceof GifDrawable) {
            // The original resource is passed on, only retyped, since it already holds the
            // GifDrawable.
            return gifTranscoder.transcode(castToGifResource(toTranscode), options);
        }

        // Any other drawable type is unsupported and returns null, which the transcoder contract
        // allows.
        return null;
    }

    /**
     * Java cannot cast Resource<Drawable> straight to Resource<GifDrawable>, so the cast passes
     * through the raw Resource type, with both warnings suppressed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    private static Resource<GifDrawable> castToGifResource(
            @NonNull Resource<Drawable> toTranscode) {
        // Only called after the drawable was checked to be a GifDrawable
        return (Resource<GifDrawable>) (Resource) toTranscode;
    }
}
