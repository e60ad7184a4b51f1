/*
 * Holds a name, value and action fixed at construction; the loader makes one per meta tag, and one
 * per menu tag with its label as the value.
 */
package unnamed;

/**
 * One meta entry of a page: a name, its value and the action to run with it
 * (such as "sessiontimeout" or "onbackground").
 */
public class MetaEntry
{
	private final String name;
	private final String value;
	private final String action;

	public MetaEntry(String name, String value, String action)
	{
		this.name	= name;
		this.value	= value;
		this.action	= action;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getAction()
	{
		return action;
	}
}
