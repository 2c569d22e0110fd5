/*
 * Holds one tag's id, name, color and two flags, all as Strings set and read back unchanged.
 */
package app.model;

/**
 * A status or willing tag (track_tags row).
 */
public class TagInfo {
    private String tagsId;
    private String tagsName;
    /**
     * Stored as text and not parsed or checked here.
     */
    private String tagsColor;
    /**
     * isWilling and isUse are text flags, not booleans, so a test must compare the exact stored
     * String; both are null when unset.
     */
    private String isWilling;
    private String isUse;

    public String getTagsId() {
        return tagsId;
    }

    public void setTagsId(String tagsId) {
        this.tagsId = tagsId;
    }

    public String getTagsName() {
        return tagsName;
    }

    public void setTagsName(String tagsName) {
        this.tagsName = tagsName;
    }

    public String getTagsColor() {
        return tagsColor;
    }

    public void setTagsColor(String tagsColor) {
        this.tagsColor = tagsColor;
    }

    public String getIsWilling() {
        return isWilling;
    }

    public void setIsWilling(String isWilling) {
        this.isWilling = isWilling;
    }

    public String getIsUse() {
        return isUse;
    }

    public void setIsUse(String isUse) {
        this.isUse = isUse;
    }
}
