package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.action.AbstractAction;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.json.JSONClient;
import cy.com.methodosit.common.json.JSONConverter;
import cy.com.methodosit.common.select.SelectModel;
import cy.com.methodosit.common.select.SelectModelFactory;
import cy.com.methodosit.common.util.Util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Main class that moves actions forward.
 * <p/>
 * <p>If the form requests it (saveContext) then the context is stored in the session. A back action will restore the
 * context so that the previous file may be back in action.
 * <p/>
 */
public class Processor {

  private static final Logger log = Logger.getLogger(Processor.class);

  private Processor() {
    //Utility class.
  }

  /**
   * Main processing method. Depending on the client parameters some action may be called (save, print, etc ) and/or
   * output generated.
   *
   * @param clientData       input parameters
   * @param outputType       what kind of documents to generate
   * @param errorsOutputType what kind of documents to show errors, if they should be rendered differently
   * @param stream           the stream to write to
   * @param header           receives the output headers, may be null
   * @throws AccessException
   * @throws BackEndException
   */
  public static MetaWareJContext process(final ClientData clientData,
      final OutputType outputType,
      final OutputType errorsOutputType, final OutputStream stream, final HeaderInfo header)
      throws AccessException, BackEndException {
    log.debug("");
    log.debug("--------------------------------------------------------------------------");
    log.debug("process called");
    log.debug("--------------------------------------------------------------------------");

    MetaWareJContext context = null;
    try {
      if (outputType == OutputType.XMLLIST) {
        String listData = getList(clientData);

        PrintWriter out = new PrintWriter(
            new OutputStreamWriter(stream, "UTF-8"));
        out.print(listData);
        out.flush();
        return context;
      } else if (outputType == OutputType.JSONLIST) {
        String listData = getJSONList(clientData);

        PrintWriter out = new PrintWriter(
            new OutputStreamWriter(stream, "UTF-8"));
        out.print(listData);
        out.flush();
        return context;
      }

      context = doAction(clientData);

      if (context == null) {
        return null;
      }

      // PDF, chart, CLI, JSONLIST and NONE output cannot carry messages, so the whole output is
      // replaced by the error page.
      if (context.getMessages().hasErrors() && !outputType.canShowErrors()) {
        //Abort processing, show error page instead.
        showErrors(context, errorsOutputType, stream);
        return context;
      }

      if (outputType == OutputType.JSON) {
        PrintWriter out = new PrintWriter(
            new OutputStreamWriter(stream, "UTF-8"));
        out.print(JSONConverter.toJSONString(context));
        out.flush();
      } else {
        if (!"".equals(context.getMForm().getInputChannel())) {
          //an include document
          //TODO get from pool.
          AbstractInputChannel channel =
              (AbstractInputChannel) Util.getInstance(context.getMForm().getInputChannel());
          channel.setContext(context);
          channel.init();

          if (context.getMessages().hasErrors()) { //Abort processing
            channel.cancel();
            showErrors(context, errorsOutputType, stream);
            return context;
          }

          // Headers are set from the channel's filename before anything is written to the stream.
          if (header != null) {
            String outputFilename = channel.getFilename();
            header.setOutputHeaders(outputType, outputFilename);
          }

          channel.write(stream);

          // At this point part of the channel output may already be on the stream, and the error
          // page is written after it.
          if (context.getMessages().hasErrors()) { //Abort processing
            channel.cancel();
            showErrors(context, errorsOutputType, stream);
            return context;
          }

          channel.finish();
        } else {
          if (header != null) {
            header.setOutputHeaders(outputType, "");
          }
          AbstractGenerator generator = AbstractGenerator.getGenerator(context, outputType, stream);

          // With no generator, nothing is written and the context is still saved if requested.
          if (generator != null) {
            show(context, generator);
          }
        }
      }

      // Because errors return earlier, a later BACK restores the last context that was shown
      // without errors.
      if (context.getMForm().getSaveContext()) {
        context.getClientData().getSessionData().saveContext(context);
      }
      return context;
    }
    catch (UnsupportedEncodingException uee) {
      log.error(uee.toString(), uee);
      //TODO indicate header error
    }

    return context;
  }

