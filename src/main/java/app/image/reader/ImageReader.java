/*
 * Reads an image's EXIF orientation and format through a list of Glide header parsers and decodes
 * it into a Bitmap, from either an InputStream or a ParcelFileDescriptor. Each implementation
 * wraps its source in a Glide rewinder, so header parsing and decoding can read the same source in
 * turn. The byte array pool is passed to Glide's parser utilities, which use it for temporary
 * buffers.
 */
package app.image.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads image header data and decodes bitmaps from various sources.
 */
interface ImageReader {
    int getOrientation() throws IOException;

    @Nullable
    Bitmap decode(BitmapFactory.Options options);

    ImageHeaderParser.ImageType getImageType() throws IOException;

    void close();

    static final class StreamReader implements ImageReader {
        private final pool.ByteArrayPool byteArrayPool;
        private final List<ImageHeaderParser> parsers;
        /**
         * Built over the stream with the same pool; every operation below reads through this
         * rewinder instead of the raw stream.
         */
        private final com.bumptech.glide.load.data.InputStreamRewinder rewinder;

        StreamReader(InputStream is, List<ImageHeaderParser> parsers,
                            pool.ByteArrayPool byteArrayPool) {
            this.byteArrayPool = util.ResourcesWrapper.checkNotNull(byteArrayPool);
            this.parsers = util.ResourcesWrapper.checkNotNull(parsers);
            rewinder = new com.bumptech.glide.load.data.InputStreamRewinder(is, byteArrayPool);
        }

        @Override
        public void close() {
            rewinder.c();
        }

        @Override
        public int getOrientation() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getOrientation(parsers, rewinder.a(), byteArrayPool);
        }

        @Nullable
        @Override
        public Bitmap decode(BitmapFactory.Options options) {
            // Returns null when BitmapFactory cannot decode the data, and also when
            // options.inJustDecodeBounds is set, in which case only the size fields of options are
            // filled.
            return BitmapFactory.decodeStream(rewinder.a(), null, options);
        }

        @Override
        public ImageHeaderParser.ImageType getImageType() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getType(parsers, rewinder.a(), byteArrayPool);
        }
    }

    /**
     * API 21 is required by Glide's ParcelFileDescriptorRewinder.
     */
    @RequiresApi(21)
    final class FileDescriptorReader implements ImageReader {
        private final pool.ByteArrayPool byteArrayPool;
        private final List<ImageHeaderParser> parsers;
        private final ParcelFileDescriptorRewinder rewinder;

        FileDescriptorReader(ParcelFileDescriptor fileDescriptor, List<ImageHeaderParser> parsers,
                                    pool.ByteArrayPool byteArrayPool) {
            this.byteArrayPool = util.ResourcesWrapper.checkNotNull(byteArrayPool);
            this.parsers = util.ResourcesWrapper.checkNotNull(parsers);
            rewinder = new ParcelFileDescriptorRewinder(fileDescriptor);
        }

        @Override
        public void close() {
            // Do nothing, this class doesn't manage resources.
        }

        @Override
        public int getOrientation() throws IOException {
            // Passes the rewinder itself rather than a stream, so Glide's utility can reposition
            // the descriptor for each parser it tries.
            return com.bumptech.glide.load.ImageHeaderParserUtils.getOrientation(parsers, rewinder, byteArrayPool);
        }

        @Nullable
        @Override
        public Bitmap decode(BitmapFactory.Options options) {
            FileDescriptor fileDescriptor = rewinder.a().getFileDescriptor();
            // Decodes straight from the descriptor; like decodeStream, it returns null on
            // undecodable data or on a bounds-only decode.
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        }

        @Override
        public ImageHeaderParser.ImageType getImageType() throws IOException {
            return com.bumptech.glide.load.ImageHeaderParserUtils.getType(parsers, rewinder, byteArrayPool);
        }
    }
}
