package unnamed;

/**
 * One value of a tag-tree attribute, text or bytes. Minimal form; the transport area writes the
 * full one.
 */
public class Token
{
	public String text;
	public byte[] bytes;
}
