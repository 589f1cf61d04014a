package cy.com.methodosit.common.javascript;

import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Meta.MExpression;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.SessionData;
import cy.com.methodosit.common.util.Util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.log4j.Logger;

/**
 * implements java script support in table elements. <br/>
 * for each row the engine evaluates the expression and
 * stores the result in the control column
 */
public class JavaScriptEngine
{
  private static final Logger log = Logger.getLogger(JavaScriptEngine.class);
  private ScriptEngine engine;
  private ClientData clientData;

  /**
   * constructor. Initializes the engine
   * @param clientData
   * @param form the current form
   */
  public JavaScriptEngine(ClientData clientData, MForm form)
  {
    this.clientData = clientData;
    ScriptEngineManager manager = new ScriptEngineManager();
    engine = manager.getEngineByName("JavaScript");
    // All files are evaluated in one engine, so later files see what earlier ones define: the
    // library first, then the locale files, then the form's own files.
    addJavaScriptFile(engine, "js/lib.js");
    SessionData sessionData = clientData.getSessionData();
    // Only a US locale selects the US files. A null session or any other country falls back to the
    // Greek ones.
    if (sessionData != null && sessionData.getLocale().getCountry().equals("US"))
    {
      addJavaScriptFile(engine, "js/locale_us.js");
      addJavaScriptFile(engine, "js/date_us.js");
    }
    else
    {//default to greek
      addJavaScriptFile(engine, "js/locale_el.js");
      addJavaScriptFile(engine, "js/date_el.js");
    }
    // Form files load last, so their definitions replace any of the same name from the library or
    // locale files.
    for (int i = 0; i < form.getJavaScriptFileCount(); i++)
    {
      addJavaScriptFile(engine, form.getJavaScriptFile(i));
    }
  }

  /**
   * run all expressions that are defined in a TABLE element
   * @param tableEl the current TABLE element being processed
   */
  public void runExpressions(MTable tableEl)
  {
    for (int i = 0; i < tableEl.getExpressionCount(); i++)
    {
      MExpression exp = tableEl.getExpression(i);
      try
      {
        String control = exp.getControl();
        // An empty control runs the script once for its side effects and discards the result. A
        // null control is not treated as empty and takes the per-row branch.
        if ("".equals(control))
        {//run it once
          engine.eval(exp.getScript());
        }
        else
        {
          String tableName = tableEl.getName();
          //place a DataGrid class named DG<table name> in the namespace
          DataGrid dg = new DataGrid(tableName, clientData);
          // Scripts reach the rows through DG<table name>.gv(column, idx). A later expression on
          // another table rebinds its own name.
          engine.put("DG" + tableName, dg);
          //each row index is idx
          //the results are going to the colum control
          int rowCount = clientData.getRowCount(tableName);
          for (int idx = 0; idx < rowCount; idx++)
          {
            // idx is rebound before every eval, so the same script text gives one value per row.
            engine.put("idx", idx);
            //script should return a single string
            String r = (String) engine.eval(exp.getScript());
            clientData.setParameter(tableName, control, idx, r);
          }
        }

      }
      catch (ScriptException e)
      {
        // A failing expression is logged and skipped, and later expressions still run. Rows it
        // already wrote keep their new values.
        log.error(e.toString());
      }
    }
  }

  private void addJavaScriptFile(ScriptEngine engine, String file)
  {
    try
    {
      // Paths are relative to Util.getRootPath(). A missing or failing file is only logged, and
      // the engine goes on without it.
      File f = new File(Util.getRootPath(), file);
      if (log.isDebugEnabled())
      {
        log.debug("loading file " + f.getAbsolutePath());
      }
      try (FileReader reader = new FileReader(f))
      {
        engine.eval(reader);
      }
    }
    catch (IOException e)
    {
      log.error(e.toString());
    }
    catch (ScriptException e)
    {
      log.error(e.toString());
    }
  }
}
