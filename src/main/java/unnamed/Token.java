/*
 * Holds either a string or a byte array, fixed at construction, with the kind code telling which
 * one. Each getter checks the kind and throws AccessException code 12 for the wrong one, so
 * callers test getKind first.
 */
package unnamed;

/**
 * One piece of an attribute value: text (kind 1) or opaque bytes (kind 5), the same kind codes
 * as Compound's payload. Reading the other kind throws code 12.
 */
public class Token
{
	private final int kind;
	final String text;
	private final byte[] bytes;

	public Token(String text)
	{
		this.kind = 1;
		this.text = text;
		this.bytes = null;
	}

	public Token(byte[] bytes)
	{
		this.kind = 5;
		this.text = null;
		this.bytes = bytes;
	}

	public int getKind()
	{
		return kind;
	}

	public String getText() throws AccessException
	{
		if (kind != 1) { throw new AccessException(12); }
		return text;
	}

	public byte[] getBytes() throws AccessException
	{
		if (kind != 5) { throw new AccessException(12); }
		return bytes;
	}
}
