package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.json.JSONClient;
import cy.com.methodosit.common.util.Util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * This stores session parameters.
 * On creation, the StaticData implementation named by the
 * "InitSessionDataClass" property is used to initialize the session data
 * ("none" skips it, a missing value uses DefaultStaticData).
 */

public class SessionData {

	private final static Logger log= Logger.getLogger(SessionData.class);

	/** the company symbol for which this login is entitled to access */
	private String company;

	/** The login */
	private String userLogin = "";

	/** the name of the user behind the login */
	private String userName = "";

	/** the id of the user behind the login */
	private String userIdString = "";

	/** the level of the user behind the login */
	private String level = "";

	/** the version of the application */
	private String applicationVersion = "";

	/** the name of the company[bank] */
	private String companyName = "";

	private final String copyright = "MetaWareJ \u00a9 Acme Software Co.";

	/** the Locale to show output */
	private Locale locale;
	
	/** the language - two characters */
	private String language;

	/** the menu */
	private String menu = null;
	
	/** the browser issued the request */
	private String browser = "IE";
	
	/** used for saving the context to write a report */
	private MetaWareJContext savedContext = null;
	
	/** loaded when JSON calls are requested */
	private JSONClient jsonClient;

	/**
	 * The constructor receives as a parameter the user login
	 *
	 * @param userLogin
	 *            String the login of the user
	 */
	public SessionData(String userLogin) {
		init(userLogin);
	}

	/**
	 * Login is set first and language and locale defaults are applied before the StaticData class
	 * runs, so initSessionData sees them and can override them.
	 */
	private void init(String userLogin) {
		setUserLogin(userLogin);
		// A missing property means DefaultStaticData; the value "none" skips session
		// initialization entirely.
		String staticDataClass=GlobalProperties.get("InitSessionDataClass");
		if (staticDataClass==null){
			staticDataClass="cy.com.methodosit.common.DefaultStaticData";
		}
		
		String lang=GlobalProperties.get("Lang"); 
		if (lang==null){
			lang="el";
		}
		setLanguage(lang);
		// Language and Locale are separate properties, each defaulting to "el" on its own, so
		// setting only one leaves the other at "el".
		lang=GlobalProperties.get("Locale"); 
		if (lang==null){
			lang="el";
		}		
		setLocale(lang);
		
		if (!"none".equals(staticDataClass)) {
			// If the class cannot be instantiated, only an error is logged and the session keeps
			// the defaults set above.
			StaticData staticData = (StaticData)Util.getInstance(staticDataClass);
			if (staticData==null){
				log.error("Could not create StaticData class "+staticDataClass);
			}else{
				staticData.initSessionData(this);
			}			
		}
		
		if (log.isDebugEnabled()){log.debug("User Login:"+userLogin+" userName:"+userName);}
	}

	/**
	 * Sets the company symbol for the logged in user.
	 *
	 * @param company
	 *            String
	 */
	public void setCompany(String company) {
		this.company = company;
	}

	/**
	 * Returns the company symbol for the logged in user.
	 *
	 * @return String
	 */
	public String getCompany() {
		return this.company;
	}

	/** set the locale corresponding to the language
	 * 
	 * @param language - two character code
	 */
	public void setLocale(String language) {
		this.locale = Convert.toLocale(language);
	}
	
	/** set the locale
	 * 
	 * @param locale Locale
	 */
	public void setLocale(Locale locale){
		this.locale=locale;
		
	}

	/** get the locale 
	 * 
	 * @return  locale Locale
	 */
	public Locale getLocale() {
		return this.locale;
	}

	/** get the 2 character code for the language in use
	 * 
	 * @return String
	 */
	public String getLanguage() {
		return language;
	}

	/** set the language
	 * 
	 * @param language - two character code
	 */
	public void setLanguage(String language) {
		this.language = language;
	}


