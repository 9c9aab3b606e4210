package t3.utils.userrolemanagement.containers;

/**
 * A privilege action, such as "find" or "insert", by its name.
 */
public class Action {
    private final String name;

    public Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // The bare name, which is null when constructed with null.
        return name;
    }
}
