/*
 * Wraps its child items in one span, div or single-row table. With no children nothing is written
 * at all, not even the empty wrapper. In table form each child gets its own td, which takes the
 * child's style as its class. The other two forms write the children in order through
 * ItemContainer.generateItems.
 */
package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Generate an HTML block grouping items in a div, span or table
 */
class Combo extends ItemContainer {
	private static final Logger	log	= Logger
											.getLogger(Combo.class
												.getName());

	static public enum BoxType {
		DIV, SPAN, TABLE
	};

	/**
	 * SPAN applies unless setBoxType chooses otherwise.
	 */
	private BoxType	boxType	= BoxType.SPAN;

	/**
	 * Default constructor
	 */
	public Combo() {
		super();
	}

	/**
	 * Generate the item
	 * 
	 * @param out
	 * @throws IOException
	 */
	public void generate(Writer out, Writer js) throws IOException {
		if (getItemCount() == 0)
			return;

		if (boxType == BoxType.TABLE) {
			out.write("<table ");

			if (!"".equals(getStyle())) {
				out.write(" class=\"");
				out.write(getStyle());
				out.write("\"");
			}
			out.write("><tr>");
			for (int i = 0; i < getItemCount(); i++) {
				Item item = getItem(i);
				// The td reuses the child's class, and the child's own generate may write the same
				// class again on its element.
				if (!"".equals(item.getStyle())) {
					out.write("<td class=\"");
					out.write(item.getStyle());
					out.write("\">");
				} else
					out.write("<td>");
				getItem(i).generate(out, js);
				out.write("</td>");
			}
			out.write("</tr></table>");
		} else {
			if (boxType == BoxType.DIV)
				out.write("<div ");
			else
				out.write("<span ");
			if (!"".equals(getStyle())) {
				out.write(" class=\"");
				out.write(getStyle());
				out.write("\"");
			}
			out.write(">");

			// Null slots in the item list are skipped here.
			generateItems(out, js);

			if (boxType == BoxType.DIV)
				out.write("</div> ");
			else
				out.write("</span> ");
		}
	}

	/**
	 * @param boxType
	 *            The boxType to set.
	 */
	public void setBoxType(BoxType boxType) {
		this.boxType = boxType;
	}
}
