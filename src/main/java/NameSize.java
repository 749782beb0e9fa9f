/**
 * Holds a name with its size in one public object.
 */
public final class NameSize {
    public String name;
    public int size;

    NameSize(String name, int size) {
        this.name = name;
        this.size = size;
    }
}
