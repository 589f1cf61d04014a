/*
 * Adapts a servlet request to the AbstractClientData API so that reads look first at values held
 * by the superclass and then fall back to request parameters named table_field_row, with
 * table-level values such as "pg" and "nx" read from row 0. resetTables marks tables whose posted
 * values must be ignored from then on. deletedRows maps logical row numbers onto posted row
 * numbers after deletions. cachedRowCount keeps row counts found by scanning posted "s"
 * parameters. Session data lives in the HTTP session under SESSIONDATA, and uploads are read
 * through the Servlet Part API.
 */
package cy.com.methodosit.common.html;

import cy.com.methodosit.common.AbstractClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.SessionData;
import cy.com.methodosit.common.TableData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.log4j.Logger;

public class RequestWrapper extends AbstractClientData {

  private static final Logger log = Logger.getLogger(RequestWrapper.class.getName());

  private HttpServletRequest req = null;
  /**
   * Holds true for each table passed to resetTable; once set, the lookups below stop falling back
   * to the request for that table.
   */
  private Hashtable<String, Boolean> resetTables = new Hashtable<String, Boolean>();

  public RequestWrapper(HttpServletRequest req) {
    this.req = req;
    if (log.isDebugEnabled()) {
      log.debug("User:" + req.getRemoteUser());
      log.debug("file:" + getFile());
    }
  }

  @Override
  public SessionData getSessionData() {
    // Reuses the object already in the session; only on first use is a new one built and stored.
    SessionData sessionData = (SessionData) req.getSession().getAttribute(SESSIONDATA);
    if (sessionData == null) {
      sessionData = new SessionData(req.getRemoteUser());
      String userAgent = req.getHeader("user-agent");
      if (userAgent != null) {
        // The order of the checks decides the result: an agent containing both "Gecko" and "MSIE"
        // is reported as FIREFOX, and a null header leaves the browser unset.
        if (userAgent.toUpperCase().contains("WINDOWS CE") || userAgent.toUpperCase().contains("OPERA MOBI")) {
          sessionData.setBrowser("IEMOBILE");
        } else if (userAgent.toUpperCase().contains("GECKO")) {
          sessionData.setBrowser("FIREFOX");
        } else if (userAgent.toUpperCase().contains("MSIE")) {
          sessionData.setBrowser("IE");
        } else {
          sessionData.setBrowser("OTHER");
        }
      }
      setSessionData(sessionData);
    }
    return sessionData;
  }

  @Override
  public void setSessionData(SessionData sessionData) {
    if (sessionData != null) req.getSession().setAttribute(SESSIONDATA, sessionData);
  }

  @Override
  public String getParameter(String field) {
    // Names starting with "_" never reach the request; they are answered by getDefault, with an
    // empty table name and row 0 for this untabled form.
    if (field.startsWith("_")) return getDefault("", field, 0);
    String value = super.getParameter(field);
    if (value == null) value = req.getParameter(field);
    return value;
  }

  @Override
  public String getActualParameter(String field) {
    String value = super.getActualParameter(field);
    if (value == null) value = req.getParameter(field);
    return value;
  }

  @Override
  public String getParameter(String table, String field, int rowNum) {
    if (field.startsWith("_")) return getDefault(table, field, rowNum);
    String value = super.getParameter(table, field, rowNum);

    if (value != null) return value;

    // A field written locally as null, or belonging to a reset table, must stay empty rather than
    // show the posted value again.
    if (fieldWasSet(table, field, rowNum)) return null;

    Boolean reset = resetTables.get(table);
    if (reset != null && reset) return null;

    return getLocalParameter(table, field, rowNum);
  }

  private String getLocalParameter(String table, String field, int rowNum) {
    // Translates the caller's row into the posted row after any deletions, so the parameter name
    // may end in -1 once the row is past the remaining rows.
    rowNum = mapRowNum(table, rowNum);
    String name = table + "_" + field + "_" + rowNum;
    return req.getParameter(name);
  }

  @Override
  public int find(String tableName, String columnName, String value, int rowNum) {
    // A null value can never match a column, so the search is skipped.
    if (value == null) return -1;

    int foundRow = super.find(tableName, columnName, value, rowNum);
    if (foundRow > -1) return foundRow;

    Boolean reset = resetTables.get(tableName);
    if (reset != null && reset) return -1;

    // Scans posted rows upward from rowNum for as long as a row has an "s" parameter, and returns
    // the first row whose column equals value.
    String status = getLocalParameter(tableName, "s", rowNum);

    while (status != null) {
      if (value.equals(getLocalParameter(tableName, columnName, rowNum))) return rowNum;
      rowNum++;
      status = getParameter(tableName, "s", rowNum);
    }
    return -1;
  }

