/*
 * Bundles what one request needs: session and client data, a dictionary for the session language,
 * a locale converter, a cloned form definition and a message collector. The public constructor
 * builds these in dependency order and registers itself on the client data. newContext builds
 * child contexts that share session, dictionary and converter but load another form. Forms come
 * through initMForm, which checks authorization once per form source per session. Readers, writers
 * and message objects are created by reflection from class names in the form or table, with
 * defaults.
 */
package cy.com.methodosit.common;

import cy.com.methodosit.common.DOM.DocumentPool;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.auth.Auth;
import cy.com.methodosit.common.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class holding all information passed around in a single action.
 * <p/>
 */
public class MetaWareJContext {

  private static final Logger log = Logger.getLogger(MetaWareJContext.class);

  private SessionData sessionData;
  private ClientData clientData;
  private Dictionary dictionary;
  private Convert converter;
  private MForm mform;
  private Message messages;
  /**
   * Created lazily by newContext when forUpdate is true, so it stays null until the first such
   * child.
   */
  private ArrayList<MetaWareJContext> subContexts; //child contexts spawned

  private MetaWareJContext() {
  }

  public MetaWareJContext(final ClientData clientData, final boolean verifyAuthorization)
      throws AccessException {
    this.clientData = clientData;

    sessionData = clientData.getSessionData();
    // The lang and locale parameters are written into the session data, so they also apply to
    // later requests sharing that session data.
    if (clientData.getParameter("lang") != null) {
      sessionData.setLanguage(clientData.getParameter("lang"));
    }
    if (clientData.getParameter("locale") != null) {
      sessionData.setLocale(clientData.getParameter("locale"));
    }

    // The dictionary must exist before initMForm, which passes it to the document pool and uses it
    // in the access-denied text; initMForm also reads clientData and sessionData set above.
    dictionary = new Dictionary(sessionData.getLanguage());
    converter = Convert.getConverter(sessionData.getLocale());
    mform = initMForm(clientData.getFile(), verifyAuthorization);
    messages = initMessages(mform, dictionary);

    clientData.setContext(this);
  }

  /**
   * Builds a child context without any authorization check, loading the form through this
   * context's initMForm. The parent's action, output type and client data therefore decide how the
   * form is fetched. If loading fails, the child keeps a null form and the message is recorded as
   * an error instead of being thrown.
   */
  public MetaWareJContext newContext(final String formSource, final boolean forUpdate) {
    MetaWareJContext newContext = new MetaWareJContext();
    AccessException error = null;
    try {
      newContext.mform = initMForm(formSource, false);
    }
    catch (AccessException ae) {
      //the form is left unset and the error goes to the new context's messages
      error = ae;
    }
    newContext.sessionData = sessionData;
    newContext.converter = converter;
    newContext.messages = initMessages(newContext.mform, dictionary);
    if (error != null) {
      newContext.messages.error(error.getMessage());
    }
    newContext.dictionary = dictionary;

    ClientData newData = new ClientDataImpl();
    newData.setContext(newContext);
    newData.setSessionData(sessionData);
    newData.setFile(formSource);
    newContext.setClientData(newData);

    if (forUpdate) {
      if (subContexts == null) {
        subContexts = new ArrayList<MetaWareJContext>();
      }

      subContexts.add(newContext);
    }

    return newContext;
  }

  /**
   * Swaps in empty client data on the same session and rebinds the form to it; mform must not be
   * null here.
   */
  public void changeClientData() {
    ClientData newClientData = new ClientDataImpl();
    setClientData(newClientData);
    newClientData.setContext(this);
    newClientData.setSessionData(sessionData);

    mform.setClientData(newClientData);
  }

  /**
   * Returns null without error for a null or empty name; otherwise asks the pool for report mode
   * when the action is REPORT, and throws AccessException if nothing comes back.
   */
  private MForm initMForm(final String fileName, final boolean verifyAuthorization)
      throws AccessException {
    if ((fileName == null) || "".equals(fileName)) {
      return null;
    }

    MForm newForm = DocumentPool.getMForm(fileName, ActionType.REPORT == clientData.getAction(),
        true, dictionary, clientData.getOutputType());
    if (newForm == null) {
      log.error("Could not create MForm from " + fileName + ". Will not continue processing.");
      throw new AccessException("Cannot access file: '" + fileName + "'");
    }

    String xmlPath = newForm.getFormSource();
    // A session entry keyed by the form source caches a successful check. Once it holds OK, later
    // calls for that source in the session skip the Auth lookup.
    if (verifyAuthorization && sessionData.getParameter(xmlPath) == null) {
      // Falls back to the jdbc Auth class when AuthClass is unset; failure to instantiate and a
      // denial both raise AccessException.
      String authClass = GlobalProperties.get("AuthClass");
      if (authClass == null) {
        authClass = "cy.com.methodosit.common.jdbc.Auth";
      }
      if (log.isDebugEnabled()) {
        log.debug("authClass:" + authClass);
      }
      Auth auth = (Auth) Util.getInstance(authClass, null);
      if (auth == null) {
        throw new AccessException("Could not create an authorization object from " + authClass);
      }
      if (!auth.canAccessFile(sessionData.getUserLevel(), GlobalProperties.get("ApplicationCode"),
          xmlPath, fileName)) {
        throw new AccessException(
            "Level '" + sessionData.getUserLevel() + "' in module " + dictionary.getString(GlobalProperties.get("Application")) +
                " (" +
                GlobalProperties.get("ApplicationCode") + ") cannot access file: '" + xmlPath + "'");
      } else {
        sessionData.setParameter(xmlPath, "OK");
      }
    }

    // Cloning first means the per-request client data is set on a copy, not on the pooled form.
    newForm = (MForm) newForm.clone(); //Do not leave reference
    newForm.setClientData(clientData);

    return newForm;
  }

