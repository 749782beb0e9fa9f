/**
 * Pairs a string key with a string value in two mutable fields.
 */
final class KeyValue {
    String key;
    String value;

    KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