  /**
   * Errors in JSON serialize the whole context. Otherwise the context's form is replaced by
   * messages.xml, so the returned context no longer holds the original form. If messages.xml
   * cannot be loaded, setMForm keeps the current form.
   */
  private static void showErrors(final MetaWareJContext context, final OutputType errorsOutputType,
      final OutputStream stream) throws AccessException, BackEndException {
    if (errorsOutputType == OutputType.JSON) {
      PrintWriter out = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
      out.print(JSONConverter.toJSONString(context));
      out.flush();
      return;
    }
    context.getClientData().setFile("messages.xml");
    context.setMForm("messages.xml");
    AbstractGenerator generator = AbstractGenerator.getGenerator(context, errorsOutputType, stream);
    show(context, generator);
  }

  /**
   * Retrieves a form without any UI and with no authorization checks.
   */
  public static MetaWareJContext retrieve(final SessionData sessionData, final String fileName,
      final String... args) {
    log.debug("retrieve");
    ClientData clientData = new ClientDataImpl();

    clientData.setSessionData(sessionData);
    clientData.setAction(ActionType.REPORT);
    clientData.setFile(fileName);

    List<String> parameters = Arrays.asList(args);
    if (parameters.size() % 2 != 0) {
      log.error("Arguments must be in the form parameterName,Value,...");
      return null;
    }

    HashMap<String, Integer> parameterCTs =
        new HashMap<String, Integer>(); //How many parameters of the same name
    for (int i = 0; i < parameters.size(); i += 2) {
      String param = parameters.get(i);
      Integer row = parameterCTs.get(param);
      if (row == null) {
        row = 0;
      } else {
        row++;
      }
      parameterCTs.put(param, row);
      clientData.setParameter("s", param, row, parameters.get(i + 1));
    }

    try {
      return doAction(clientData, false);
    }
    catch (BackEndException e) {
      log.error(e);
      return null;
    }
    catch (AccessException e) {
      log.error(e);
      return null;
    }
  }

  public static MetaWareJContext doAction(final ClientData clientData)
      throws AccessException, BackEndException {
    return doAction(clientData, true);
  }

  /**
   * With JSON_URL configured the action goes through one JSONClient per session, created on first
   * use. That path ignores verifyAuthorization.
   */
  public static MetaWareJContext doAction(final ClientData clientData,
      final boolean verifyAuthorization)
      throws AccessException, BackEndException {
    log.debug("doAction");

    MetaWareJContext context;
    if (GlobalProperties.get("JSON_URL") != null) {
      SessionData sessionData = clientData.getSessionData();

      JSONClient client = sessionData.getJSONClient();
      if (client == null) {
        client = new JSONClient();
        sessionData.setJSONClient(client);
      }
      context = client.process(clientData);
    } else {
      context = doDirectAction(clientData, verifyAuthorization);
    }

    return context;
  }