	/**
	 * Sets the user login.
	 *
	 * @param userLogin
	 *            String
	 */
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}

	/**
	 * Returns the user login.
	 *
	 * @return String
	 */
	public String getUserLogin() {
		return this.userLogin;
	}

	
	
	/**
	 * Created on the first setParameter, so getParameter returns null until then. Hashtable
	 * rejects null keys and values, so setParameter with a null name or value throws
	 * NullPointerException.
	 */
	private Hashtable<Object,Object> cachedObjects;
	/**
	 * get a static parameter
	 * static parameters refer to a session
	 * @param parameterName
	 * @return value or null
	 */
	public String getParameter(String parameterName){
		if (cachedObjects==null){
			return null;
		}else{
			return (String) cachedObjects.get(parameterName);
		}

	}

	/**
	 * Saves a static parameter
	 *
	 * @param parameterName String
	 * @param value
	 */
	public void setParameter(String parameterName,String value){
		if (cachedObjects==null){
			cachedObjects=new Hashtable<Object,Object>();
		}
		cachedObjects.put(parameterName,value);
	}

	/**
	 * Sets the user name.
	 *
	 * @param userName
	 *            String
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Returns the user real name.
	 *
	 * @return String
	 */
	public String getUserName() {
		return this.userName;
	}

	/**
	 * Returns the id of the user behind the login
	 *
	 * @return String
	 */

	public String getUserIdString() {
		return this.userIdString;
	}

	/**
	 * Returns the level of the user behind the login
	 *
	 * @return String
	 */

	public String getUserLevel() {
		return this.level;
	}

	/**
	 * Sets the id of the user behind the login
	 *
	 * @param idString
	 *            String
	 */

	public void setUserIdString(String idString) {
		this.userIdString = idString;
	}

	/**
	 * Sets the level of the user behind the login
	 *
	 * @param level
	 *            String
	 */

	public void setUserLevel(String level) {
		this.level = level;
	}

	/**
	 * Returns the application version
	 *
	 * @return String
	 */
	public String getApplicationVersion() {
		return this.applicationVersion;
	}


	/**
	 * Sets the application version
	 *
	 * @param applicationVersion
	 *            String
	 */
	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	/**
	 * Sets the company [bank] name
	 *
	 * @param companyName
	 *            String
	 */
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	/**
	 * Returns the company [bank] name
	 *
	 * @return String
	 */
	public String getCompanyName() {
		return this.companyName;
	}

	/**
	 * Returns the copyright mark
	 *
	 * @return String
	 */
	public String getCopyright() {
		return this.copyright;
	}

	/**
	 *
	 * @param xmlMenu
	 *            String refers to the menu to be shown by each page
	 */
	public void setMenu(String xmlMenu) {
		this.menu = xmlMenu;
	}

	/**
	 *
	 * @return xmlMenu String refers to the menu to be shown by each page
	 */
	public String getMenu() {
		return this.menu;
	}
	/**browser used for the request*/
	public String getBrowser(){return browser;}
	/**browser used for the request*/
	public void setBrowser(String browser){this.browser=browser;}
	
	/* formIDs are used to detect multiple sendings of the same form 
	 * this is to prevent  multiple inserts */
	private HashMap<String,String> formIDs=new HashMap<String,String>(10);
	private Random random=new Random();
	private final String formIDLock = "formIDLock";
	public String getFormID(String form){
		// Lookup and creation happen under the same lock as resetFormID, so two requests for a new
		// form get one id, not two.
		synchronized(formIDLock){
			String formID = formIDs.get(form); 
			if(formID==null){
				formID=resetFormID(form);
			}
			return formID;
		}
	}
	public String resetFormID(String form){
		synchronized(formIDLock){
			// A random long in base 36 may be negative: for example, 35 gives "z", 36 gives "10"
			// and -35 gives "-z".
			String formID=Long.toString(random.nextLong(), 36);
			// Replaces any earlier id for the form, so a submission carrying the previous id no
			// longer matches the stored one.
			formIDs.put(form, formID);
			return formID;
		}
	}
	private final String contextLock="contextLock";
	/** stores a copy of the context (search tables and page numbers)
	 * in the SessionData object, to be used later e.g. for writing a report
	 * @param context
	 */
	public void saveContext(MetaWareJContext context){
		// Builds a fresh context from the same file, so later changes to the live context do not
		// reach the saved one. Each call replaces the previously saved context.
		synchronized(contextLock){
			MetaWareJContext newContext=context.newContext(context.getClientData().getFile(),false);
			ClientData oldClientData=context.getClientData();
			ClientData newClientData=newContext.getClientData();
			MForm form=context.getMForm();
			int tableCount=form.getTableCount();
			for (int i=0;i<tableCount;i++){
				MTable table=form.getTable(i);
				String tableName=table.getName();
				// Row data is copied only for SEARCH tables; page numbers are copied for every
				// table in the form.
				if (TableFunction.SEARCH==table.getFunction()){
					oldClientData.copyTable(table, newClientData,tableName);
					newClientData.setPageNumber(tableName, oldClientData.getPageNumber(tableName));
				}
				newClientData.setPageNumber(tableName, oldClientData.getPageNumber(tableName));
			}
			savedContext=newContext;
		}
	}
	/** returns the context stored by saveContext()
	 */
	public MetaWareJContext getSavedContext(){
		synchronized(contextLock){
			return savedContext;
		}
	}

	public JSONClient getJSONClient() {
		return jsonClient;
	}

	public void setJSONClient(JSONClient jsonClient) {
		this.jsonClient = jsonClient;
	}
	
}
