package cy.com.methodosit.common.swing;

import cy.com.methodosit.common.AccessException;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataImpl;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.Processor;
import cy.com.methodosit.common.SessionData;
import cy.com.methodosit.common.auth.Login;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

/**
 * The window of the desktop front end (OutputType.SWING): tool bar and header table at the top, the form's
 * tables (a Tab or a scroll pane) in the centre, the messages table and a status line at the bottom.
 * Its main logs a user in and runs a form in it.
 */
public class MainFrame extends JFrame {
	private static final Logger log = Logger.getLogger(MainFrame.class);

	private final JToolBar toolBar = new JToolBar();
	private final JPanel top = new JPanel(new BorderLayout());
	private final JPanel bottom = new JPanel(new BorderLayout());
	private final JLabel status = new JLabel(" ");
	private Component header;
	private Component content;
	private Component messages;

	public MainFrame() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		toolBar.setFloatable(false);
		top.add(toolBar, BorderLayout.NORTH);
		bottom.add(status, BorderLayout.SOUTH);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(bottom, BorderLayout.SOUTH);
	}

	/** the form's tables: a Tab or a scroll pane, in place of the previous form's */
	public void setContent(Component component) {
		// BorderLayout holds one component per region, and adding to CENTER does not take the old
		// component out of the container. Removing it first keeps it from lingering.
		if (content != null) {
			getContentPane().remove(content);
		}
		content = component;
		getContentPane().add(content, BorderLayout.CENTER);
	}

	/** the HEADER table, below the tool bar */
	public void setHeader(Table table) {
		if (header != null) {
			top.remove(header);
		}
		header = table;
		top.add(header, BorderLayout.CENTER);
	}

	/** the messages table above the status line; null clears it */
	public void setMessages(Table table) {
		if (messages != null) {
			bottom.remove(messages);
		}
		messages = table;
		if (messages != null) {
			bottom.add(messages, BorderLayout.CENTER);
		}
	}

	/** the status line; "" clears it */
	public void setStatusMessage(String message) {
		// A single space keeps the label's height when there is no message, so the bottom area
		// does not collapse.
		status.setText("".equals(message) ? " " : message);
	}

	public void addToolBarComponent(Component component) {
		toolBar.add(component);
	}

	/** sizes the window the first time it is shown */
	public void done() {
		// Sizing happens only before the window is first shown; later calls keep whatever size the
		// user gave it.
		if (!isVisible()) {
			pack();
			Dimension size = getSize();
			// Width is at least 900 and height stays between 500 and 700. For example, a packed
			// 640x820 window becomes 900x700.
			setSize(Math.max(size.width, 900), Math.max(Math.min(size.height, 700), 500));
			setLocationRelativeTo(null);
		}
	}

	/**
	 * Logs the user in (auth/Login, as the command-line Shell does) and runs a form in the window:
	 * arguments user, password and optionally the form's URL (?f=..., default DefaultXMLFile).
	 */
	public static void main(String[] args) throws AccessException, BackEndException {
		// The property is set before login and processing, which both come later in this method.
		System.setProperty("JDBCConnectionPoolDisabled", "true");
		if (args.length < 2) {
			System.err.println("arguments: user password [?f=form.xml&...]");
			System.exit(1);
		}
		if (!Login.getLogin().login(args[0], args[1])) {
			System.err.println("Wrong user name or password");
			System.exit(1);
		}
		ClientData clientData = new ClientDataImpl();
		clientData.setSessionData(new SessionData(args[0]));
		// A third argument replaces the default form and must be in URL query form, e.g.
		// ?f=form.xml.
		clientData.addParametersFromURLString(args.length > 2 ? args[2] : "?f=" + GlobalProperties.get("DefaultXMLFile"));
		log.debug("starting " + clientData.getFile());
		Processor.process(clientData, OutputType.SWING, OutputType.SWING, null, null);
	}
}
