/*
 * Re-exports drawable ids of the app's R class as static constants, so file picker code can refer
 * to them without importing R. Several constants point at different drawables for the same kind of
 * entry, such as an unknown file or a folder, and the caller picks which to show.
 */
package app.resources;

import com.jalnevio.se.R;

/**
 * File picker icons.
 */
public class DrawableIds {
    public static final int filepicker_icon_unknown_file = R.drawable.filepicker_icon_unknown_file;
    public static final int filepicker_icon_filetype_unknown = R.drawable.filepicker_icon_filetype_unknown;
    public static final int filepicker_filetype_unknown = R.drawable.filepicker_filetype_unknown;
    public static final int filepicker_img_fileico_word = R.drawable.filepicker_img_fileico_word;
    public static final int filepicker_img_fileico_txt = R.drawable.filepicker_img_fileico_txt;
    public static final int filepicker_img_fileico_music = R.drawable.filepicker_img_fileico_music;
    public static final int filepicker_icon_folder = R.drawable.filepicker_icon_folder;
    public static final int filepicker_icon_folder_micro = R.drawable.filepicker_icon_folder_micro;
    public static final int filepicker_filetype_folder = R.drawable.filepicker_filetype_folder;
    /**
     * The name is spelled as it stands in the resource, and the constant must keep that spelling
     * to match R.
     */
    public static final int filepicker_icon_folder_smiple = R.drawable.filepicker_icon_folder_smiple;
    public static final int filepicker_icon_sdcard = R.drawable.filepicker_icon_sdcard;
    public static final int filepicker_icon_external_sdcard = R.drawable.filepicker_icon_external_sdcard;
}
