/*
 * Abstract base that stores an integer type, readable through getType.
 */
package unnamed;

public abstract class Node
{
	protected int type;

	public int getType()
	{
		return type;
	}
}
