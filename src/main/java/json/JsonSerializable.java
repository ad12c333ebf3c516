package json;

/**
 * A value that writes itself as JSON text; Json.toJson uses it before the Map and List forms.
 */
public interface JsonSerializable {
    String toJson();
}
