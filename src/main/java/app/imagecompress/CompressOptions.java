/*
 * Holds compression settings that can only be created through Builder, because the constructor is
 * private.
 */
package app.imagecompress;

import android.net.Uri;

public class CompressOptions {
    /**
     * CompressTask reads this as a size limit in KB, so the default 100 means sources over 102400
     * bytes are recompressed.
     */
    private int quality = 100;
    private Uri uri;
    private boolean usePng = false;

    public int getQuality() {
        return quality;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isUsePng() {
        return usePng;
    }

    public void setUsePng(boolean usePng) {
        this.usePng = usePng;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    private CompressOptions() {

    }

    public static class Builder {
        private CompressOptions options;

        public Builder() {
            this.options = new CompressOptions();
        }

        /**
         * Returns the same instance each time, so setters called after build still change it.
         */
        public CompressOptions build() {
            return options;
        }

        public Builder setUsePng(boolean usePng) {
            this.options.setUsePng(usePng);
            return this;
        }

        public Builder setQuality(int quality) {
            this.options.setQuality(quality);
            return this;
        }
    }
}
