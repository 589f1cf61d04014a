/*
 * Starts the desktop front end through MainFrame.main with the admin login and the customer form,
 * finds the MainFrame among the open frames, and drives it by finding components in its tree and
 * acting on them on the event dispatch thread. Customers and projects with codes starting SW are
 * inserted first; afterwards they are removed, together with the offers and counter made for SW9.
 * Buttons are found by tool tip, fields by text or component name, and menu items by label, and
 * every action waits for the event queue so the checks see its result.
 */
package cy.com.methodosit.common.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cy.com.methodosit.common.jdbc.TestSql;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The desktop front end started as its program does (MainFrame.main), driven through the components it built (Xvfb) */
public class SwingGeneratorTest {
	private static final String CLEAN = "delete from offer where customer_id = 9702; delete from ref_counter where table_name = 'SW9';"
			+ " delete from project where user_code like 'SW%'; delete from customer where user_code like 'SW%'";
	/**
	 * Set once by start and shared by all tests; the window stays open across them.
	 */
	private static MainFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("JDBCConnectionPoolDisabled", "true");
		TestSql.run(CLEAN + "; insert into customer (id, user_code, name) values (9701, 'SW1', 'Swing One'), (9702, 'SW9', 'Swing offers');"
				+ "insert into project (id, customer_id, user_code, descr) values (9701, 9701, 'SWP', 'Swing project'), (9702, 9702, 'SWP9', 'Swing offer project')");
		MainFrame.main(new String[] { "admin", "admin", "?f=offers/customer.xml" });
		for (Frame f : Frame.getFrames()) {
			if (f instanceof MainFrame) frame = (MainFrame) f;
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		TestSql.run(CLEAN);
	}

