/*
 * Runs one form action from the command line and writes its output to a file or to standard
 * output. main parses flag pairs into local settings and into the static ClientData, logs the user
 * in, and loads the menu tree into the static subMenu and mainMenu maps. It then either starts an
 * endless interactive menu browser (-help menu) or resolves the target URL from -url or
 * -menu/-menuItem and passes everything to Processor.process. Errors collect in the static Message
 * and are printed by errorExit, which ends with status 1; the usage text ends with status 0.
 */
package cy.com.methodosit.common.cli;

import cy.com.methodosit.common.AbstractMenuData;
import cy.com.methodosit.common.AccessException;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataImpl;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Dictionary;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.MetaWareJContext;
import cy.com.methodosit.common.OutputType;
import cy.com.methodosit.common.Processor;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.SessionData;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.auth.Login;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

/**
 * The Shell class.
 * The class creates a simple Command Line Interface.
 *
 */
public class Shell {
	private static final Logger log = Logger.getLogger(Shell.class);
	/**
	 * One shared reader on System.in, so prompt calls from Generator and from the menu loops draw
	 * on the same buffered input.
	 */
	private static BufferedReader in = new BufferedReader (
			new InputStreamReader(System.in));
		
	/**
	 * Filled by main before processing with parameters, action, row statuses and the session.
	 */
	private static ClientData clientData = null;
	private static Message messages;
	/**
	 * Set by -help. It sends main into the interactive menu loop instead of running an action.
	 */
	static boolean help = false;
	static boolean optionDisplayOnly = true;
	
