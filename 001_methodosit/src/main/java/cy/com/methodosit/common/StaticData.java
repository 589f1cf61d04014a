package cy.com.methodosit.common;

/**
 * Initize any static data we would like to load once per session
 * */
public interface StaticData {
	/**
	 * Initize with data that are static for the session
	 * 
	 * @param sessionData the object to keep the data which are loaded
	 */
	public void initSessionData(SessionData sessionData);

	
}
