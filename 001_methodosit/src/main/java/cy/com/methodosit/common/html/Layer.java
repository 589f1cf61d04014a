/*
 * Renders a collapsible container as a div, preceded by a header bar built from a Combo of title
 * items. generateStart writes the header, prepending an expand icon button when the layer is
 * expandable, then opens the div. The inherited container writes the children, and generateEnd
 * closes the div. Visibility is mapped onto the expanded flag, so setVisible(false) folds the
 * layer's content rather than removing it.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Images;
import cy.com.methodosit.common.Meta.MControl;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

class Layer extends FlushableItemContainer {
	private static final Logger log = Logger.getLogger(Layer.class);

	private boolean expandable = true;
	private boolean expanded = true;
	/**
	 * Header items are rendered as a DIV with headStyle, but only when the layer is expandable or
	 * at least one title item was added.
	 */
	private Combo titleItems = new Combo();
	private String headStyle = "lt";

	public Layer() {
		super();
	}

	public void addTitleItem(final Item item) {
		titleItems.add(item);
	}

	@Override
	protected void generateStart(Writer out, Writer js) throws IOException {
		titleItems.setBoxType(Combo.BoxType.DIV);
		titleItems.setStyle(headStyle);
		if (expandable || titleItems.getItemCount() > 0) {
			if (expandable) {
				String onImage = Images.EXPAND;
				String offImage = Images.FOLD;
				// The button's name and id come from the layer name: layer "cust" gives
				// "cust_expand". The onclick call receives the layer name and both image paths.
				Button i = new Button(getName() + "_expand", "expand",
						getName() + "_expand");
				i.setDisplayAs(MControl.ButtonStyle.ICON);
				i.addEvent("onclick", "z(this,'" + getName() + "','" + onImage
						+ "','" + offImage + "');");
				titleItems.addFirst(i);
			}
			titleItems.generate(out, js);
		}

		out.write("<div ");
		if (!"".equals(this.getStyle())) {
			out.write(" class=\"");
			out.write(this.getStyle());
			out.write("\"");
		}
		// A non-expandable layer is always shown, whatever expanded holds.
		if (expandable && !expanded) {
			out.write(" style=\"display:none\" ");
		}
		out.write(" id=\"");
		out.write(getName());
		out.write("\"");
		generateEvents(out);
		out.write(">");
	}

	@Override
	protected void generateEnd(Writer out, Writer js) throws IOException {
		out.write("</div>");
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	@Override
	public boolean isVisible() {
		return expanded;
	}

	@Override
	public void setVisible(boolean visible) {
		expanded = visible;
	}

	public String getHeadStyle() {
		return headStyle;
	}

	public void setHeadStyle(String headStyle) {
		this.headStyle = headStyle;
	}

}
