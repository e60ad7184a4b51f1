package unnamed;

import java.util.Vector;

/**
 * Holds child elements, subgroups and at most one payload, whose kind is recorded in kind.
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
}
