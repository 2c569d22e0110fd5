/*
 * Holds one tag value's id, business id, group id and name as Strings set and read back unchanged.
 */
package app.model;

/**
 * An other tag (tags_value row).
 */
public class TagValue {
    private String id;
    private String businessId;
    /**
     * The same String type as TagGroup's id; nothing here checks that such a group exists.
     */
    private String groupId;
    private String name;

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

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
