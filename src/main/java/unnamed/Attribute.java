/*
 * Stores either a number or a text. type records which setter ran last (0 number, 1 text), and the
 * other getter throws code 12. A new instance reads as number 0.
 */
package unnamed;

public class Attribute
{
	private int type;
	private int number;
	private String text;

	public int getType()
	{
		return type;
	}

	public void setNumber(int number)
	{
		this.number = number;
		type = 0;
	}

	public void setText(String text)
	{
		this.text = text;
		type = 1;
	}

	public int getNumber() throws AccessException
	{
		if (type != 0) { throw new AccessException(12); }
		return number;
	}

	public String getText() throws AccessException
	{
		if (type != 1) { throw new AccessException(12); }
		return text;
	}
}
