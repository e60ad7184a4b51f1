package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Holds child elements, subgroups and at most one payload, whose kind is recorded in kind.
 * <p>
 * A tag of the tag tree (the format Encoder writes; pages come back in it too). Reading a reply:
 * {@code Compound root = Compound.parse(bytes)} gives the root tag. For any tag:
 * <ul>
 * <li>{@code getId()} is its tag number and {@code getCategory()} its code page (tag 39 on page 0
 * is not tag 39 on page 1).</li>
 * <li>Attributes: {@code findValues(id)} gives the value pieces of the page-0 attribute id (null
 * when absent); {@code getElement(i)}/{@code elementCount()} walk all of them, each an Element
 * with {@code getId()}, {@code getCategory()} and {@code getText()} (its text pieces joined, so a
 * number is {@code Integer.parseInt(getElement(i).getText())}). A piece is a Token: text
 * ({@code getKind()} 1, {@code getText()}) or bytes (5, {@code getBytes()}).</li>
 * <li>Children in order: {@code getGroup(i)} for i below {@code groupCount()}. A child whose id is
 * Encoder.CONTENT (0) is content, not a tag: {@code getKind()} 1 gives {@code getValue()}, 5 gives
 * {@code getBytes()}. So the text of {@code <15>Title</15>} is {@code tag.getGroup(0).getValue()}.</li>
 * </ul>
 */
public class Compound extends Element
{
	/**
	 * 0 means number is readable and 1 means label. It starts at 0, so getNumber returns 0 before
	 * any setter runs.
	 */
	private int valueType = 0;
	private int number;
	private String label;
	/**
	 * Payload kind: 0 none, 1 value, 2 attribute, 4 element, 5 bytes. Each setter replaces the
	 * previous kind.
	 */
	private int kind = 0;
	private String value;
	private Attribute attribute;
	private Element element;
	private byte[] bytes;
	private Vector<Element> elements;
	private Vector<Compound> groups;
	
	public Compound(int type)
	{
		super(type);
		this.type = type;
		elements = new Vector<Element>();
		groups = new Vector<Compound>();
	}

	public void addElement(Element element)
	{
		elements.addElement(element);
	}

	public void addGroup(Compound group) throws AccessException
	{
		// Groups can only be added while no payload has been set.
		if (kind != 0) { throw new AccessException(12); }
		groups.addElement(group);
	}

	public void setAttribute(Attribute attribute)
	{
		this.attribute = attribute;
		kind = 2;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		kind = 5;
	}
	
	public void setNumber(int number)
	{
		this.number = number;
		valueType = 0;
	}

	public void setLabel(String label)
	{
		this.label = label;
		valueType = 1;
	}

	public void setElement(Element element)
	{
		this.element = element;
		kind = 4;
	}

	public Compound getGroup(int index)
	{
		// Out-of-range indexes return null instead of throwing.
		if ((index >= 0) && (index < groups.size())) { return groups.elementAt(index); }
		return null;
	}

	public void setValue(String value)
	{
		this.value = value;
		kind = 1;
	}

	public int getNumber() throws AccessException
	{
		if (valueType != 0) { throw new AccessException(12); }
		return number;
	}

	public Element getElement(int index)
	{
		if ((index >= 0) && (index < elements.size())) { return elements.elementAt(index); }
		return null;
	}

	public int getKind()
	{
		return kind;
	}

	// Returns the values of the first category-0 element with the given id, or null if there is none.
	public Vector<Token> findValues(int id) throws AccessException
	{
		for (int i = 0; i < elements.size(); i++)
		{
			Element element = elements.elementAt(i);
			if ((element.getCategory() == 0) && (element.getId() == id)) { return element.getValues(); }
		}

		return null;
	}

	public String getValue() throws AccessException
	{
		// Each guarded getter throws code 12 when the stored kind does not match.
		if (kind != 1) { throw new AccessException(12); }
		return value;
	}

	public byte[] getBytes() throws AccessException
	{
		if (kind != 5) { throw new AccessException(12); }
		return bytes;
	}
	
	public int groupCount()
	{
		return groups.size();
	}

	public int elementCount()
	{
		return elements.size();
	}

	/** Reads the bytes Encoder.toBytes writes and returns the root tag. Malformed input throws code 12. */
	public static Compound parse(byte[] data) throws AccessException
	{
		try
		{
			int[] at = { 1 };
			readLength(data, at); // public id
			readLength(data, at); // charset, always UTF-8 here
			int tableLength = readLength(data, at); // string table, not used by this format
			at[0] += tableLength;
			int[] pages = { 0, 0 };
			int token = data[at[0]++] & 0xFF;
			while (token == Encoder.SWITCH_PAGE) { pages[0] = data[at[0]++] & 0xFF; token = data[at[0]++] & 0xFF; }
			return readTag(data, at, pages, token);
		}
		catch (RuntimeException e) { throw new AccessException(12, String.valueOf(e)); }
	}

	// pages[0] is the current tag page, pages[1] the current attribute page.
	private static Compound readTag(byte[] data, int[] at, int[] pages, int token) throws AccessException
	{
		Compound tag = new Compound(token & 0x3F);
		tag.setCategory(pages[0]);
		if ((token & 0x80) != 0)
		{
			Element attribute = null;
			for (int b = data[at[0]++] & 0xFF; b != Encoder.END; b = data[at[0]++] & 0xFF)
			{
				if (b == Encoder.SWITCH_PAGE) { pages[1] = data[at[0]++] & 0xFF; }
				else if (b == Encoder.STR_I) { attribute.getValues().addElement(new Token(readString(data, at))); }
				else if (b == Encoder.OPAQUE) { attribute.setBytes(readOpaque(data, at), pages[1]); }
				else if (b < 128)
				{
					attribute = new Element(b);
					attribute.setCategory(pages[1]);
					tag.addElement(attribute);
				}
				else { throw new AccessException(12, "value token " + b); }
			}
		}
		if ((token & 0x40) != 0)
		{
			for (int b = data[at[0]++] & 0xFF; b != Encoder.END; b = data[at[0]++] & 0xFF)
			{
				if (b == Encoder.SWITCH_PAGE) { pages[0] = data[at[0]++] & 0xFF; continue; }
				if ((b & 0x3F) > 4) { tag.addGroup(readTag(data, at, pages, b)); continue; }
				Compound content = new Compound(Encoder.CONTENT);
				content.setCategory(pages[0]);
				if (b == Encoder.STR_I) { content.setValue(readString(data, at)); }
				else if (b == Encoder.OPAQUE) { content.setBytes(readOpaque(data, at)); }
				else { throw new AccessException(12, "token " + b); }
				tag.addGroup(content);
			}
		}
		return tag;
	}

	private static int readLength(byte[] data, int[] at)
	{
		int value = 0;
		int b;
		do
		{
			b = data[at[0]++] & 0xFF;
			value = (value << 7) | (b & 0x7F);
		} while ((b & 0x80) != 0);
		return value;
	}

	private static String readString(byte[] data, int[] at) throws AccessException
	{
		int start = at[0];
		while (data[at[0]] != 0) { at[0]++; }
		try { return new String(data, start, at[0]++ - start, "UTF-8"); }
		catch (UnsupportedEncodingException e) { throw new AccessException(12, e.getMessage()); }
	}

	private static byte[] readOpaque(byte[] data, int[] at)
	{
		int length = readLength(data, at);
		byte[] bytes = new byte[length];
		System.arraycopy(data, at[0], bytes, 0, length);
		at[0] += length;
		return bytes;
	}
}
