/*
 * Serializes a tree of Compound tags, their Element attributes and their content nodes into WBXML
 * bytes. Callers build the tree from the top down with child, field and attribute. They fill in
 * values through setAttributeValue or the nodes' own setters, and call toBytes once the tree is
 * complete. toBytes walks the tree depth-first from the root. Along the way, writeTag keeps the
 * current tag page and attribute page in two fields, so SWITCH_PAGE is written only where the page
 * changes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Builds a tag tree and writes it as WBXML 1.3: header 03 01 6A 00 (unknown public id, UTF-8, no
 * string table), then the root tag. A tag is its token (5-63) plus 0x80 when it has attributes
 * and 0x40 when it has content; attributes are a start token (5-127) and its value pieces, ended
 * by END; content is text (STR_I), opaque bytes (OPAQUE) and child tags, ended by END. SWITCH_PAGE
 * goes before a tag or attribute whose code page differs from the current one. Compound.parse
 * reads these bytes back.
 */
public class Encoder
{
	static final int SWITCH_PAGE = 0x00;
	static final int END = 0x01;
	static final int STR_I = 0x03;
	static final int OPAQUE = 0xC3;
	/** Tag number of a content node: text or bytes inside a tag. No tag uses the global tokens 0-4. */
	public static final int CONTENT = 0;

	/**
	 * Only the last tag made with a null parent is kept; making a second one replaces the first,
	 * and its tree drops out of the output.
	 */
	private Compound root;
	/**
	 * These are the pages last written by SWITCH_PAGE during one toBytes run; both start at 0, the
	 * page a reader assumes after the header.
	 */
	private int tagPage;
	private int attributePage;

	/** Adds a tag to parent, or makes it the root when parent is null. */
	public Compound child(Compound parent, int tag, int page) throws AccessException
	{
		Compound child = new Compound(tag);
		child.setCategory(page);
		if (parent == null) { root = child; }
		else { parent.addGroup(child); }
		return child;
	}

	/** Adds a content node to the tag; the caller sets its text (setValue) or bytes (setBytes). */
	public Compound field(Compound parent, int page) throws AccessException
	{
		return child(parent, CONTENT, page);
	}

	/** Adds an attribute to the tag; its value pieces come from setAttributeValue or setBytes. */
	public Element attribute(Compound parent, int token, int page) throws AccessException
	{
		Element attribute = new Element(token);
		attribute.setCategory(page);
		parent.addElement(attribute);
		return attribute;
	}

	/** Adds a text piece to the attribute's value (inline; the page of value tokens is not used). */
	public void setAttributeValue(Element attribute, String value, int page) throws AccessException
	{
		attribute.getValues().addElement(new Token(value));
	}

	public byte[] toBytes() throws AccessException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x03);
		out.write(0x01);
		out.write(0x6A);
		out.write(0x00);
		// Both are reset on every call, so a second toBytes gives the same bytes instead of
		// leaving out the first switch.
		tagPage = 0;
		attributePage = 0;
		if (root != null) { writeTag(out, root); }
		return out.toByteArray();
	}

	private void writeTag(ByteArrayOutputStream out, Compound tag) throws AccessException
	{
		if (tag.getCategory() != tagPage)
		{
			tagPage = tag.getCategory();
			out.write(SWITCH_PAGE);
			// ByteArrayOutputStream.write keeps only the low eight bits, so a page above 255 does
			// not survive.
			out.write(tagPage);
		}
		if (tag.getType() == CONTENT)
		{
			// A content node has no token of its own: only its STR_I or OPAQUE piece goes out,
			// inside its parent's content.
			writePayload(out, tag);
			return;
		}
		// Kind 1 (text) or kind 5 (bytes) gives the tag content even with no children; kind 0 with
		// no children gives a bare tag with no END.
		boolean content = (tag.groupCount() > 0) || (tag.getKind() != 0);
		// Example: tag 12 with one attribute and one child writes 12 | 0x80 | 0x40 = 0xCC; with
		// neither, it writes just 0x0C.
		out.write(tag.getType() | ((tag.elementCount() > 0) ? 0x80 : 0) | (content ? 0x40 : 0));
		if (tag.elementCount() > 0)
		{
			for (int i = 0; i < tag.elementCount(); i++)
			{
				Element attribute = tag.getElement(i);
				if (attribute.getCategory() != attributePage)
				{
					attributePage = attribute.getCategory();
					out.write(SWITCH_PAGE);
					out.write(attributePage);
				}
				// The attribute's id is its start token; each value piece follows it, text as
				// STR_I and any other kind as OPAQUE.
				out.write(attribute.getId());
				for (Token value : attribute.getValues())
				{
					if (value.getKind() == 1) { writeString(out, value.getText()); }
					else { writeOpaque(out, value.getBytes()); }
				}
			}
			// A single END closes the whole attribute list, not each attribute.
			out.write(END);
		}
		if (content)
		{
			// The tag's own text or bytes come before its children, and one END closes both.
			writePayload(out, tag);
			for (int i = 0; i < tag.groupCount(); i++) { writeTag(out, tag.getGroup(i)); }
			out.write(END);
		}
	}

	private void writePayload(ByteArrayOutputStream out, Compound node) throws AccessException
	{
		if (node.getKind() == 1) { writeString(out, node.getValue()); }
		else if (node.getKind() == 5) { writeOpaque(out, node.getBytes() != null ? node.getBytes() : new byte[0]); }
	}

	private void writeString(ByteArrayOutputStream out, String text) throws AccessException
	{
		try
		{
			byte[] bytes = text.getBytes("UTF-8");
			out.write(STR_I);
			out.write(bytes, 0, bytes.length);
			// The zero byte ends an inline string; the UTF-8 bytes before it are written
			// unchanged.
			out.write(0);
		}
		catch (UnsupportedEncodingException e) { throw new AccessException(12, e.getMessage()); }
	}

	private void writeOpaque(ByteArrayOutputStream out, byte[] bytes)
	{
		out.write(OPAQUE);
		// The length prefix comes first, so a reader knows how many raw bytes follow.
		writeLength(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	/** mb_u_int32: seven bits a byte, most significant first, 0x80 on all but the last. */
	private void writeLength(ByteArrayOutputStream out, int length)
	{
		int shift = 28;
		// Skips the leading seven-bit groups that are zero; shift ends at 0 when the length fits
		// in seven bits.
		while ((shift > 0) && ((length >>> shift) == 0)) { shift -= 7; }
		for (; shift > 0; shift -= 7) { out.write(((length >>> shift) & 0x7F) | 0x80); }
		// Example: 300 stops at shift 7 and writes 0x82, then 0x2C; 0 and 127 each give one byte,
		// 0x00 and 0x7F.
		out.write(length & 0x7F);
	}
}