  private static MetaWareJContext doDirectAction(ClientData clientData,
      final boolean verifyAuthorization)
      throws AccessException {
    log.debug("doDirectAction");
    ActionType action = clientData.getAction();
    if (log.isDebugEnabled()) {
      log.debug("action=" + action.getToken());
    }

    // NONE produces no context, and process then writes nothing.
    if (ActionType.NONE == action) {
      log.debug("ActionType.NONE returning");
      return null;
    }

    //FIXME can we replace all String.split() calls with Util.split?
    String tableButton = "";
    String actionButton = clientData.getParameter("do_button");
    if (!"".equals(actionButton) && (actionButton != null)) {
      //Button name format: table_action_name
      String[] temp = actionButton.split("_");
      if (temp.length == 3) {
        tableButton = temp[0];
        action = ActionType.get(temp[1]);
      }
    } else {
      tableButton = "";
    }

    MetaWareJContext context = null;
    // A restored context brings back its own client data, so the current request's parameters are
    // dropped. If nothing was saved, a fresh context is used with a null action.
    if (ActionType.BACK == action) {
      context = clientData.getSessionData().getSavedContext();
      if (context == null) {
        log.error("No saved context found. Is the form missing saveContext=true?");
        //Fall back to a fresh context with no action
        context = new MetaWareJContext(clientData, verifyAuthorization);
        action = null;
      } else {
        log.debug("Restored saved context");
        clientData = context.getClientData();
      }
    } else {
      context = new MetaWareJContext(clientData, verifyAuthorization);
    }

    log.debug("");
    log.debug("--------------------------------------------------------------------------");
    log.debug("action");
    log.debug("--------------------------------------------------------------------------");
    //Perform action, if any
    AbstractAction actionProcess = AbstractAction.actionFactory(action, tableButton, context);
    // The factory may return null, and the context is then returned without any action.
    if (actionProcess != null) {
      actionProcess.process();
    }

    return context;
  }

  /**
   * Generates the output document, printing all tables and errors.
   *
   * @param context   a context object
   * @param generator an output generator object
   */
  public static void show(final MetaWareJContext context, final AbstractGenerator generator)
      throws AccessException {
    generator.setContext(context);
    generator.startForm(context.getMForm());
    generator.showTables(context.getMForm().getTableVector(), context.getMessages());
    generator.createMessages(context.getMessages());
    generator.endForm(context.getMForm());
  }

  /**
   * Retrieves from a resource a list of values matching input parameters. The list contains XML with the possible
   * values.
   *
   * @param clientData the clientData to read from
   */
  public static String getList(final ClientData clientData) throws AccessException {
    log.debug("getList");
    MetaWareJContext context = new MetaWareJContext(clientData, true);

    String tableName = clientData.getParameter("tableName");
    if (tableName == null) {
      log.error("tableName was null");
      return "";
    }
    String controlName = clientData.getParameter("controlName");
    if (controlName == null) {
      log.error("controlName was null");
      return "";
    }
    String rowNumParam = clientData.getParameter("rowNum");
    if (rowNumParam == null) {
      log.error("rowNum was null");
      return "";
    }
    int rowNum = Convert.toCodeInt(rowNumParam, -1);

    MTable table = context.getMForm().getTableByName(tableName);
    MControl control = table.getControl(controlName, 0);
    SelectModel ref = SelectModelFactory.getInstance(table, control, rowNum, context);

    String value = "";
    if (ref != null) {
      value = ref.search(clientData.getParameter("code"));
    } else {
      log.warn("list " + ref + " not found.");
    }

    return value;
  }

  /**
   * Retrieves from a resource a list of values matching input parameters. The list contains JSON with the possible
   * values.
   *
   * @param clientData the clientData to read from
   */
  public static String getJSONList(final ClientData clientData) throws AccessException {
    log.debug("getJSONList");
    MetaWareJContext context = new MetaWareJContext(clientData, true);

    String tableName = clientData.getParameter("tableName");
    if (tableName == null) {
      log.error("tableName was null");
      return "";
    }
    String controlName = clientData.getParameter("controlName");
    if (controlName == null) {
      log.error("controlName was null");
      return "";
    }
    String rowNumParam = clientData.getParameter("rowNum");
    if (rowNumParam == null) {
      log.error("rowNum was null");
      return "";
    }
    int rowNum = Convert.toCodeInt(rowNumParam, -1);

    MTable table = context.getMForm().getTableByName(tableName);
    MControl control = table.getControl(controlName, 0);
    SelectModel ref = SelectModelFactory.getInstance(table, control, rowNum, context);

    String value = "";
    if (ref != null) {
      value = ref.searchJSON(table, rowNum, clientData.getParameter("code"));
    } else {
      log.warn("list " + " not found.");
    }

    return value;
  }
}
