package unnamed;

import java.util.Vector;

/**
 * A node of the tag tree: its code page (category), its tag (id) and, for an attribute, its
 * values. Minimal form, so that Compound (and WidgetModel, which holds one) compiles; the
 * transport area writes the full one with the tag-tree encoder and decoder.
 */
public class Element extends Node
{
	private int category;
	private int id;
	private Vector<Token> values = new Vector<Token>();

	public Element(int type)
	{
		this.type = type;
		this.id = type;
	}

	public int getCategory()
	{
		return category;
	}

	public int getId()
	{
		return id;
	}

	public Vector<Token> getValues() throws AccessException
	{
		return values;
	}
}