	public static void main(String[] args) {
		// removes B logger.
		Logger.getRootLogger().removeAppender("B");
		System.setProperty("JDBCConnectionPoolDisabled", "true");
		clientData = new ClientDataImpl();
		String user = null,pw = null,lang = null;
		// Default value 
		String output = "PDF";
		String menu = null,menuItem=null,url=null;
		// If output file is '-' we send to System.out 
		String file = "output";
		ActionType action = ActionType.REPORT;
		// Each flag that takes a value advances i past that value. A value flag given last shows
		// usage and exits. Arguments matching no flag are ignored.
		for (int i=0;i<args.length;i++) {
			String arg = args[i];
			if (arg.equals("-help") || arg.equals("-h")) {
				help = true;
				// -help must be followed by the word menu. That word is not consumed here; the
				// next pass skips it as an unmatched argument.
				if ((i+1) == args.length || args[i+1].startsWith("-")) {
					showUsageAndExit();
				}
				if (!(args[i+1].equals("menu"))) {
					showUsageAndExit();
				}
			} else if (arg.equals("-lang") || arg.equals("-l")) {
				i++;
				if (i==args.length) {
					showUsageAndExit();
				}
				lang = args[i];
			} else if (arg.equals("-output") || arg.equals("-o")) {
				i++;
				if (i==args.length) {
					showUsageAndExit();
				}
				output = args[i];
			} else if (arg.equals("-file") || arg.equals("-f")) {
				i++;
				if (i==args.length) {
					showUsageAndExit();
				}
				file = args[i];
				// A dash becomes null, which later selects System.out instead of a
				// FileOutputStream.
				if ("-".equals(file)) {
					file = null;
				}
			} else if (arg.equals("-menu") || arg.equals("-m")) {
				i++;
				if (i==args.length) {
					showUsageAndExit();
				}
				menu = args[i];
			} else if (arg.equals("-url") || arg.equals("-r")) {
				i++;
				if (i==args.length) {
					showUsageAndExit();
				}
				url = args[i];
			} else if (arg.equals("-menuItem") || arg.equals("-i")) {
				i++;
				if (i==args.length) {
					showUsageAndExit();
				}
				menuItem = args[i];
			} else if (arg.equals("-action") || arg.equals("-a")) {
				i++;
				if (i==args.length) {
					showUsageAndExit();
				}
				action = ActionType.get(args[i]);
			} else if (arg.equals("-data") || arg.equals("-d")) {
				i++;
				if (i==args.length) {
					showUsageAndExit();
				}
				String parameter = args[i];
				// Splits at the first '=' and then at the first ':' before it. For example,
				// s:name=k sets column name of table s on row 0 to k, while lang=el sets a plain
				// parameter. The value may itself contain '=' or ':'.
				int idx = parameter.indexOf("=");
				if (idx == -1) {
					// The Dictionary is built without a language, because -lang may not have been
					// parsed yet.
					messages = new Message(null, new Dictionary());
					messages.error("E_PARAMETER_FORMAT");
					errorExit();
				}
				String value = parameter.substring(idx + 1);
				parameter = parameter.substring(0, idx);
				idx = parameter.indexOf(":");
				if ( idx == -1) {
					clientData.setParameter(parameter, value);					
				} else {
					String table = parameter.substring(0,idx);
					String column = parameter.substring(idx + 1);
					clientData.setParameter(table, column, 0, value);
				}
			} else if (arg.equals("-user") || arg.equals("-u")) {
				i++;
				if (i==args.length) {
					showUsageAndExit();
				}
				user = args[i];
			} else if (arg.equals("-password") || arg.equals("-p")) {
				i++;
				if (i==args.length) {
					showUsageAndExit();
				}
				pw = args[i];
			}
		}
		// Language falls back from -lang to the Lang global property, then to el. It must be
		// settled before messages is rebuilt with it.
		if (lang == null) {
			lang = GlobalProperties.get("Lang");
		}
		if (lang == null) {
			lang = "el";
		}
		clientData.setParameter("lang", lang);
		messages = new Message(null, new Dictionary(lang));
		// Both missing credentials are collected first, so one errorExit reports them together.
		if (user == null) {
			messages.error("E_LOGIN_EMPTY");
		}
		if (pw == null) {
			messages.error("E_PASSWD_EMPTY");
		}
		if ( messages.hasErrors()) {
			errorExit();
		}
			
		Login login = Login.getLogin();
		if (!login.login(user, pw)) {
			messages.error("E_LOGIN_ERROR");
			errorExit();
		}
		// This check runs only after a successful login, so bad credentials are reported first
		// even when no target is given.
		if (!help && menu == null && url == null) {
			showUsageAndExit();
		}
		clientData.setSessionData(new SessionData(user));

		try {			
			// Menu data is read under the logged-in user's session. An AccessException ends the
			// run with status 1.
			createMenu(AbstractMenuData.getMenuData(new MetaWareJContext(clientData,
					true)));
		} catch ( AccessException e) {
			System.err.println("Could not run option");
			System.exit(1);
		}
		// This loop never returns; the two menu helpers end the process through System.exit.
		if (help) {
			while (true) {
				String option = getMainMenuOption();
				getSubMenuOption(option);
			}
		}
		if (menu != null) {
			// -menu names a parent key in subMenu and -menuItem an item name inside it. The item's
			// reference replaces any -url value. For an unknown menu, the valid keys are listed on
			// stderr.
			LinkedHashMap<String, AbstractMenuData.Item> main = subMenu.get(menu);
			if (main == null) {
				messages.error("E_NO_SUCH_MENU");
				for (String s:subMenu.keySet()) {
					System.err.println(s);
				}
				errorExit();
			}
			AbstractMenuData.Item item = main.get(menuItem);
			if (item == null) {
				messages.error("E_NO_SUCH_MENUITEM");
				errorExit();
			}
			url = item.getReference();
		}
		clientData.addParametersFromURLString(url);
		clientData.setAction(action);
		// row status and delete flag as a web form posts them (<table>_s_<row>, <table>_d_<row>)
		for (String table : clientData.getTableNames() != null ? clientData.getTableNames() : new HashSet<String>()) {
			for (int row = 0; row < clientData.getRowCount(table); row++) {
				// A row gets a status only when its s parameter parses to a RowStatus; other rows
				// are left unchanged.
				RowStatus status = RowStatus.get(clientData.getParameter(table, "s", row));
				if (status != null) {
					status.setDeleted(clientData.getBoolean(table, "d", row));
					clientData.setStatus(table, row, status);
				}
			}
		}
		try {
			// An unknown -output name makes valueOf throw IllegalArgumentException, reported below
			// as E_NO_SUCH_FORMAT. valueOf is case-sensitive, so pdf fails where PDF works.
			OutputType outputType = OutputType.valueOf(output);
			Processor.process(clientData,
					outputType, 
					OutputType.XML,
					file != null ? new BufferedOutputStream(new FileOutputStream(file)) : System.out,
					null);			
		} catch (BackEndException e) {
			// Back-end and missing-file errors are only printed, and main then returns without
			// calling errorExit.
			System.err.println(e.toString());
		} catch (FileNotFoundException e) {
			System.err.println(e.toString());
		} catch ( AccessException e) {
			log.warn(e.toString());
		} catch (IllegalArgumentException e) {
			log.error(e.toString());
			messages.error("E_NO_SUCH_FORMAT");
			errorExit();
		}
	}
	
