package cy.com.methodosit.common;

import org.apache.log4j.Logger;

/**
 * Implements the associated interface by loading data from the dynamic XML data
 * in userData.xml. User values are read from table "d" (id, name, userLevel)
 * and application values from table "e" (versionNo, companyNm).
 */
public class DefaultStaticData implements StaticData {
    private static final Logger log = Logger.getLogger(DefaultStaticData.class);

    /**
     * Loads session data from the XML data.
     *
     * <b>Note:</b> To use this default method, you should configure
     * to have a loginName element in your XML data.
     *
     * @param sessionData The object to store session data
     */
    @Override
    public void initSessionData(SessionData sessionData) {
        log.debug("initSessionData");
        // When no context comes back, the method returns and leaves the session data as it was.
        MetaWareJContext context = Processor.retrieve
            (sessionData, "userData.xml", "loginName", sessionData.getUserLogin());
        if (context == null) {
            return;
        }
        ClientData clientData = context.getClientData();
        // Every value is read from row 0 of its table. Later rows are ignored.
        sessionData.setUserName(clientData.getParameter("d", "name", 0));
        sessionData.setUserIdString(clientData.getParameter("d", "id", 0));
        sessionData.setUserLevel(clientData.getParameter("d", "userLevel", 0));
        sessionData.setApplicationVersion(clientData.getParameter("e", "versionNo", 0));
        sessionData.setCompanyName(clientData.getParameter("e", "companyNm", 0));
    }
}