  /**
   * Creates the object that will retrieve data to be displayed to the form from a source, if needed, and sets it
   * accordingly.
   *
   * @param table     the table module that will use the reader
   * @param recordset its recordset
   */
  public ServerDataReader initServerDataReader(final MTable table, final MRecordset recordset)
      throws BackEndException {
    // No reader class means null. A reader already stored on the table is reused, so repeated
    // calls create at most one per table.
    String dataSetClass = table.getServerReaderClass();
    if (log.isDebugEnabled()) {
      log.debug("[" + table.getName() + "] ServerDataReader:" + dataSetClass);
    }
    if ((dataSetClass == null) || "".equals(dataSetClass)) {
      //Not specified, not a problem.
      return null;
    }

    if (table.getServerDataReader() != null) {
      //already initialized
      return table.getServerDataReader();
    }

    // Any BackEndException here, including a failed instantiation, is logged and added to messages
    // before being rethrown.
    try {
      ServerDataReader reader = (ServerDataReader) Util.getInstance(dataSetClass);
      if (reader == null) {
        throw new BackEndException("Could not create ServerDataReader " + dataSetClass);
      }

      reader.setContext(this);
      reader.setMRecordSet(recordset);
      reader.setMTable(table);
      table.setServerDataReader(reader);

      return reader;
    }
    catch (BackEndException be) {
      log.error(be.toString(), be);
      messages.error(be.toString()); //Add error for final processing.
      throw be;
    }
  }

  public ServerDataReader initServerDataReader(final MTable table) throws BackEndException {
    return initServerDataReader(table, table.getRecordset());
  }

  /**
   * Unlike the reader, a new writer is made on every call with nothing cached, and null is
   * returned if instantiation fails.
   */
  public ServerDataWriter initServerDataWriter() {
    String dataSetClass = mform.getServerWriterClass();
    if ((dataSetClass == null) || "".equals(dataSetClass)) {
      //Set to default
      dataSetClass = "cy.com.methodosit.common.jdbc.ServerDataWriter";
    }
    if (log.isDebugEnabled()) {
      log.debug("ServerDataWriter:" + dataSetClass);
    }
    ServerDataWriter writer = (ServerDataWriter) Util.getInstance(dataSetClass);
    if (writer == null) {
      return null;
    }
    writer.setContext(this);

    return writer;
  }

  /**
   * Creates the object that will handle messages.
   *
   * @param mform      the document to get the info from
   * @param dictionary the dictionary used by the messages
   */
  public Message initMessages(final MForm mform, final Dictionary dictionary) {
    // Accepts a null form, which newContext passes when loading failed; the default Message class
    // is then used.
    String messagesClass = (mform == null) ? null : mform.getMessagesClass();
    if ((messagesClass == null) || "".equals(messagesClass)) {
      //Set to default
      messagesClass = "cy.com.methodosit.common.Message";
    }

    Message messages = (Message) Util.getInstance(messagesClass);
    if (messages == null) {
      return null;
    }
    messages.setMform(mform);
    messages.setDictionary(dictionary);
    return messages;
  }

  public ClientData getClientData() {
    return clientData;
  }

  public Convert getConverter() {
    return converter;
  }

  public Dictionary getDictionary() {
    return dictionary;
  }

  public Message getMessages() {
    return messages;
  }

  public MForm getMForm() {
    return mform;
  }

  public void setClientData(final ClientData clientData) {
    this.clientData = clientData;
  }

  public void setConverter(final Convert converter) {
    this.converter = converter;
  }

  public void setDictionary(final Dictionary dictionary) {
    this.dictionary = dictionary;
  }

  public void setMessages(final Message messages) {
    this.messages = messages;
  }

  public void setMForm(final MForm mform) {
    this.mform = mform;
  }

  /**
   * On AccessException the current form is kept, but a null or empty name sets the form to null,
   * since initMForm returns null for it.
   */
  void setMForm(final String file) {
    try {
      mform = initMForm(file, false);
    }
    catch (AccessException ae) {
      //Ignored: the current form is kept
    }
  }

  public List<MetaWareJContext> getSubContexts() {
    return subContexts;
  }

  @Override
  public String toString() {
    return "UserName:" + ((sessionData != null) ? sessionData.getUserName() : "") + " UserLogin:" +
        ((sessionData != null) ?
            sessionData.getUserLogin() :
            "") + " Form:" + ((mform != null) ? mform.getFormSource() : "");
  }
}
