/*
 * Immutable pair of a display name and an id, both fixed by the constructor, with no setters.
 */
package app.model;

/**
 * An other tag as the tag pickers list it: its name and its tags_value id.
 */
public class TagItem {
    private String name;
    private String id;

    public TagItem(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
