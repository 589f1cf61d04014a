/*
 * Adapts the form generator to produce a read-only page for printing. It adds print.css after the
 * form's stylesheets and skips tables not marked for printing. Remaining tables are forced into
 * non-expandable report mode and have their buttons dropped. Controls are mapped to plain text,
 * blanks or read-only items.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;

/**
 * Generates a page used for printing
 * 
 * 
 */
public class PrintGenerator extends Generator {

	@Override
	public void startForm(final MForm formEl) {
		this.formEl = formEl;
		this.page.setTitle(formEl.getTitle());
		int sz = formEl.getCSSFileCount();
		for (int i = 0; i < sz; i++) {
			page.addCSSFile(formEl.getCSSFile(i));
		}
		// Added after the form's own files, so with Page's reverse loop print.css is linked ahead
		// of them.
		page.addCSSFile("print.css");
			
	}
	
	@Override
	public boolean skipTable(final MTable tableEl) {
		return !tableEl.getPrint();
	}

	@Override
	public void startTable(final MTable tableEl) {
		// Both settings change the table element before the base class starts it, so the base sees
		// report mode.
		tableEl.setFunction(TableFunction.REPORT);
		tableEl.setExpandable(false);
		super.startTable(tableEl);
	}
	

	/**
	 * Printed tables have no buttons
	 * @param tableEl Table element that would contain the buttons
	 */
	@Override
	public void createButtons(final MTable tableEl) {
	}

	@Override
	protected Item getItemFromElement(final MControl controlEl,
			final MTable tableEl, final int index, final String value,
			final boolean onRow) {

		final ControlType controlType = controlEl.getControlType();
		switch (controlType) {
		case input: {
			Text text = new Text();
			text.setValue(value);
			text.setSize(controlEl.getSize());
			String dataType = controlEl.getDataType();
			// In grid tables, DECIMAL, INT and CODEINT values get style nro and no box style;
			// other inputs copy style and box style from the control.
			if (tableEl.isGrid() && ("DECIMAL".equals(dataType) || "INT".equals(dataType) || "CODEINT".equals(dataType))) {
				text.setStyle("nro");
			} else {
				text.setStyle(controlEl.getStyle());
				text.setBoxStyle(controlEl.getBoxStyle());
			}
			return text;
		}
		case link: {
			Text text = new Text();
			if (value != null) {
				// Only the caption part is printed, so "edit?id=5|Open" prints "Open"; a null
				// value leaves the value unset.
				int idx = value.indexOf("|");
				if (idx > -1) {
					text.setValue(value.substring(idx + 1));
				} else {
					text.setValue(value);
				}
			}
			return text;
		}
		// Buttons and passwords become a Space, so password values never reach the printout.
		case button:
		case password:
			return new Space();
		default:
			// Any other control type uses the base item, then marks it read-only.
			Item i = super.getItemFromElement(controlEl, tableEl, index, value, onRow); 
			i.setReadOnly(true);
			return i;
		}
	}
}