  @Override
  public void setTableData(String tableName, TableData tableData) {
    // This wrapper does not accept whole tables; callers must use the per-field setters instead.
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<String> getTableNames() {
    return super.getTableNames();
  }

  @Override
  public TableData getTableData(String tableName) {
    return super.getTableData(tableName);
  }

  @Override
  public void resetTable(String table) {
    if (log.isDebugEnabled()) log.debug("[" + table + "] reset table");
    resetTables.put(table, true);
    super.resetTable(table);
  }

  @Override
  public void resetAllTables() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteRow(String table, int rowNum) {
    // The first deletion in a table snapshots the posted rows as an identity list. For example,
    // posted rows 0 to 3 give [0,1,2,3], and deleting row 1 leaves [0,2,3], so logical row 1 then
    // reads posted row 2.
    super.deleteRow(table, rowNum);

    ArrayList<Integer> rowNumMap = null;
    if (deletedRows == null)
      deletedRows = new HashMap<String, ArrayList<Integer>>();
    else
      rowNumMap = deletedRows.get(table);
    if (rowNumMap == null) {
      rowNumMap = new ArrayList<Integer>();
      deletedRows.put(table, rowNumMap);
      int row = 0;
      String prefix = table + "_" + "s" + "_";
      String name = prefix + row;
      while (req.getParameter(name) != null) {
        rowNumMap.add(row++);
        name = prefix + row;
      }
    }
    // Removes by index, not by value, so rowNum is a logical position; a row past the list is
    // ignored.
    if (rowNum < rowNumMap.size()) rowNumMap.remove(rowNum);
    Integer i = cachedRowCount.get(table);
    // Keeps a cached count in step with the removed row so getRowCount does not rescan it.
    if (i != null) cachedRowCount.put(table, --i);
  }

  private int mapRowNum(String table, int rowNum) {
    if (deletedRows == null) return rowNum;
    ArrayList<Integer> rowNumMap = deletedRows.get(table);
    if (rowNumMap == null) return rowNum;
    // After the example deletion above, logical row 3 is past the three remaining rows and maps to
    // -1.
    if (rowNum >= rowNumMap.size()) return -1;
    return rowNumMap.get(rowNum);
  }

  private HashMap<String, ArrayList<Integer>> deletedRows = null;

  @Override
  public Enumeration getParameterNames() {
    return req.getParameterNames();
  }

  @Override
  public boolean hasNewData(String table) {
    // Request data is always treated as new, and the setter below ignores its argument.
    return true;
  }

  @Override
  public void setHasNewData(String table, boolean hasNewData) {
  }

  @Override
  public RowStatus getStatus(String table, int rowNum) {
    RowStatus status = super.getStatus(table, rowNum);
    // A status already set in the superclass wins; otherwise the status is rebuilt from the posted
    // "s" value, with its deleted flag taken from the "d" field of the same row.
    if (status != null && status.isNotSet() == false) return status;
    RowStatus localStatus = RowStatus.get(getLocalParameter(table, "s", rowNum));
    if (localStatus == null) return status;
    localStatus.setDeleted(getBoolean(table, "d", rowNum));
    return localStatus;
  }

  private void copyStatus(String table, int rowNum) {
    RowStatus status = super.getStatus(table, rowNum);
    // Copies the posted status into the superclass before a flag changes, so the change is applied
    // on top of the posted state instead of an unset one; a status already set there is kept.
    if (status != null && status.isNotSet() == false) return;
    RowStatus localStatus = RowStatus.get(getLocalParameter(table, "s", rowNum));
    if (localStatus == null) return;
    localStatus.setDeleted(getBoolean(table, "d", rowNum));
    super.setStatus(table, rowNum, localStatus);
  }

  @Override
  public void setRowModified(String table, int rowNum, boolean isModified) {
    copyStatus(table, rowNum);
    super.setRowModified(table, rowNum, isModified);
  }

  @Override
  public void setRowNew(String table, int rowNum, boolean isNew) {
    copyStatus(table, rowNum);
    super.setRowNew(table, rowNum, isNew);
  }

  @Override
  public void setRowDeleted(String table, int rowNum, boolean isDeleted) {
    copyStatus(table, rowNum);
    super.setRowDeleted(table, rowNum, isDeleted);
  }

  private HashMap<String, Integer> cachedRowCount = new HashMap<String, Integer>();

  @Override
  public int getRowCount(String table) {
    // Starts at the superclass count and counts posted rows beyond it. For example, a count of 0
    // with posted s_0, s_1 and s_2 gives 3, which is cached; a cached value is used only while it
    // is at least the superclass count.
    int row = super.getRowCount(table);
    Boolean reset = resetTables.get(table);
    if (reset != null && reset) return row;
    Integer cachedRow = cachedRowCount.get(table);
    if (cachedRow != null && cachedRow >= row) return cachedRow;
    while (getLocalParameter(table, "s", row) != null) row++;
    cachedRowCount.put(table, row);
    return row;
  }

  @Override
  public int getPageNumber(String tableName) {
    int row = super.getPageNumber(tableName);
    // A page number from the superclass wins; otherwise the posted "pg" value of row 0 is used,
    // falling back to 1.
    if (row > -1) return row;
    Boolean reset = resetTables.get(tableName);
    if (reset != null && reset) return row;
    return context.getConverter().toInt(getLocalParameter(tableName, "pg", 0), 1);
  }

  @Override
  public boolean hasMoreData(String tableName) {
    Boolean reset = resetTables.get(tableName);
    if (reset != null && reset) return super.hasMoreData(tableName);
    // Unless the table was reset, the answer comes only from the posted "nx" value of row 0.
    return Convert.toBoolean(getLocalParameter(tableName, "nx", 0));
  }

  @Override
  public boolean isUploadFileCapable() {
    String contentType = req.getContentType();
    if (contentType == null) return false;
    // Only multipart form posts carry file parts, so getPart is not reached for other content
    // types.
    return req.getContentType().startsWith("multipart/form-data");
  }

  @Override
  public InputStream getUploadedFile(String table, String field, int rowNum) throws IOException {
    return getUploadedFile(table + "_" + field + "_" + rowNum);
  }

  @Override
  public InputStream getUploadedFile(String name) throws IOException {
    Part part = null;
    try {
      part = req.getPart(name);
    } catch (ServletException e) {
      // ServletException is wrapped so callers deal with IOException only.
      throw new IOException(e);
    }
    if (part == null) return null;
    return part.getInputStream();
  }

  @Override
  public String getUploadedFileName(String table, String field, int rowNum) throws IOException {
    return getUploadedFileName(table + "_" + field + "_" + rowNum);
  }

  @Override
  public String getUploadedFileName(String name) throws IOException {
    Part part = null;
    try {
      part = req.getPart(name);
    } catch (ServletException e) {
      throw new IOException(e);
    }
    if (part == null) return null;
    String partHeader = part.getHeader("content-disposition");
    if (partHeader == null) return null;
    // Takes the first content-disposition item that starts with "filename", drops quotes, then
    // drops any folder part after either kind of slash. For example, filename="C:\dir\a.txt" gives
    // a.txt.
    for (String content : part.getHeader("content-disposition").split(";")) {
      if (content != null && content.trim().startsWith("filename")) {
        String filename = content.substring(content.indexOf('=') + 1).trim().replace("\"", "");
        filename = filename.substring(filename.lastIndexOf('\\') + 1);
        filename = filename.substring(filename.lastIndexOf('/') + 1);
        return filename;
      }
    }
    return null;
  }

  @Override
  public void SaveUploadedFile(String table, String field, int rowNum, File file) throws IOException {
    SaveUploadedFile(table + "_" + field + "_" + rowNum, file);
  }

  @Override
  public void SaveUploadedFile(String name, File file) throws IOException {
    Part part = null;
    try {
      part = req.getPart(name);
      if (part == null) return;
      // Part.write places even an absolute name under the container's upload folder in Jetty
      try (java.io.InputStream in = part.getInputStream()) {
        // Overwrites any existing file at the target path; a missing part leaves the file
        // untouched.
        java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (ServletException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void dumpParameters() {
    // Logs at error level so the dump shows up whatever the configured threshold; parameter names
    // are sorted to make dumps easy to compare.
    log.error("");
    log.error("ClientData is RequestWrapper.");
    log.error("QueryString:" + req.getQueryString() + ":");
    log.error("Request Headers");
    Enumeration headerNames = req.getHeaderNames();
    for (; headerNames.hasMoreElements(); ) {
      String header = (String) headerNames.nextElement();
      log.error("      " + header + "--> " + req.getHeader(header));
    }
    log.error("");
    log.error("Request parameters");
    Vector<String> names = new Vector<String>();
    Enumeration parameterNames = req.getParameterNames();
    for (; parameterNames.hasMoreElements(); ) {
      names.add((String) parameterNames.nextElement());
    }
    Collections.sort(names);
    for (int i = 0; i < names.size(); i++) {
      String parameter = names.get(i);
      log.error("      " + parameter + "--> " + req.getParameter(parameter));
    }
  }

  private static final String SESSIONDATA = "sessiondata";

}
