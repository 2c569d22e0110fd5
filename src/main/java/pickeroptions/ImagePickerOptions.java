/*
 * Image-picker settings that can be filled only through the nested builder; of its fields, only
 * maxCount can be read from outside the class.
 */
package pickeroptions;

/**
 * How many images a pick takes (maxCount) and how the picker screen is laid out.
 */
public class ImagePickerOptions {
    /**
     * All counts read 0, and showCamera reads false, for any builder setter that is never called;
     * no range is checked.
     */
    private int maxCount;
    private int minCount;
    private int columnCount;
    private int spanCount;
    private boolean showCamera;

    public int getMaxCount() {
        return maxCount;
    }

    public static class ImagePickerOptionsBuilder {
        /**
         * The builder writes straight into this one instance, and build hands out that same
         * instance, so setter calls made after build still change options already returned.
         */
        private final ImagePickerOptions options = new ImagePickerOptions();

        public ImagePickerOptionsBuilder setMaxCount(int maxCount) {
            options.maxCount = maxCount;
            return this;
        }

        public ImagePickerOptionsBuilder setMinCount(int minCount) {
            options.minCount = minCount;
            return this;
        }

        public ImagePickerOptionsBuilder setColumnCount(int columnCount) {
            options.columnCount = columnCount;
            return this;
        }

        public ImagePickerOptionsBuilder setSpanCount(int spanCount) {
            options.spanCount = spanCount;
            return this;
        }

        public ImagePickerOptionsBuilder setShowCamera(boolean showCamera) {
            options.showCamera = showCamera;
            return this;
        }

        public ImagePickerOptions build() {
            return options;
        }
    }
}
