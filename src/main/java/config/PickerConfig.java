/*
 * Carries the picker's options as one Serializable object so that it can travel in an Intent
 * extra. It holds only fields with their defaults, plus getters and setters, and checks nothing.
 */
package config;

import com.jalnevio.se.R;

import java.io.Serializable;

/**
 * Settings the file picker is started with, passed to FilePickerActivity as the "param" extra.
 * fileMode true picks files, false picks the current folder. With isGreater true only files of at
 * least fileSize bytes are listed, otherwise only files of at most fileSize.
 */
public class PickerConfig implements Serializable {
    private int themeId = R.style.AppTheme;
    private String title;
    private String path;
    private String[] fileTypes;
    private int iconType;
    private boolean multiMode;
    /**
     * Defaults to true, so a new config picks files unless setFileMode(false) is called.
     */
    private boolean fileMode = true;
    /**
     * For example, isGreater true with fileSize 1024 lists only files of 1024 bytes or more.
     */
    private boolean isGreater;
    private long fileSize;
    private boolean showHidden;
    private boolean showShortcuts = true;
    private boolean showHelp = true;
    private String addText;
    private int maxNum;
    private String emptySelectionHint;

    public int getThemeId() {
        return themeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String[] getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(String[] fileTypes) {
        this.fileTypes = fileTypes;
    }

    public int getIconType() {
        return iconType;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public boolean isFileMode() {
        return fileMode;
    }

    public void setFileMode(boolean fileMode) {
        this.fileMode = fileMode;
    }

    public boolean isGreater() {
        return isGreater;
    }

    public void setGreater(boolean greater) {
        isGreater = greater;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    public boolean isShowShortcuts() {
        return showShortcuts;
    }

    public boolean isShowHelp() {
        return showHelp;
    }

    public String getAddText() {
        return addText;
    }

    public int getMaxNum() {
        return maxNum;
    }

    public String getEmptySelectionHint() {
        return emptySelectionHint;
    }
}
