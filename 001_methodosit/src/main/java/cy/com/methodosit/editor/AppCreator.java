/*
 * Collects the settings for a new web application in a Swing window, checks them when the create
 * button is pressed, and then writes a project skeleton to disk. The skeleton holds a directory
 * tree, empty dictionary property files, global.properties and devel.properties, a Tomcat
 * context.xml with a data-source realm, and a build.xml that imports the shared build_common.xml.
 * The constructor adds each form entry to fieldPanel in the same order: a label, then an input,
 * then a help label from createHelp. The create listener reads the inputs through captured final
 * locals. It checks them in form order and stops at the first failure, putting focus on that
 * field. showError and createHelp read the dictionary and fieldPanel fields, so the constructor
 * must assign both before it calls either one.
 */
package cy.com.methodosit.editor;

import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.swing.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;

public class AppCreator extends JFrame {
	/**
	 * Once main has replaced the root appenders with a NullAppender, messages logged here are not
	 * written anywhere.
	 */
	private static Logger        log                      = Logger.getLogger(AppCreator.class);

	/**
	 * Supplies every title, label, help and error text by key, for the "en" language. It is
	 * assigned before the first getString call in the constructor.
	 */
	private final Dictionary dictionary;

	/** The window box used to lay out components. */
	private JPanel                       fieldPanel;


	/** Main application execution. */
	public static void main(String[] args) {
		// Removing every appender and adding a NullAppender gives log4j an appender that writes
		// nothing, so no logging output appears.
		Logger.getRootLogger().removeAllAppenders();
		Logger.getRootLogger().addAppender(new NullAppender());
		
		if (log.isDebugEnabled()) {
			log.debug("");
			log.debug("MAIN START");
			log.debug("");
		}

		// The look and feel is set before the frame is built, so the components take it when they
		// are created. If it fails, the error is only logged and the default look and feel stays.
		try {
			if (log.isDebugEnabled()) log.debug("UIManager.getSystemLookAndFeelClassName()=" + UIManager.getSystemLookAndFeelClassName());
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
			log.error(e.toString());
		}

		AppCreator appCreator = new AppCreator();
		// validate lays out the packed frame before it is shown.
		appCreator.validate();
		appCreator.setVisible(true);
	}


	/**
	 * Builds the whole window: the logo on the left and the form on the right. It ends with pack
	 * and centering, because the frame cannot be resized.
	 */
	public AppCreator() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setForeground(Color.white);
		setBackground(Color.black);
	    // Both image paths are relative to the working directory, so they resolve only when the
	    // program starts from a folder that contains webapp/images.
	    setIconImage(Toolkit.getDefaultToolkit().getImage("webapp/images/favicon.png"));
		this.setResizable(false);

		// LINE_AXIS places the logo and the form side by side. Both use TOP_ALIGNMENT so their
		// tops line up.
		this.getContentPane().setLayout(
				new BoxLayout(this.getContentPane(), 
						      BoxLayout.LINE_AXIS)
		);

		// Must come before setTitle and every label, since they all call dictionary.getString.
		dictionary = new Dictionary("AppCreator", "en");
		
		setTitle(dictionary.getString("title"));
		JLabel image = new JLabel(new ImageIcon("webapp/images/logo.gif"));
		image.setAlignmentY(JLabel.TOP_ALIGNMENT);
		this.add(image);