	/**
	 * Prints msg with a trailing colon and returns the next input line. A read error yields null,
	 * as does end of input from readLine.
	 */
	public static String prompt(String msg) {
		System.out.print( msg + ":");
		try {
			return in.readLine();
		} catch (IOException e) {
			return null;
		}
	}
	
	private static String getMainMenuOption() {
		while (true) {
			System.out.println();
			System.out.println("--------- MENU --------");
			int i = 1;
			for (AbstractMenuData.Item  item:mainMenu.values()) {
				System.out.println("" + (i++) + " : " + item.getMenuLabel() + "    [" + item.getMenuName() +"]");
			}
			System.out.println("0 : exit");
			System.out.println();
			// -1 is passed as the fallback for input that does not convert, and is then treated as
			// invalid.
			int opt = Convert.toCodeInt(prompt("Enter Option") , -1);
			if (opt == -1) {
				System.out.println("Invalid Option");
				continue;
			}
			if (opt == 0) {
				System.out.println("Bye");
				System.exit(0);
				continue;
			}
			// Numbers start at 1 in mainMenu insertion order, and the loop below counts the same
			// way to map opt back. For example, opt 2 returns the second inserted menu name.
			if (opt < 0 || opt > mainMenu.size()) {
				System.out.println("Invalid Option");
				continue;
			}
			i = 0;
			for (AbstractMenuData.Item  item:mainMenu.values()) {
				i++;
				if (i == opt) {
					return item.getMenuName();
				}
			}
		}
	}
	
	/**
	 * Lists the items under parent. An empty answer returns null and goes back to the main menu;
	 * any other answer prints Bye and exits. An unknown parent returns null at once.
	 */
	private static String getSubMenuOption(String parent) {
		LinkedHashMap<String, AbstractMenuData.Item> menu = subMenu.get(parent);
		if (menu == null) {
			System.out.println("No Such menu");
			return null;
		}
		while (true) {
			System.out.println();
			System.out.println("--------- SUBMENU --------");
			int i = 1;
			for (AbstractMenuData.Item  item:menu.values()) {
				System.out.println(item.getMenuLabel() + "    [" + item.getMenuName() +"]");
			}
			System.out.println("0 : exit");
			System.out.println("<enter> : back");
			System.out.println();
			String ans = prompt("Enter Option");
			if ("".equals(ans)) {
				return null;
			}
			System.out.println("Bye");
			System.exit(0);
			
		}		
	}
	
	/**
	 * Maps each parent menu name to its ITEM entries, keyed by item name in read order. It is
	 * filled by createMenu and read by the -menu lookup and the help browser.
	 */
	private static HashMap<String,LinkedHashMap<String, AbstractMenuData.Item>> subMenu 
			= new HashMap<String,LinkedHashMap<String, AbstractMenuData.Item>>();

