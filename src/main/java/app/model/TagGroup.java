/*
 * Holds one tag group's id, business id, name and display index as Strings.
 */
package app.model;

/**
 * A group of other tags (tags_group row).
 */
public class TagGroup {
    private String id;
    private String businessId;
    private String name;
    /**
     * A String, so sorting groups by it compares text, and 10 comes before 9 unless the caller
     * parses it first.
     */
    private String showIndex;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowIndex() {
        return showIndex;
    }

    public void setShowIndex(String showIndex) {
        this.showIndex = showIndex;
    }
}
