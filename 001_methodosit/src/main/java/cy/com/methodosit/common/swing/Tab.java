package cy.com.methodosit.common.swing;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/** The tab pages of a form with useTab: one page per tab name, holding the tables that share it */
public class Tab extends JTabbedPane {

	/** the page of a tab name, or -1 */
	private int indexOf(String tabName) {
		for (int i = 0; i < getTabCount(); i++) {
			// Pages are found by the scroll pane's name, which holds the tab name, not by the
			// title.
			if (tabName.equals(getComponentAt(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	/** the panel that holds the tables of page i */
	private JPanel page(int i) {
		// This holds only for pages made by addTab(String, String, String, Table); any other page
		// makes a cast fail.
		return (JPanel) ((JScrollPane) getComponentAt(i)).getViewport().getView();
	}

	/** adds the table to the page of tabName, made with the title when it is the first of the page */
	public void addTab(String title, String tabName, String tableName, Table table) {
		int i = indexOf(tabName);
		JPanel page;
		if (i < 0) {
			page = new JPanel();
			page.setLayout(new BoxLayout(page, BoxLayout.PAGE_AXIS));
			JScrollPane scroll = new JScrollPane(page);
			scroll.setName(tabName);
			addTab(title, scroll);
		} else {
			page = page(i);
		}
		page.add(table);
	}

	public void selectTabPage(String tabName) {
		int i = indexOf(tabName);
		if (i >= 0) {
			setSelectedIndex(i);
		}
	}

	/** removes the page of tabName when its last table has gone */
	public void removeTabIfEmpty(String tabName) {
		int i = indexOf(tabName);
		// A page that still holds a table is left in place.
		if (i >= 0 && page(i).getComponentCount() == 0) {
			removeTabAt(i);
		}
	}

}