	/**
	 * Top-level entries that own at least one ITEM in subMenu. Insertion order fixes the numbers
	 * shown by getMainMenuOption.
	 */
	private static LinkedHashMap<String, AbstractMenuData.Item> mainMenu
			= new LinkedHashMap<String, AbstractMenuData.Item>();
	
	/**
	 * Three passes over menuData. The first collects named ITEM entries under their parent, and
	 * must run first because the later passes test subMenu. The second adds menu-bar entries that
	 * own such items. The third adds non-ITEM sub-menu entries that own items, so nested menus
	 * also reach the top level. Each pass logs a BackEndException and keeps what it has gathered.
	 */
	private static void createMenu(AbstractMenuData menuData) {
		try {
			menuData.startSubMenu();
			int i = 0;
			while (menuData.next()) {
				AbstractMenuData.Item item = menuData.getMenuItem();			
				if ("ITEM".equals(item.getMenuType()) && item.getMenuName() != null) {
					LinkedHashMap<String, AbstractMenuData.Item> list = subMenu.get(item.getParentMenu());
					if (list == null) {
						list = new LinkedHashMap<String, AbstractMenuData.Item>();
						subMenu.put(item.getParentMenu(), list);
					}
					list.put(item.getMenuName(), item);
				}
			}
		} catch (BackEndException e) {
		    log.error(e.toString());
		}
		try {		
			menuData.startMenuBar();
			while (menuData.next()) {
				AbstractMenuData.Item item = menuData.getMenuItem();
				if (subMenu.get(item.getMenuName()) != null) {
					mainMenu.put(item.getMenuName(), item);
				}			
			}
		} catch (BackEndException e) {
		    log.error(e.toString());
		}
		try {
			menuData.startSubMenu();
			int i = 0;
			while (menuData.next()) {
				AbstractMenuData.Item item = menuData.getMenuItem();
				if ("ITEM".equals(item.getMenuType()) || subMenu.get(item.getMenuName()) == null) {
					continue;
				}
				// Re-putting a name already added from the menu bar keeps its original position in
				// the LinkedHashMap.
				mainMenu.put(item.getMenuName(), item);
			}
		} catch (BackEndException e) {
		    log.error(e.toString());
		}
	}
	
	private static void showUsageAndExit() {
		System.out.println("Runs an action and produces an output of the specified type.");
		System.out.println("Action is given with -action.");
		System.out.println("The option to run can be given as -url or as a -menu,-menuItem to select a menu option.");
		System.out.println("\nArguments");
		System.out.println("\t-user (-u): user login");
		System.out.println("\t-password(-p): user password");
		System.out.println("\t-lang(-l): language");
		System.out.println("\t-url(-r): run from given URL");
		System.out.println("\t-menu(-m): main menu option");
		System.out.println("\t-menuItem(-i): menu item option");
		System.out.println("\t-action(-a): action to perform, one of REPORT, RUNTEMPLATE, FIND, UPDATE, etc. Default REPORT.");
		System.out.println("\t-data(-d): sets data parameter input. \n" +
				"\t\tValue should be in form of table:control=value or parameter=value \n" +
				"\t\tMultiple arguments are allowed, as in -d s:name=k -d s:lastName=p");
		System.out.println("\t-output(-o): format to produce. one of PDF, HTML, XML, CSV, JSON. Default PDF.");
		System.out.println("\t-file (-f): name of file to save the output. \n" +
				"\t\t-f - (dash) means output to System.out. \n" +
				"\t\tDefault is 'output' in current directory.");
		System.out.println("\t-help menu: show menu");
		System.exit(0);		
	}
	
	/**
	 * Prints every collected message to stderr, grouped by level in Message.Level order, then
	 * exits with status 1.
	 */
	private static void errorExit() {
		for (Message.Level l:Message.Level.values()) {
			if (messages.hasMessages(l)) {
				for (Message.MessageItem msg:messages.getMessages(l)) {
					System.err.println(msg.getText());
				}
			}
		}
		System.exit(1);
	}
}
