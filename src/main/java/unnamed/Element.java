/*
 * Models a tag-tree token with its code page and the pieces of its value, and joins the text
 * pieces on request.
 */
package unnamed;

import java.util.Vector;

/**
 * One token of the tag tree with its code page (the category). As an attribute of a tag, its id
 * is the attribute token and its values are the pieces of the attribute's value, in order.
 * Compound, a tag, extends it: there the id is the tag token and the category its code page.
 */
public class Element extends Node
{
	private int category;
	private Vector<Token> values;

	public Element(int type)
	{
		// The type field inherited from Node also serves as the token id that getId returns.
		this.type = type;
		values = new Vector<Token>();
	}

	/** The code page of the token; findValues looks at page-0 attributes only. */
	public int getCategory()
	{
		return category;
	}

	public void setCategory(int category)
	{
		this.category = category;
	}

	public int getId()
	{
		return type;
	}

	public Vector<Token> getValues()
	{
		return values;
	}

	/** Adds an opaque piece to the value. The page is that of value tokens, which this format does not use. */
	public void setBytes(byte[] bytes, int page)
	{
		// Pieces are appended in the order they arrive, so the value keeps its order.
		values.addElement(new Token(bytes));
	}

	/** The text pieces of the value joined, or null when the value has none. */
	public String getText()
	{
		StringBuilder text = null;
		for (Token token : values)
		{
			// Pieces of other kinds are skipped, so text "a", then another piece, then text "b"
			// join to "ab".
			if (token.getKind() == 1)
			{
				if (text == null) { text = new StringBuilder(); }
				text.append(token.text);
			}
		}
		return (text == null) ? null : text.toString();
	}
}