	/**
	 * Walks the component tree depth first and collects each component of the type in the order
	 * met; lists built this way give the first and last positions the tests rely on.
	 */
	private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) all((Container) child, type, found);
		}
		return found;
	}

	private static <T extends Component> List<T> all(Class<T> type) {
		return all(frame.getContentPane(), type, new ArrayList<T>());
	}

	private static void click(String tip) throws Exception {
		click(tip, 0);
	}

	/** clicks the button (after as many others of its tip) and answers Yes when the window asks whether to drop the changes */
	private static void click(String tip, int skip) throws Exception {
		// Searches from the root pane so toolbar buttons outside the content pane are found too;
		// skip counts down past earlier matches, so a skip of 1 picks the second button with that
		// tip.
		for (AbstractButton b : all(frame.getRootPane(), AbstractButton.class, new ArrayList<AbstractButton>())) {
			if (tip.equals(b.getToolTipText()) && skip-- == 0) {
				// The click is queued, not run here, because a modal question would block; the
				// empty invokeAndWait returns once the queue reaches it, which also happens while
				// a modal dialog is handling events.
				SwingUtilities.invokeLater(b::doClick);
				SwingUtilities.invokeAndWait(() -> { });
				for (Window w : Window.getWindows()) {
					// Any dialog now showing is answered with its Yes button, and the queue is
					// drained again so the action behind the dialog completes.
					if (w instanceof JDialog && w.isShowing()) {
						for (AbstractButton yes : all((JDialog) w, AbstractButton.class, new ArrayList<AbstractButton>())) {
							if ("Yes".equals(yes.getText())) SwingUtilities.invokeLater(yes::doClick);
						}
						SwingUtilities.invokeAndWait(() -> { });
					}
				}
				return;
			}
		}
		throw new AssertionError("no button " + tip);
	}

	private static JTextField field(String text) {
		for (JTextField f : all(JTextField.class)) {
			if (text.equals(f.getText())) return f;
		}
		return null;
	}

	/** types into a field and leaves it, as the user does */
	private static void type(JTextField f, String text) throws Exception {
		// Setting the text and then asking the input verifier whether focus may leave runs the
		// same checks as tabbing out of the field.
		SwingUtilities.invokeAndWait(() -> {
			f.setText(text);
			f.getInputVerifier().shouldYieldFocus(f);
		});
	}

	private static JTextField named(String name) {
		return all(JTextField.class).stream().filter(f -> name.equals(f.getName())).findFirst().get();
	}

	private static void menu(String label) throws Exception {
		for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
			for (Component item : frame.getJMenuBar().getMenu(m).getMenuComponents()) {
				if (item instanceof AbstractButton && label.equals(((AbstractButton) item).getText())) {
					SwingUtilities.invokeAndWait(((AbstractButton) item)::doClick);
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	@Test
	public void customersAreListedChangedAddedAndChecked() throws Exception {
		assertNotNull(frame.getJMenuBar());
		// The first text field in tree order is taken as the search field.
		type(all(JTextField.class).get(0), "SW");
		click("Find");
		assertNotNull(field("SW1"));
		type(field("Swing One"), "Swing renamed");
		click("Save");
		assertEquals(1, TestSql.run("select count(*) from customer where user_code = 'SW1' and name = 'Swing renamed'"));

		// After Add, the new row's fields are the last ones, with the name last and the code just
		// before it; saving without a code shows the required-value message on a button.
		click("Add");
		List<JTextField> fields = all(JTextField.class);
		type(fields.get(fields.size() - 1), "Swing added");
		click("Save");
		assertTrue(all(AbstractButton.class).stream().anyMatch(b -> String.valueOf(b.getText()).contains("A value is required")));
		type(fields.get(fields.size() - 2), "SW2");
		click("Save");
		assertEquals(1, TestSql.run("select count(*) from customer where user_code = 'SW2' and name = 'Swing added'"));
	}

	@Test
	public void newCustomerWithAProjectSavesUnderANewId() throws Exception {
		menu("Customers and projects");
		type(all(JTextField.class).get(0), "SW1");
		click("Find");
		click("Add"); // the customers'
		type(named("d_userCode_1"), "SW3");
		type(named("d_name_1"), "Swing three");
		// A focus-gained event on the new customer's name makes that row current, so the second
		// Add button adds a project under it.
		SwingUtilities.invokeAndWait(() -> named("d_name_1").dispatchEvent(new FocusEvent(named("d_name_1"), FocusEvent.FOCUS_GAINED)));
		click("Add", 1); // the projects' of the customer in focus
		type(named("p_userCode_1"), "SWP3");
		type(named("p_descr_1"), "Swing three's project");
		click("Save");
		assertEquals(1, TestSql.run("select count(*) from project p join customer c on c.id = p.customer_id"
				+ " where c.user_code = 'SW3' and p.user_code = 'SWP3'"));
	}

	@Test
	public void newOfferShowsItsCodeAfterSaveAndKeepsItOnTheNextSave() throws Exception {
		menu("Offers");
		click("Find");
		click("Add"); // the offer table's
		JTextField date = named("d_datein_0");
		String today = date.getText();
		// An impossible date turns the field red, and the date shown at first is typed back before
		// saving.
		type(date, "31/02/2026");
		assertEquals(Color.red, date.getBackground()); // a wrong date is shown as wrong
		type(date, today);
		type(named("d_title_0"), "Swing offer");
		JTextField customer = named("d_customerid_0");
		// The lookup's focus listeners get focusLost directly, as when the user leaves the field.
		SwingUtilities.invokeAndWait(() -> { // the lookup is typed into and left
			customer.setText("Swing offers");
			for (FocusListener l : customer.getFocusListeners()) l.focusLost(new FocusEvent(customer, FocusEvent.FOCUS_LOST));
		});
		JComboBox<?> project = all(JComboBox.class).stream().filter(c -> "d_projectid_0".equals(c.getName())).findFirst().get();
		SwingUtilities.invokeAndWait(() -> project.setSelectedItem("Swing offer project"));
		click("Save");
		String code = named("d_userCode_0").getText();
		// The saved offer shows a generated code that starts with the customer's code SW9 and a
		// dash.
		assertTrue(code, code.startsWith("SW9-"));
		type(named("d_userCode_0"), code); // the window's focus starts there and is left for the title
		type(named("d_title_0"), "Swing offer renamed");
		click("Save");
		assertEquals(code, named("d_userCode_0").getText());
		assertEquals(1, TestSql.run("select count(*) from offer where customer_id = 9702 and invcustomer_id = 9702"
				+ " and title = 'Swing offer renamed' and user_code = '" + code + "'"));
		// The second save updated the same row rather than inserting another.
		assertEquals(1, TestSql.run("select count(*) from offer where customer_id = 9702"));
	}

	@Test
	public void selectKeepsOneEmptyOptionAndTabsSwitch() throws Exception {
		menu("Projects");
		// Searching twice checks that a repeated search does not add another empty option to the
		// customer list.
		for (int i = 0; i < 2; i++) {
			type(all(JTextField.class).get(0), "SWP");
			click("Find");
		}
		JComboBox<?> customers = all(JComboBox.class).get(0);
		int empty = 0;
		for (int i = 0; i < customers.getItemCount(); i++) {
			if ("".equals(customers.getItemAt(i))) empty++;
		}
		assertEquals(1, empty);
		assertTrue(String.valueOf(customers.getSelectedItem()).startsWith("Swing "));

		menu("Offers");
		click("Find");
		JTabbedPane tabs = all(Tab.class).get(0);
		assertEquals("Search", tabs.getTitleAt(0));
		assertEquals("Offer", tabs.getTitleAt(1));
		// Switching tabs goes through the event thread, like any user action.
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
		assertEquals(1, tabs.getSelectedIndex());
	}
}
