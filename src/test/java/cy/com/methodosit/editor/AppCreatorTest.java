/*
 * Drives the new-application wizard through its Swing components rather than through field names.
 * It finds text fields and buttons by walking the component tree, types values on the event
 * thread, clicks create and answers whichever modal dialog appears. The test first checks two
 * refusals: an empty application name, and a missing development folder that it is told not to
 * create. It then runs a successful create and reads back its folders, properties files,
 * context.xml and build.xml. The wizard must exist before fill or create runs, since both start
 * from its content pane.
 */
package cy.com.methodosit.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The new-application wizard on a display (Xvfb): its refusals and the files that create writes */
public class AppCreatorTest {
	/**
	 * Messages come from the wizard's own bundle, so the assertions compare against whatever
	 * language it resolves to rather than fixed text.
	 */
	private static final ResourceBundle TEXTS = ResourceBundle.getBundle("AppCreator");
	private AppCreator wizard;

	/**
	 * Depth-first search that collects every descendant of the given type, level by level in
	 * getComponents order. A matching container is still searched, so a panel and a button inside
	 * it can both be gathered. The same list is passed down and returned, so callers pass a fresh
	 * one.
	 */
	private static <T extends Component> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) all((Container) child, type, found);
		}
		return found;
	}

	/** fills the fields (development folder, MetaWareJ folder, name, web folder, ..., database user and password) */
	private void fill(String... values) throws Exception {
		List<JTextField> fields = all(wizard.getContentPane(), JTextField.class, new ArrayList<JTextField>());
		// Maps the i-th value to a field position. With six values, the fifth and sixth go to
		// fields 7 and 8, and fields 4 to 6 keep their defaults. With three values only fields 0
		// to 2 change, so the web folder, user and password of an earlier call stay.
		int[] order = { 0, 1, 2, 3, 7, 8 };
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < values.length; i++) fields.get(order[i]).setText(values[i]);
		});
	}

	/** presses create and answers the dialog it shows with the button; returns the dialog's message */
	private String create(String answer) throws Exception {
		for (AbstractButton b : all(wizard.getContentPane(), AbstractButton.class, new ArrayList<AbstractButton>())) {
			// The click is queued with invokeLater because it opens a modal dialog; invokeAndWait
			// would block until the dialog closed and the test would never answer it.
			if (TEXTS.getString("createButton").equals(b.getText())) SwingUtilities.invokeLater(b::doClick);
		}
		// This empty task runs only after the click's handler has entered the modal dialog's own
		// event loop, so the dialog is showing by then.
		SwingUtilities.invokeAndWait(() -> { });
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				String message = String.valueOf(all((JDialog) w, JOptionPane.class, new ArrayList<JOptionPane>()).get(0).getMessage());
				for (AbstractButton b : all((JDialog) w, AbstractButton.class, new ArrayList<AbstractButton>())) {
					// Matched by button text, so the answer must be the label the look and feel
					// gives the option, such as OK or Cancel.
					if (answer.equals(b.getText())) SwingUtilities.invokeLater(b::doClick);
				}
				// Waits for the answer's click, so after OK on the success message the files are
				// already written when the test reads them.
				SwingUtilities.invokeAndWait(() -> { });
				return message;
			}
		}
		// Null when no dialog showed, which makes the caller's assertEquals fail with the expected
		// message.
		return null;
	}

	@Test
	public void refusesThenCreatesTheApplication() throws Exception {
		SwingUtilities.invokeAndWait(() -> wizard = new AppCreator());
		File devel = Files.createTempDirectory("devel").toFile();
		String metawarej = new File("").getAbsolutePath();
		// The empty name brings the first refusal; the password holds an ampersand and a double
		// quote to check escaping in context.xml.
		fill(devel.getPath(), metawarej, "", devel.getPath() + "/webapps", "offers", "o&f\"s");
		assertEquals(TEXTS.getString("E_APP_EMPTY"), create("OK"));
		fill(devel.getPath() + "/none", metawarej, "demo");
		// Answering Cancel must leave the missing folder uncreated.
		assertEquals(TEXTS.getString("Q_DEVELDIR_NOTEXISTS"), create("Cancel"));
		assertFalse(new File(devel, "none").exists());

		fill(devel.getPath(), metawarej, "demo");
		assertEquals(TEXTS.getString("doneCreate"), create("OK"));
		File app = new File(devel, "demo");
		for (String dir : new String[] { "src", "webapp/js/demo", "webapp/WEB-INF/docs/demo", "webapp/WEB-INF/xml/demo", "webapp/META-INF" }) {
			assertTrue(dir, new File(app, dir).isDirectory());
		}
		Properties global = new Properties();
		global.load(new FileInputStream(new File(app, "webapp/WEB-INF/classes/global.properties")));
		// The application name becomes the database name. The user offers survives from the first
		// fill, since later fills set only three fields.
		assertEquals("jdbc:mysql://localhost:3306/demo?autoReconnect=true&characterEncoding=UTF-8&jdbcCompliantTruncation=false",
				global.getProperty("JDBCConnectString"));
		assertEquals("com.mysql.jdbc.Driver", global.getProperty("JDBCdriver"));
		assertEquals("offers", global.getProperty("JDBCUser"));
		Properties develProperties = new Properties();
		develProperties.load(new FileInputStream(new File(app, "webapp/WEB-INF/classes/devel.properties")));
		assertEquals(app.getAbsolutePath(), develProperties.getProperty("DevelopmentDir"));
		String context = new String(Files.readAllBytes(new File(app, "conf/tomcat/META-INF/context.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(context, context.contains("url=\"jdbc:mysql://localhost:3306/demo?autoReconnect=true&amp;characterEncoding=UTF-8"));
		assertTrue(context, context.contains("password=\"o&amp;f&quot;s\"")); // the XML attribute holds the password as typed
		String build = new String(Files.readAllBytes(new File(app, "build.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(build, build.contains("<import file=\"" + metawarej + "/build_common.xml\"/>"));
		// Disposed on the event thread so no wizard window stays open on the display.
		SwingUtilities.invokeAndWait(wizard::dispose);
	}
}
