/**
 * Holds a menu entry's name with its priority, which orders the menu.
 */
public final class NameSize {
    public String name;
    public int priority;

    NameSize(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }
}
