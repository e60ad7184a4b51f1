/*
 * Abstract base that gives each subclass a package-visible JsonValues holder field.
 */
package unnamed;

public abstract class JsonBacked<T extends JsonBacked> {
    JsonValues json;
}
