/*
 * Checked exception that carries an integer code and an optional message.
 */
package unnamed;

public class AccessException extends Exception
{
	private int code;
	public AccessException(int code)
	{
		this.code = code;
	}
	
	public AccessException(int code, String message)
	{
		super(message);
		this.code = code;
	}
}