		////
		////  field panel
		////
		fieldPanel = new JPanel();
		// fieldPanel gets three components per entry, in the order label, input, help. The create
		// button at the end is added after the last help label.
		fieldPanel.setLayout(
				new FormLayout(3));
		fieldPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
		this.add(fieldPanel);
		
		
		////
		////  develDir
		////
		fieldPanel.add(new JLabel(dictionary.getString("develDir")));
		// The text field and its "..." chooser button go into one row panel, so together they fill
		// the single input position of the entry.
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row,BoxLayout.LINE_AXIS));
		row.setAlignmentY(JPanel.TOP_ALIGNMENT);
		fieldPanel.add(row);
        
		JTextField develDirField              = createTextField(250);
		// The default is the parent of the working directory. For example, starting in
		// /home/x/tools gives /home/x. getParent returns null when the working directory is a
		// filesystem root.
		File userDir = new File(System.getProperty("user.dir"));
	    develDirField.setText(userDir.getParent());

		
		row.add(develDirField);
		row.add(chooserButton(develDirField));
		
		createHelp("develDirHelp");
        
		////
		////  MetaWareJDir
		////
		fieldPanel.add(new JLabel(dictionary.getString("MetaWareJDir")));		
		row = new JPanel();
		row.setLayout(new BoxLayout(row,BoxLayout.LINE_AXIS));
		row.setAlignmentY(JPanel.TOP_ALIGNMENT);
		fieldPanel.add(row);

		final JTextField MetaWareJDirField        = createTextField(250);
		// Prefills the shared framework location when /usr/share/MetaWareJ exists, and otherwise
		// uses the working directory. The create listener later requires build_common.xml inside
		// whichever directory is chosen.
		if (new File("/usr/share/MetaWareJ").exists()) {
			MetaWareJDirField.setText("/usr/share/MetaWareJ");
		}
		else {
		    MetaWareJDirField.setText(System.getProperty("user.dir"));
		}
		row.add(MetaWareJDirField);
		row.add(chooserButton(MetaWareJDirField));
		
		createHelp("MetaWareJDirHelp");
        

		////
		////  newAppName
		////
		fieldPanel.add(new JLabel(dictionary.getString("newAppName")));
        final JTextField appNameField = createTextField(120);
		fieldPanel.add(appNameField);
        
		createHelp("newAppNameHelp");


		
		////
		////  webappDir
		////
		fieldPanel.add(new JLabel(dictionary.getString("webappDir")));		
		row = new JPanel();
		row.setLayout(new BoxLayout(row,BoxLayout.LINE_AXIS));
		row.setAlignmentY(JPanel.TOP_ALIGNMENT);
		fieldPanel.add(row);
        
		// Has no default, so the create listener rejects an empty value. The value becomes the
		// base of deploy.dir in the generated build.xml.
		final JTextField webappDirField       = createTextField(250);
		webappDirField.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		row.add(webappDirField);
		row.add(chooserButton(webappDirField));
		
		createHelp("webappDirHelp");


		////
		////  database
		////
		fieldPanel.add(new JLabel(dictionary.getString("database")));		
		// The create listener relies on this order by index: 0 is MySQL, 1 is Oracle, 3 means no
		// JDBC, and every other index is treated like "Other". Reordering or inserting entries
		// changes which branch runs.
		String[] databases = {
				"MySQL",
				"Oracle",
				"Other",
				"No database or manual setup"
		};
		final JComboBox jdbcDatabaseField = new JComboBox(databases);
		jdbcDatabaseField.setEditable(false);
		fieldPanel.add(jdbcDatabaseField);

		createHelp("databaseHelp");
	
		
		////
		////  jdbcDriver
		////
		fieldPanel.add(new JLabel(dictionary.getString("jdbcDriver")));		
		// Read as input only for "Other". For MySQL and Oracle the listener overwrites this field,
		// and the URL field, with the values it builds, so the user sees what will be written.
		final JTextField jdbcDriverField      = createTextField(250);
		fieldPanel.add(jdbcDriverField);

		createHelp("jdbcDriverHelp");

		////
		////  jdbcHost
		////
		fieldPanel.add(new JLabel(dictionary.getString("jdbcHost")));		
		final JTextField jdbcHostField        = createTextField(120);
		fieldPanel.add(jdbcHostField);
	
		createHelp("jdbcHostHelp");

		
		////
		////  jdbcDBName
		////
		fieldPanel.add(new JLabel(dictionary.getString("jdbcDBName")));		
		final JTextField jdbcDBNameField      = createTextField(120);
		fieldPanel.add(jdbcDBNameField);
	
		createHelp("jdbcDBNameHelp");

		
		////
		////  jdbcUser
		////
		fieldPanel.add(new JLabel(dictionary.getString("jdbcUser")));		
		final JTextField jdbcUserField        = createTextField(120);
		fieldPanel.add(jdbcUserField);
        
		createHelp("jdbcUserHelp");

		
		////
		////  jdbcPass
		////
		fieldPanel.add(new JLabel(dictionary.getString("jdbcPass")));		
		final JTextField jdbcPassField        = createTextField(120);
		fieldPanel.add(jdbcPassField);
        
		createHelp("jdbcPassHelp");

		
		////
		////  jdbcURL
		////
		fieldPanel.add(new JLabel(dictionary.getString("jdbcURL")));		
		final JTextField jdbcURLField         = createTextField(250);
		fieldPanel.add(jdbcURLField);
        
		createHelp("jdbcURLHelp");

		
		
		////
		////  create button
		////
		JButton create = new JButton(dictionary.getString("createButton"));
		create.addActionListener(
				new ActionListener() {
					// The checks run top to bottom and return at the first failure. Nothing
					// touches the disk until every check has passed.
					public void actionPerformed(ActionEvent ev) {
		  
						
						String develDir = develDirField.getText();
						// Only a completely empty string is rejected here. Text made only of
						// spaces passes this check.
						if ("".equals(develDir)) {
						    showError("E_DEVELDIR_EMPTY");
						    develDirField.requestFocus();
						    return;
						}
						
						File appDevelDir = new File(develDir);
						// A develDir that does not exist is allowed once the user confirms. The
						// later mkdirs call creates it together with the application directory.
						if (!appDevelDir.exists()) {
						    int ans = JOptionPane.showConfirmDialog(
						    		AppCreator.this,
						    		dictionary.getString("Q_DEVELDIR_NOTEXISTS"), 
						    		dictionary.getString("title"),
						    		JOptionPane.OK_CANCEL_OPTION,
						    		JOptionPane.QUESTION_MESSAGE
						    );
						    if (ans != JOptionPane.OK_OPTION) {
						    	develDirField.requestFocus();
						    	return;
						    }
						}
						
						String appName = appNameField.getText();
						if ("".equals(appName)) {
						    showError("E_APP_EMPTY");
						    appNameField.requestFocus();
						    return;
						}
						
						// From here on appDevelDir is develDir/appName. Refusing an existing
						// directory matters because mkdirs below returns false when the directory
						// already exists.
						appDevelDir = new File(appDevelDir, appName);
						if (appDevelDir.exists()) {
							showError("E_APPDIR_EXISTS");
						    appNameField.requestFocus();
						    return;						    
						}

						String webappDir = webappDirField.getText();
						if ("".equals(webappDir)) {
						    showError("E_APPDIR_EMPTY");
						    webappDirField.requestFocus();
						    return;
						}

						if ("".equals(MetaWareJDirField.getText())) {
						    showError("E_METAWEARJDIR_EMPTY");
						    MetaWareJDirField.requestFocus();
						    return;
						}
						File MetaWareJDir = new File(MetaWareJDirField.getText());
						if (!MetaWareJDir.exists()) {
						    showError("E_METAWEARJDIR_NOTEXISTS");
						    MetaWareJDirField.requestFocus();
						    return;
						}
					    // build_common.xml must be present because the generated build.xml imports
					    // it by this exact path.
					    File buildFile = new File(MetaWareJDir, "build_common.xml");
					    if (!buildFile.exists()) {
						    showError("E_METAWEARJDIR_WRONG");
						    MetaWareJDirField.requestFocus();
						    return;
					    }

						boolean useJDBC       = true;
						
						String jdbcDriverClass = "";
						String jdbcURL         = "";
						String jdbcUser        = "";
						String jdbcPass        = "";
						// A non-editable combo built from a non-empty array starts with index 0
						// selected, so -1 appears only if the selection is cleared.
						int dbSelection = jdbcDatabaseField.getSelectedIndex();
						if (dbSelection == -1) {
						    showError("E_DATABASE_EMPTY");
						    return;
						}
						else if (dbSelection == 3) {
							// With no database, the driver, URL, user and password stay empty
							// strings. They are still written to both configuration files, with
							// JDBCDisabled set to true.
							useJDBC = false;
						}
						else {
							jdbcUser = jdbcUserField.getText();
							if ("".equals(jdbcUser)) {
							    showError("E_USER_EMPTY");
							    jdbcUserField.requestFocus();
							    return;
							}

							String jdbcHostname = jdbcHostField.getText();
							if ("".equals(jdbcHostname)) jdbcHostname = "localhost";

							String jdbcDBName   = jdbcDBNameField.getText();
							if ("".equals(jdbcDBName)) jdbcDBName = appName;
							
							jdbcPass = jdbcPassField.getText();
							
							if (dbSelection == 0) {
								jdbcDriverClass = "com.mysql.jdbc.Driver";
								jdbcDriverField.setText(jdbcDriverClass);
								// The query separators are written as "&amp;", the XML-escaped
								// form. Each output turns them back into "&" before writing: the
								// global.properties value is written as is, and the context.xml
								// value is passed through Convert.toXMLString.
								jdbcURL = "jdbc:mysql://" + jdbcHostname 
								         + ":3306/" + jdbcDBName 
								         + "?autoReconnect=true" 
									     + "&amp;characterEncoding=UTF-8" 
									     + "&amp;jdbcCompliantTruncation=false";
							    jdbcURLField.setText(jdbcURL);
							    
							}
							else if (dbSelection == 1) {
								jdbcDriverClass = "oracle.jdbc.OracleDriver";
								jdbcDriverField.setText(jdbcDriverClass);
								// Oracle thin format on port 1521. For example, host db1 and name
								// shop give jdbc:oracle:thin:@db1:1521:shop.
								jdbcURL         = "jdbc:oracle:thin:@" + jdbcHostname + ":1521:" + jdbcDBName;
								jdbcURLField.setText(jdbcURL);
							}
							else {
								// For "Other", both the driver and the URL must be typed. The
								// typed URL is used as is, except that any "&amp;" in it becomes
								// "&" when written.
								jdbcDriverClass = jdbcDriverField.getText();
								if ("".equals(jdbcDriverClass)) {
								    showError("E_DRIVER_EMPTY");
								    jdbcDriverField.requestFocus();
								    return;
								}
								jdbcURL = jdbcURLField.getText();
								if ("".equals(jdbcURL)) {
								    showError("E_URL_EMPTY");
								    jdbcURLField.requestFocus();
								    return;
								}
							}
						}
						
						
						
						try {
						    // Creates develDir as well if it is missing. A false result here means
						    // the directory could not be created, because its prior absence was
						    // checked above.
						    if (!appDevelDir.mkdirs()) {
							    showError("E_DIR_CREATE_FAIL", " - " + appDevelDir.getCanonicalPath());
							    develDirField.requestFocus();
							    return;						    
						    }

						    ////
						    //// create directories
						    ////
						    new File(appDevelDir, "src").mkdirs();
						    new File(appDevelDir, "webapp").mkdirs();
						    new File(appDevelDir, "webapp/js/" + appName).mkdirs();
						    new File(appDevelDir, "webapp/WEB-INF").mkdirs();
						    new File(appDevelDir, "webapp/WEB-INF/classes").mkdirs();
						    new File(appDevelDir, "webapp/WEB-INF/classes/" + appName + ".properties").createNewFile();
						    new File(appDevelDir, "webapp/WEB-INF/classes/" + appName + "_el.properties").createNewFile();
						    new File(appDevelDir, "webapp/WEB-INF/classes/" + appName + "_en.properties").createNewFile();
						    new File(appDevelDir, "webapp/WEB-INF/docs/" + appName).mkdirs();
						    new File(appDevelDir, "webapp/WEB-INF/lib").mkdirs();
						    new File(appDevelDir, "webapp/WEB-INF/xml/" + appName).mkdirs();
						    new File(appDevelDir, "webapp/META-INF").mkdirs();

						    Properties properties = new Properties();
						    properties.setProperty("DefaultXMLFile",              "about.xml");
						    properties.setProperty("Dictionary",                  appName);
						    properties.setProperty("Application",                 appName);
						    properties.setProperty("ApplicationCode",             appName);
						    properties.setProperty("Lang",                        "en");
						    properties.setProperty("ShowExportCSV",               "false");
						    properties.setProperty("ShowExportXML",               "false");
						    properties.setProperty("ShowExportPDF",               "true");
						    properties.setProperty("UseAutoIncreament",           "false");
						    properties.setProperty("ANDROID_DEBUG_LEVEL",         "0");
						    // Negates the flag, so choosing "No database or manual setup" stores
						    // "true".
						    properties.setProperty("JDBCDisabled",                "" + ! useJDBC);
						    properties.setProperty("JDBCConnectionPoolDisabled",  "false");
						    properties.setProperty("JDBCUser",                    jdbcUser);
						    properties.setProperty("JDBCUPassword",               jdbcPass);
						    properties.setProperty("JDBCdriver",                  jdbcDriverClass);
						    properties.setProperty("JDBCConnectString",           jdbcURL.replace("&amp;", "&")); // &amp; is for context.xml
						    
						    FileOutputStream stream = new FileOutputStream(
						    		new File(appDevelDir, "webapp/WEB-INF/classes/global.properties")
						    );
						    // store writes the keys with property escaping, under this comment
						    // line followed by a timestamp comment.
						    properties.store(stream, "  Created by MetaWareJ");
						    stream.close();
						    
						    ////
						    //// create devel.properties
						    ////
						    properties = new Properties();
						    // Stores the absolute path of the new application directory, for
						    // example /home/x/shop.
						    properties.setProperty("DevelopmentDir", appDevelDir.getAbsolutePath());
						    
						    stream = new FileOutputStream(
						    		new File(appDevelDir, "webapp/WEB-INF/classes/devel.properties")
						    );
						    properties.store(stream, "  Created by MetaWareJ");
						    stream.close();
						    
						    
						    ////
						    //// create context.xml
						    ////
						    new File(appDevelDir, "conf/tomcat/META-INF").mkdirs();
						    PrintWriter writer = new PrintWriter(
       						    new File(appDevelDir, "conf/tomcat/META-INF/context.xml")
						    );
						    writer.println("<Context path=\"/" + appName + "\" reloadable=\"true\">");
						    writer.println("");
						    // The realm checks logins against the ref_user table through the
						    // jdbc/MetaWareJ data source, using SHA-256 digests encoded in UTF-8.
						    // It is written even when no database was chosen.
						    writer.println("<Realm className=\"org.apache.catalina.realm.DataSourceRealm\"");
						    writer.println("      dataSourceName=\"jdbc/MetaWareJ\" localDataSource=\"true\"");
						    writer.println("      userTable=\"ref_user\" userNameCol=\"login_name\" userCredCol=\"user_pass\"");
						    writer.println("      userRoleTable=\"ref_user\" roleNameCol=\"user_level\"");
						    writer.println("      digest=\"SHA-256\" digestEncoding=\"UTF-8\"/>");
						    writer.println("");

							writer.println("<Resource name=\"jdbc/MetaWareJ\" auth=\"Container\" type=\"javax.sql.DataSource\"");

							// The pool settings are fixed values. Only the user, password, driver
							// and URL come from the form.
							writer.println("initialSize=\"5\"");
							writer.println("maxActive=\"25\"");
							writer.println("maxIdle=\"25\"");
							writer.println("maxWait=\"10000\"");
							// The user, password and URL go through Convert.toXMLString before
							// they are placed inside the attributes. The driver class name does
							// not.
							writer.println("username=\"" + Convert.toXMLString(jdbcUser) + "\"");
							writer.println("password=\"" + Convert.toXMLString(jdbcPass) + "\"");
							writer.println("driverClassName=\"" + jdbcDriverClass + "\"");
							writer.println("defaultAutoCommit=\"false\"");
							writer.println("validationQuery=\"select 1 from dual\"");
							writer.println("url=\"" + Convert.toXMLString(jdbcURL.replace("&amp;", "&")) + "\"");
							writer.println("/>");
						    writer.println("");
						    writer.println("</Context>");
						    writer.flush();
						    writer.close();

						    // deploy.dir joins the webapp directory and the application name. For
						    // example, /var/lib/tomcat/webapps and shop give
						    // /var/lib/tomcat/webapps/shop.
						    writer = new PrintWriter(
	        						    new File(appDevelDir, "build.xml")
						    );
						    writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
						    writer.println("<project basedir=\".\" default=\"deploy\" name=\"" + appName + "\">");
						    writer.println("");
						    writer.println("    <property name=\"app\" value=\"" + appName + "\"/>");
						    writer.println("    <property name=\"debug\" value=\"true\"/>");
						    writer.println("    <property name=\"deploy.dir\"     location=\""+ webappDir + "/" + appName +"\"/>");
						    writer.println("    <property name=\"MetaWareJ.base\" location=\"" + MetaWareJDir.getPath() +"\"/>");
						    writer.println("");
						    writer.println("    <import file=\"" + MetaWareJDir.getPath() + "/build_common.xml\"/>");
						    writer.println("");
						    writer.println("</project>");
						    writer.flush();
						    writer.close();
						    
						}
						catch (IOException ex) {
							log.error(ex.toString());
							AppCreator.this.showError("E_ERROR", ex.toString());
							return;
						}
						
		  
						JOptionPane.showMessageDialog(
				    		AppCreator.this,
				    		dictionary.getString("doneCreate"), 
				    		dictionary.getString("title"),
				    		JOptionPane.INFORMATION_MESSAGE
				        );

						// The window closes only after a successful creation. On any error it
						// stays open so the user can correct the input.
						AppCreator.this.dispose();
					}
				}
		);
		fieldPanel.add(create);
		// Makes the Enter key in any field trigger create.
		getRootPane().setDefaultButton(create);


		
		// pack sizes the frame from the fixed field sizes and the help labels.
		// setLocationRelativeTo(null) then centres the frame on the screen.
		pack();

		setLocationRelativeTo(null);

	}



	/**
	 * Returns a "..." button that opens a directory-only chooser and writes the canonical path of
	 * the chosen directory into fileControl. If the user cancels, or the canonical path fails (a
	 * failure that is only logged), the field keeps its text.
	 */
	private JButton chooserButton(final JTextField fileControl) {
		JButton button = new JButton("...");
		button.setAlignmentX(JButton.CENTER_ALIGNMENT);
		button.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						JFileChooser fc = new JFileChooser();
						fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

						int returnVal = fc.showOpenDialog(AppCreator.this);

						if (returnVal == JFileChooser.APPROVE_OPTION) {
							File file = fc.getSelectedFile();
							try {
								fileControl.setText(file.getCanonicalPath());
							}
							catch (IOException ex) {
								log.warn(ex.toString());
							}
						}
					}
				}
		);
		return button;
	}

	
	private void showError(String messageKey) {
		showError(messageKey, "");
	}

	/**
	 * Shows the dictionary text for messageKey. The dialog title is the dictionary title followed
	 * by additionalMessage, for example " - /home/x/shop" when a directory cannot be created.
	 */
	private void showError(String messageKey, String additionalMessage) {
		JOptionPane.showMessageDialog(
        		AppCreator.this,
        		dictionary.getString(messageKey), 
        		dictionary.getString("title") + additionalMessage,
        		JOptionPane.ERROR_MESSAGE
	    );
	}

	
	private final Color labelBackground = new Color(128, 230, 128);
	
	/**
	 * One shared constraint instance is used for every help label that createHelp adds.
	 */
	private final FormLayout.Constraint helpConstraint = new FormLayout.Constraint(1, 1, true);
	
	/**
	 * The "<html>" prefix makes JLabel render the help text as HTML. setOpaque(true) is needed for
	 * the green background to be painted. The font is derived as plain so that help text looks
	 * different from the field labels.
	 */
	private void createHelp(String helpKey) {
		////  help
		JLabel label = new JLabel("<html>" + dictionary.getString(helpKey));
		label.setBackground(labelBackground);
		label.setOpaque(true);
		Font font = label.getFont();
		label.setFont(font.deriveFont(Font.PLAIN));
		fieldPanel.add(label, helpConstraint);
	}
	
	/**
	 * Setting the preferred, minimum and maximum sizes to one Dimension fixes the width at size
	 * pixels while keeping the default height. This stops BoxLayout rows from stretching the
	 * field.
	 */
	private JTextField createTextField(int size) {
		JTextField field              = new JTextField();
		Dimension d = field.getPreferredSize();
		d.width = size;
		field.setPreferredSize(d);
		field.setMinimumSize(d);
		field.setMaximumSize(d);
		return field;
	}
}
