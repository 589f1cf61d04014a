/*
 * Adapts a SelectModel to a Swing combo box: size and items are read from the model's labels on
 * each call, while the selection is kept here.
 */
package cy.com.methodosit.common.swing;

import cy.com.methodosit.common.select.SelectModel;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/** A combo box over a select model: its items are the model's labels */
public class ComboBoxSelectModel extends AbstractListModel<Object> implements ComboBoxModel<Object> {
	private final SelectModel model;
	private Object selected;

	public ComboBoxSelectModel(SelectModel model) {
		this.model = model;
	}

	public int getSize() {
		return model.getSize();
	}

	public Object getElementAt(int index) {
		return model.getLabel(index);
	}

	public void setSelectedItem(Object item) {
		selected = item;
		// The range -1, -1 tells listeners that the selection changed rather than the items.
		fireContentsChanged(this, -1, -1);
	}

	public Object getSelectedItem() {
		return selected;
	}
}
