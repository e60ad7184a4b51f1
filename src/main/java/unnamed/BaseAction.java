package unnamed;

/**
 * An analytics event of a fixed kind, named by getActionName(); T is the event's own class.
 */
public abstract class BaseAction<T extends BaseAction<T>>
{
	abstract String getActionName();
}
