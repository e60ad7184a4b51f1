/*
 * Base for named analytics events that carry JSON attributes; subclasses supply only the name.
 */
package unnamed;

/**
 * A named analytics event whose attributes are kept as JSON (JsonBacked); each subclass gives
 * its event name.
 */
public abstract class BaseAction<T extends BaseAction> extends JsonBacked<T> {

    abstract String getActionName();
}
