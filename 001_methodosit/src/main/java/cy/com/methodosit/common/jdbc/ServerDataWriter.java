/*
 * Writes the client-side rows of a form back to a JDBC database and records each changed column
 * value in the ref_log audit table. A caller connects first, then runs doTransaction, which
 * deletes, then updates, then inserts every table's flagged rows, and finally calls commit or
 * rollback, both of which hand the connection back to the pool. The SQL for each update element is
 * built once by createStatements and stored on the element, and delete, insert, update and audit
 * bind client values into it through setSQLValue. Audit rows share one cached insert statement, a
 * timestamp, a user id and a transaction id, all kept in fields.
 */
package cy.com.methodosit.common.jdbc;

import cy.com.methodosit.common.AbstractServerDataWriter;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.MUpdate;
import cy.com.methodosit.common.Meta.MUpdateColumn;
import cy.com.methodosit.common.Meta.MUpdateColumnCheck;
import cy.com.methodosit.common.Meta.MUpdateKey;
import cy.com.methodosit.common.Meta.StatementType;
import cy.com.methodosit.common.select.SelectModel;
import cy.com.methodosit.common.select.SelectModelFactory;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Holds one connection from connect until commit or rollback. Its fields also carry audit state
 * across the calls of a transaction, so one instance serves one transaction at a time and should
 * not be shared between threads.
 */
public class ServerDataWriter extends AbstractServerDataWriter {
  private static final Logger  log    = Logger.getLogger(ServerDataWriter.class);
  /**
   * Set by connect and cleared by commit and rollback after the connection goes back to the pool;
   * delete, insert, update, audit and insertAudit all throw when it is null.
   */
  protected Connection         con    = null;
  /**
   * Turned on by any delete, insert or update that prepared a statement for an element whose
   * reference flag is set; commit then clears the SelectModelFactory cache.
   */
  private boolean              hadReferences = false;
  /**
   * Chosen for the current connection in connect; supplies the database-specific pieces used here:
   * the SimpleAutoGenerate and AddAutoIncrementColumn flags, the IFNULL function name,
   * auto-increment value expressions and manualCounter.
   */
  private DatabaseHelper       helper = null;

  /**
   * Read once when the class loads, falling back to false. When true, AUTO columns get their
   * values from the database and the keys are read back after each insert. When false, keys come
   * from setAutoKeys and the ref_log ids come from manualCounter.
   */
  private static final boolean useAutoIncrement = Convert.toBoolean(GlobalProperties.get("UseAutoIncreament"), false);
  
  public ServerDataWriter() {
  }

  @Override
  public void beforeUpdate() throws BackEndException {
  }
  @Override
  public void afterUpdate() throws BackEndException {
  }

  @Override
  public Object connect(Object externalConnection) throws BackEndException {
    if(con != null) {
      throw new BackEndException("Already Connected");
    }

    if(externalConnection != null) {
      con = (Connection)externalConnection;
    } else {
      try {
        con = ConnectionPool.get();
      } catch (SQLException e) {
        log.error(getExceptionString(e), e);
        throw new BackEndException(e);
      }
    }
    
    // The helper is picked only after con is set, so its dialect always matches the connection
    // this writer uses.
    helper = DatabaseHelper.getDatabaseHelper(con);
    return con;
  }

  @Override
  public void commit() throws BackEndException {
    if (log.isDebugEnabled()) log.debug("commit called");
    if(con != null) {
      try {
        closeAudit();
        con.commit();
        // The cached select models are dropped only when a written element was flagged as a
        // reference, so later lookups read the newly committed reference rows.
        if (hadReferences) {
          SelectModelFactory.clearCache();
        }
      } catch (SQLException e) {
        log.error(getExceptionString(e), e);
        try { con.rollback(); } catch (SQLException e2) {}
        throw new BackEndException(e);
      } finally {
        ConnectionPool.put(con);
        con = null;
      }
    }
  }

  @Override
  public void rollback() {
    if (log.isDebugEnabled()) log.debug("rollback called");
    if(con != null) {
      try {
        closeAudit();
        con.rollback();
      } catch (SQLException e) {
        log.error(getExceptionString(e), e);
      } finally {
        ConnectionPool.put(con);
        con = null;
      }
    }
  }

  @Override
  public void startTransaction() throws BackEndException {
  }

  @Override
  public final void doTransaction() throws BackEndException {
    if(log.isDebugEnabled()) log.debug("doTransaction");
    try {
      MForm mform = context.getMForm();
      int tablesLength = mform.getTableCount();
      for (int i = tablesLength - 1; i >= 0; i--) {
        MTable tableEl = mform.getTable(i);
        // Every pass hands the table the current client data again before working on it.
        tableEl.setClientData(context.getClientData());
        int updateNodesLength = tableEl.getUpdateCount();
        if (updateNodesLength == 0) { continue; }

        if (log.isDebugEnabled()) { log.debug("[" + tableEl.getName() + "] calling delete."); }
        for (int j = 0; j < updateNodesLength; j++) {
          MUpdate update = tableEl.getUpdate(j);
          // A plain update element deletes only rows marked deleted. A delete-only element deletes
          // every row when it does not use row status (deleteAll is true), and otherwise only the
          // marked rows.
          if (update.getStatementType() == StatementType.update) {
            delete(update, tableEl, false);
          } else if (update.getStatementType() == StatementType.deleteStatement) {
            delete(update, tableEl, !update.getUseRowStatus());
          }
        }
      }

      for (int i = 0; i < tablesLength; i++) {
        MTable tableEl = mform.getTable(i);
        tableEl.setClientData(context.getClientData());
        int updateNodesLength = tableEl.getUpdateCount();
        if (updateNodesLength == 0) { continue; }

        if (log.isDebugEnabled()) { log.debug("[" + tableEl.getName() + "] calling update."); }
        for (int j = 0; j < updateNodesLength; j++) {
          // Only plain update elements take part in the update pass; delete-only and insert-only
          // elements have no update statement.
          if (tableEl.getUpdate(j).getStatementType() == StatementType.update) {
            update(tableEl.getUpdate(j), tableEl);
          }
        }
      }

      for (int i = 0; i < tablesLength; i++) {
        MTable tableEl = mform.getTable(i);
        tableEl.setClientData(context.getClientData());
        int updateNodesLength = tableEl.getUpdateCount();
        if (updateNodesLength == 0) { continue; }

        if (log.isDebugEnabled()) { log.debug("[" + tableEl.getName() + "] calling insert."); }
        // Runs after the inserts of every earlier table, which may have written generated keys
        // back into the client data, so this table's foreign-key values can pick them up before
        // its own rows are inserted.
        context.getClientData().correctForeignKeyValues(tableEl);
        for (int j = 0; j < updateNodesLength; j++) {
          MUpdate update = tableEl.getUpdate(j);
          // Same choice as the delete pass: a plain update element inserts only new, modified
          // rows, and an insert-only element inserts every row that is not deleted when it does
          // not use row status.
          if (update.getStatementType() == StatementType.update) {
            insert(update, tableEl, false);
          } else if (update.getStatementType() == StatementType.insertStatement) {
            insert(update, tableEl, !update.getUseRowStatus());
          }
        }
      }
    } catch (BackEndException e) {
      closeAudit();
      log.error(e.toString());
      throw e;
    }
  }
  @Override
  public void endTransaction() throws BackEndException {
  }
  @Override
  public void calculate() throws BackEndException {
  }

  protected void delete(MUpdate updateEl, MTable table, boolean deleteAll) throws BackEndException
  {
    String tableName = table.getName();
    if (log.isDebugEnabled()) { log.debug("[" + tableName + "] delete Called for table " + updateEl.getTable()); }
    if (con == null) { throw new BackEndException("Not Connected"); }

    PreparedStatement deleteStmn = null;
    String deleteBuf = updateEl.getDeleteStr();
    try {
      int keySize   = updateEl.getKeyCount();
      ClientData clientData = context.getClientData();
      int rowCount = clientData.getRowCount(tableName);
      for (int rowNum = 0; rowNum < rowCount; rowNum++) {
        if (deleteAll || clientData.isRowDeleted(tableName, rowNum)) {
          if (clientData.isRowNew(tableName, rowNum)) {
            if (log.isDebugEnabled()) { log.debug("[" + tableName + "] Row " + rowNum+ " is DELETED but NEW"); }
          } else {
            if (log.isDebugEnabled()) { log.debug("[" + tableName + "] Row " + rowNum+ " is DELETED"); }
            // The statement is prepared on the first row that needs it, so when no row qualifies
            // nothing is prepared and hadReferences stays unchanged.
            if (deleteStmn == null) {
              deleteStmn = con.prepareStatement(deleteBuf);
            }
            for (int j = 0; j < keySize; j++) {
              MUpdateKey key = updateEl.getKey(j);
              setSQLValue(deleteStmn, key.getType(), j+1, tableName, key.getParameter(), rowNum);
            }
            // Auditing must happen before execute, because for a delete it selects the stored row
            // to record its old values; after the delete that row would be gone.
            if (updateEl.isAudit()) {
              audit(Operation.DELETE, updateEl, table, rowNum);
            }
            deleteStmn.execute();
          }
        }
      }
      // Reached only on success. The statement is closed and nulled here so the finally block does
      // not close it a second time.
      if (deleteStmn != null) {
        try {
          deleteStmn.close();
        } catch(SQLException e) {}
        deleteStmn = null;
        hadReferences = hadReferences || updateEl.getReference();
      }
    } catch(SQLException e) {
      try { con.rollback(); } catch (SQLException e2) {}
      log.error("[" + table.getName() + "] dbTable=" + updateEl.getTable() + " : " + getExceptionString(e), e);
      throw new BackEndException(e);
    } catch (BackEndException e) {
      try { con.rollback(); } catch (SQLException e2) {}
      log.error("[" + table.getName() + "] dbTable=" + updateEl.getTable() + " : " + e.toString());
      throw e;
    } finally {
      if (deleteStmn != null) {
        try {
          deleteStmn.close();
        } catch(SQLException e) {}
      }
    }
  }

  protected void insert(MUpdate updateEl, MTable table, boolean insertAll) throws BackEndException
  {
    String tableName = table.getName();
    if (log.isDebugEnabled()) { log.debug("[" + tableName + "] insert Called for table " + updateEl.getTable()); }
    if (con == null) { throw new BackEndException("Not Connected"); }
    PreparedStatement insertStmn = null;
    String insertBuf = updateEl.getInsertStr();
    try {
      int columnsSize = updateEl.getColumnCount();
      // Holds the 1-based position, among all columns, of the first AUTO column. This is only for
      // drivers that must be told which column to return. For example, with columns id(AUTO) and
      // name it becomes {1}. It stays -1 when there is no AUTO column or when auto-increment is
      // off.
      int[] autoIncrementColumnIndex = {-1};
      if (updateEl.hasAuto() && useAutoIncrement && !helper.SimpleAutoGenerate) {
        for (int j = 0; j < columnsSize; j++) {
          MUpdateColumn column = updateEl.getColumn(j);
          if ("AUTO".equals(column.getAuto())) {
            autoIncrementColumnIndex[0] = j + 1;
            break;
          }
        }
      }
      ClientData clientData = context.getClientData();
      int rowCount = clientData.getRowCount(tableName);
      for (int rowNum = 0; rowNum < rowCount; rowNum++) {
        if (!clientData.isRowDeleted(tableName, rowNum) && (
            insertAll || (clientData.isRowNew(tableName, rowNum) && clientData.isRowModified(tableName, rowNum)))) {
          if (log.isDebugEnabled()) { log.debug("[" + tableName + "] Row " + rowNum + " is NEWMODIFIED:" + insertBuf); }
          if (insertStmn == null) {
            // Three ways to prepare: ask for all generated keys, ask for the one AUTO column by
            // position, or, with no auto-increment, prepare a plain statement. When the position
            // is unknown the statement is prepared without requesting keys.
            if (updateEl.hasAuto() && useAutoIncrement) {
              if (helper.SimpleAutoGenerate) {
                insertStmn = con.prepareStatement(insertBuf, Statement.RETURN_GENERATED_KEYS);
              } else {
                if (autoIncrementColumnIndex[0] != -1) {
                  insertStmn = con.prepareStatement(insertBuf, autoIncrementColumnIndex);
                } else {
                  insertStmn = con.prepareStatement(insertBuf);
                }
              }
            } else {
              insertStmn = con.prepareStatement(insertBuf);
            }
          }
          // idx counts placeholders only. With auto-increment on, AUTO columns have no "?" in
          // insertStr, because createStatements either omits them or writes the helper's value
          // expression, so they are skipped here. For columns id(AUTO), name and age, name binds
          // at 1 and age at 2.
          int idx = 1;
          for (int j = 0; j < columnsSize; j++) {
            MUpdateColumn column = updateEl.getColumn(j);
            if (!useAutoIncrement || !"AUTO".equals(column.getAuto())) {
              setSQLValue(insertStmn, column.getType(), idx++, tableName, column.getParameter(), rowNum);
            }
          }
          insertStmn.execute();
          // Each AUTO column takes the next generated key in order. INT columns are formatted
          // through the converter and other types as code strings. The key is written back into
          // the client data, so later tables' foreign keys and this row's audit see it. If no key
          // row comes back, nothing is written.
          if (updateEl.hasAuto() && useAutoIncrement) {
            ResultSet rs = insertStmn.getGeneratedKeys();
            if (rs.next()) {
              int idx1 = 1;
              for (int j = 0; j < columnsSize; j++) {
                MUpdateColumn column = updateEl.getColumn(j);
                if ("AUTO".equals(column.getAuto())) {
                  int newKey = rs.getInt(idx1++);
                  if (log.isDebugEnabled()) { log.debug("[" + tableName + "] Got generated key for " + column.getName() + "=" + newKey); }
                  clientData.setParameter(tableName, column.getParameter(), rowNum, 
                      "INT".equals(column.getType()) 
                          ? context.getConverter().toString(newKey) :  Convert.toCodeString(newKey));
                }
              }
            }
          }
          // For an insert, audit reads only client values, so running after execute lets it record
          // the generated keys.
          if (updateEl.isAudit()) {
            audit(Operation.INSERT, updateEl, table, rowNum);
          }
        }
      }
      // Reached only on success, so hadReferences changes only when at least one row was inserted.
      if (insertStmn != null) {
        try {
          insertStmn.close();
        } catch(SQLException e) {}
        insertStmn = null;
        hadReferences = hadReferences || updateEl.getReference();
      }
    } catch(SQLException e) {
      try { con.rollback(); } catch (SQLException e2) {}
      log.error("[" + table.getName() + "] dbTable=" + updateEl.getTable() + " : " + getExceptionString(e), e);
      throw new BackEndException(e);
    } catch (BackEndException e) {
      try { con.rollback(); } catch (SQLException e2) {}
      log.error("[" + table.getName() + "] dbTable=" + updateEl.getTable() + " : " + e.toString());
      throw e;
    } finally {
      if (insertStmn != null) {
        try {
          insertStmn.close();
        } catch(SQLException e) {}
      }
    }
  }

  protected void update(MUpdate updateEl, MTable table) throws BackEndException
  {
    String tableName = table.getName();
    if (log.isDebugEnabled()) { log.debug("[" + tableName + "] update Called for table " + updateEl.getTable()); }
    if (con == null) { throw new BackEndException("Local connection has already been returned to the Pool. Have we already rolled back?"); }
    PreparedStatement updateStmn = null;
    String updateBuf = updateEl.getUpdateStr();
    try {
      int keySize = updateEl.getKeyCount();
      int columnsSize = updateEl.getColumnCount();
      ClientData clientData = context.getClientData();
      int rowCount = clientData.getRowCount(tableName);
      for (int rowNum = 0; rowNum < rowCount; rowNum++) {
        if (clientData.isRowModified(tableName, rowNum) && !clientData.isRowDeleted(tableName, rowNum)
            && !clientData.isRowNew(tableName, rowNum)) {
          if (log.isDebugEnabled()) { log.debug("[" + tableName + "] Row " + rowNum + " is MODIFIED"); }
          if (updateStmn == null) {
            updateStmn = con.prepareStatement(updateBuf);
          }
          int columnIndex = 1;
          for (int j = 0; j < columnsSize; j++) {
            MUpdateColumn column = updateEl.getColumn(j);
            if (!column.isKey()) {
              setSQLValue(updateStmn, column.getType(), columnIndex, tableName,column.getParameter(), rowNum);
              columnIndex++;
            }
          }
          for (int j = 0; j < keySize; j++) {
            MUpdateKey key = updateEl.getKey(j);
            setSQLValue(updateStmn, key.getType(), columnIndex+j, tableName, key.getParameter(), rowNum);
          }
          // Auditing before execute lets its select read the values the row held before this
          // update.
          if (updateEl.isAudit()) {
            audit(Operation.UPDATE, updateEl, table, rowNum);
          }
          // execute returns true only for a result set. Otherwise an update count of zero or less
          // means no stored row matched the keys. That throws, and the catch below rolls back the
          // whole transaction.
          if (updateStmn.execute()) {
            log.warn("update rows returns ResultSet.");
          } else {
            if (updateStmn.getUpdateCount() <= 0) {
              throw new BackEndException("Did not find a row to update for table " + tableName);
            }
          }
        }
      }
      if (updateStmn != null) {
        try {
          updateStmn.close();
        } catch(SQLException e) {}
        updateStmn = null;
        hadReferences = hadReferences || updateEl.getReference();
      }
    } catch(SQLException e){
      try { con.rollback(); } catch (SQLException e2) {}
      log.error("[" + table.getName() + "] dbTable=" + updateEl.getTable() + " : " + getExceptionString(e), e);
      throw new BackEndException(e);
    } catch (BackEndException e) {
      try { con.rollback(); } catch (SQLException e2) {}
      log.error("[" + table.getName() + "] " + e.toString());
      throw e;
    } finally {
      if (updateStmn != null) {
        try {
          updateStmn.close();
        } catch(SQLException e) {}
      }
    }
  }

  @Override
  public int checkUnique(String tableName, String columnName,
                                     String keyName, String value, int idValue) throws BackEndException {

    Connection con = null;
    PreparedStatement stmn = null;
    try {
      con = ConnectionPool.get();
      stmn = con.prepareStatement(
          "select id from " + tableName + " where " + columnName + " = ? and " + keyName + " <> ?");
      stmn.setString(1, value);
      stmn.setInt(2, idValue);
      ResultSet rs = stmn.executeQuery();
      int idfound = -1;
      if (rs.next()) {
        idfound = rs.getInt("id");
        if (log.isDebugEnabled()) { log.debug("[" + tableName + "] checkUnique failed: value " + value + ", our ID:" + idValue + " found ID: " + idfound); }
      }
      return idfound;
    } catch (SQLException e) {
      if (con != null) {
        try { con.rollback(); } catch (SQLException e2) {}
      }
      log.error("checkUnique:" + e.toString(), e);
      throw new BackEndException(e);
    } finally {
      if (stmn != null) {
        try {
          stmn.close();
        } catch(SQLException e) {}
      }
      if (con != null) {
        ConnectionPool.put(con);
      }
    }
  }

  @Override
  public void check(String mainTable, MUpdateColumnCheck checkEl, String columnParameter) throws BackEndException {
    Connection con = null;
    PreparedStatement stmn = null;
    try {
      String refTable = checkEl.getRefTable();
      String refColumn = checkEl.getRefColumn();
      String delConstraint = checkEl.getDeleteConstraint();
      if ("CASCADE".equals(delConstraint) || "IGNORE".equals(delConstraint)) {
        return;
      }
      con = ConnectionPool.get();
      String checkStr = "select 1 from " + refTable + " where " + refColumn + " = ? ";
      if (log.isDebugEnabled()) { log.debug("[" + mainTable + "] Check Constaint SQL:" + checkStr); }
      stmn = con.prepareStatement(checkStr);
      ClientData clientData = context.getClientData();
      int rowCount = clientData.getRowCount(mainTable);
      for (int rowNum = 0; rowNum < rowCount; rowNum++) {
        // Only rows that are deleted and were already stored can be referenced, so new rows are
        // skipped.
        if (clientData.isRowDeleted(mainTable, rowNum) && !clientData.isRowNew(mainTable, rowNum)) {
          int value = 0;
          try {
            value = clientData.getInt(mainTable, columnParameter, rowNum);
          } catch(ParseException e) {
            log.error("check: unparsable value:" + clientData.getParameter(mainTable, columnParameter, rowNum)+ " for parameter " + refTable + "," + refColumn);
            return;
          }
          stmn.setInt(1, value);
          ResultSet rs = stmn.executeQuery();
          if (rs.next()) {
            if (log.isDebugEnabled()) { log.debug("[" + mainTable + "] Check: columnParameter " + mainTable + " , " + columnParameter); }
            context.getMessages().addMessage("E_CANNOTDELETE", mainTable, "", rowNum, Message.Level.ERROR, refTable);
          }
        }
      }
    } catch (SQLException e) {
      if (con != null) {
        try { con.rollback(); } catch (SQLException e2) {}
      }
      log.error("check:" + e.toString(), e);
      throw new BackEndException(e);
    } finally {
      if (stmn != null) {
        try {
          stmn.close();
        } catch(SQLException e) {}
      }
      if (con != null) {
        ConnectionPool.put(con);
      }
    }
  }

  @Override
  public void setAutoKeys(MUpdate updateEl, String tableName) throws BackEndException {
    if (log.isDebugEnabled()) { log.debug("[" + tableName + "] setAutoKeys Called for table " + updateEl.getTable()); }
    String dbTableName = updateEl.getTable();
    int size = updateEl.getColumnCount();
    ClientData clientData = context.getClientData();
    int rowCount = clientData.getRowCount(tableName);
    for (int rowNum = 0; rowNum < rowCount; rowNum++) {
      if (clientData.isRowNew(tableName, rowNum) && clientData.isRowModified(tableName, rowNum)) {
        for(int j=0; j < size; j++) {
          MUpdateColumn columnEl = updateEl.getColumn(j);
          String autoType = columnEl.getAuto();
          int value = -1;
          String parameterName = columnEl.getParameter();
          if(!"".equals(autoType) && clientData.getInt(tableName, parameterName, rowNum, -1) <= 0) {
            if("AUTO".equals(autoType)) {
              // AUTO takes the next value of the helper's counter for this database table and
              // column.
              value = helper.manualCounter(dbTableName, columnEl.getName());
            } else if("GROUPAUTO".equals(autoType)) {
              // GROUPAUTO gives every row in a block of getRecordsPerGroup rows the same value.
              // With 3 records per group and rowNum 4, groupStart is 4 - 4 % 3 = 3, so rows 3 to 5
              // are scanned. If row 3 already holds 17, row 4 also gets 17. When no row in the
              // block has a positive value, a new counter value is taken.
              int groupStart = rowNum - (rowNum % updateEl.getRecordsPerGroup());
              for(int k = groupStart; k < groupStart + updateEl.getRecordsPerGroup(); k++) {
                int v = clientData.getInt(tableName, parameterName, k, -1);
                if (v > 0) {
                  value = v;
                  break;
                }
              }
              if(value < 0) {
                value = helper.manualCounter(dbTableName, columnEl.getName());
              }
            }
            if (log.isDebugEnabled()) { log.debug("\tsetting " + tableName + "_" + parameterName + "_" + rowNum + " with " + value); }
            clientData.setParameter(tableName, parameterName, rowNum, context.getConverter().toString(value));
          }
        }
      }
    }
  }

  @Override
  public void createStatements(MUpdate updateEl) {
    try {
      connect(null);
    } catch (BackEndException e) {
    }
    String dbTableName = updateEl.getTable();
    StringBuilder selectBuf = new StringBuilder("select ");
    StringBuilder deleteBuf = new StringBuilder("delete from ");
    StringBuilder updateBuf = new StringBuilder("update ");
    StringBuilder insertBuf = new StringBuilder("insert into ");
    
    deleteBuf.append(dbTableName);
    insertBuf.append(dbTableName).append("(");
    updateBuf.append(dbTableName).append(" set ");
    int columnsSize = updateEl.getColumnCount();
    StringBuffer insertBuf2 = new StringBuffer();
    for (int j=0; j < columnsSize; j++) {
      MUpdateColumn column = updateEl.getColumn(j);
      String columnName = column.getName();
      // With auto-increment on, an AUTO column gets no placeholder. It is either left out of the
      // insert or, when the helper needs the column listed, given the helper's value expression
      // for it. insert must skip these columns when it binds values.
      if (useAutoIncrement && "AUTO".equals(column.getAuto())) {
        if (helper.AddAutoIncrementColumn) {
          insertBuf.append(columnName).append(",");
          insertBuf2.append(helper.getAutoIncrementValue(dbTableName, columnName)).append(",");
        }
      } else {
        insertBuf.append(columnName).append(",");
        insertBuf2.append("?,");
      }
      selectBuf.append(columnName).append(",");
      // Key columns appear only in the where clauses and are never set by an update.
      if (!column.isKey()) {
        updateBuf.append(columnName);
        // A MESSAGEDIGEST column is set to IFNULL(?,column), so binding NULL for an empty client
        // value keeps the stored digest instead of clearing it.
        if ("MESSAGEDIGEST".equals(column.getType())) {
          updateBuf.append("=").append(helper.IFNULL).append("(?,").append(columnName).append("),");
        } else {
          updateBuf.append("=?,");
        }
      }
    }

    // Each builder ends with a trailing comma, which is removed here. insertBuf2 is checked first
    // because it stays empty when every column is an AUTO column left out of the insert.
    selectBuf.delete(selectBuf.length()-1, selectBuf.length());
    insertBuf.delete(insertBuf.length()-1, insertBuf.length());
    if (insertBuf2.length() > 0) {
      insertBuf2.delete(insertBuf2.length()-1, insertBuf2.length());
    }
    updateBuf.delete(updateBuf.length()-1, updateBuf.length());
    selectBuf.append(" from ").append(dbTableName).append(" where ");
    insertBuf.append(") values(").append(insertBuf2).append(")");
    updateBuf.append(" where ");
    deleteBuf.append(" where ");
    int keySize = updateEl.getKeyCount();
    // Key columns are joined with " and " in key order, and delete, update and audit bind the keys
    // in that same order.
    for (int j=0; j < keySize; j++) {
      String columnName = updateEl.getKey(j).getName();
      selectBuf.append(columnName).append("=?");
      deleteBuf.append(columnName).append("=?");
      updateBuf.append(columnName).append("=?");
      if(j+1 != keySize) {
        selectBuf.append(" and ");
        deleteBuf.append(" and ");
        updateBuf.append(" and ");
      }
    }
    if (updateEl.getSelectStr() == null) {
      updateEl.setSelectStr(selectBuf.toString());
    }
    if (updateEl.getDeleteStr() == null) {
      updateEl.setDeleteStr(deleteBuf.toString());
    }
    if (updateEl.getUpdateStr() == null) {
      updateEl.setUpdateStr(updateBuf.toString());
    }
    if (updateEl.getInsertStr() == null) {
      updateEl.setInsertStr(insertBuf.toString());
    }
    if (log.isDebugEnabled()) { 
      log.debug("[" + updateEl.getTable() + "] " + selectBuf);
      log.debug("[" + updateEl.getTable() + "] " + insertBuf);
      log.debug("[" + updateEl.getTable() + "] " + updateBuf);
      log.debug("[" + updateEl.getTable() + "] " + deleteBuf);
    }
    // Returns the connection borrowed at the start and nulls con, so a later connect succeeds.
    rollback();
  }

  /**
   * Binds the client value of the given parameter/row to the statement at the given index,
   * according to the column's database type; empty values are bound as NULL.
   */
  private void setSQLValue(PreparedStatement stmn, String dbtype, int index,
                                        String tableName, String parameterName, int rowNum) throws SQLException, BackEndException {
    ClientData clientData = context.getClientData();
    String value = clientData.getParameter(tableName, parameterName, rowNum);
    // A null value, or one that is blank after trimming, is bound as SQL NULL of the matching type
    // rather than parsed.
    if (value != null && !"".equals(value.trim())) {
      // MESSAGEDIGEST values are masked in the debug log.
      if (log.isDebugEnabled()) { log.debug("[" + tableName + "] \tcolumn:(" + index + ") type:" + dbtype + "  with value(" + tableName + "_" + parameterName + "_" + rowNum + "):" + ("MESSAGEDIGEST".equals(dbtype) ? "***" : value) + ":"); }
      try {
        if ("DATE".equals(dbtype)) {
          stmn.setDate(index, clientData.getSQLDate(tableName, parameterName, rowNum));
        } else if ("DATETIME".equals(dbtype)) {
          stmn.setTimestamp(index, clientData.getTimestamp(tableName, parameterName, rowNum));
        } else if ("DECIMAL".equals(dbtype)) {
          stmn.setDouble(index, clientData.getDecimal(tableName, parameterName, rowNum));
        } else if ("INT".equals(dbtype) || "CODEINT".equals(dbtype)) {
          stmn.setInt(index, clientData.getInt(tableName, parameterName, rowNum));
        } else if ("BOOLEAN".equals(dbtype)) {
          stmn.setInt(index, Convert.toBoolean(value) ? 1 : 0);
        } else if ("MESSAGEDIGEST".equals(dbtype)) {
          stmn.setString(index, Convert.toMessageDigest(value));
        } else {
          stmn.setString(index, value);
        }
      } catch (ParseException e) {
          log.warn("[" + tableName + "] Exception in setSQLValue:" + e.toString());
          throw new BackEndException(e);
      }
    } else {
      if (log.isDebugEnabled()) { log.debug("[" + tableName + "] \tcolumn:(" + index + ") type:" + dbtype + "  with setNull(" + tableName + "_" + parameterName + "_" + rowNum + "):NULL:"); }

      if ("DATE".equals(dbtype)) {
        stmn.setNull(index, Types.DATE);
      } else if ("DATETIME".equals(dbtype)) {
        stmn.setNull(index, Types.TIMESTAMP);
      } else if ("DECIMAL".equals(dbtype)) {
        stmn.setNull(index, Types.DOUBLE);
      } else if ("INT".equals(dbtype) || "CODEINT".equals(dbtype)) {
        stmn.setNull(index, Types.INTEGER);
      } else if ("BOOLEAN".equals(dbtype)) {
        stmn.setNull(index, Types.INTEGER);
      } else if("STRING".equals(dbtype) || "NLSSTRING".equals(dbtype) || "MESSAGEDIGEST".equals(dbtype)){
        stmn.setNull(index, Types.CHAR);
      } else {
        stmn.setString(index, value);
      }
    }
  }

  /**
   * The code of each operation is the single letter written to log_operation in ref_log.
   */
  protected enum Operation {
    UPDATE("U"),
    INSERT("I"),
    DELETE("D"),;
    private String code;
    Operation(String code) {
        this.code = code;
    }
    public String getCode() { return code; }
  };
  /**
   * One select per form table, prepared on con the first time that table is audited and reused for
   * later rows; closeAudit closes them all.
   */
  private HashMap<MTable, PreparedStatement> auditSelectStatements = new HashMap<MTable, PreparedStatement>();

  /**
   * For update and delete, first selects the stored row by its keys. If the row is missing, the
   * keys are logged and no audit rows are written. Each column is then checked: NEVER columns are
   * skipped, insert and key columns are logged with their client value, delete logs the stored
   * value, and update logs only columns whose stored and client values differ. Each logged column
   * becomes one ref_log row through insertAudit.
   */
  protected void audit(Operation operation, MUpdate updateEl, MTable table, int rowNum) throws BackEndException {
    String tableName = table.getName();
    if (log.isDebugEnabled()) { log.debug("[" + tableName + "] audit Called Operation:" + operation + " db_table:" + updateEl.getTable()); }
    if (con == null) { throw new BackEndException("Local connection has already been returned to the Pool. Have we already rolled back?"); }
    try {
      ClientData clientData = context.getClientData();
      Convert converter = context.getConverter();
      ResultSet rs = null;
      PreparedStatement selectStmn = null;
      if (operation != Operation.INSERT) {
        selectStmn = auditSelectStatements.get(table);
        if (selectStmn == null) {
          selectStmn = con.prepareStatement(updateEl.getSelectStr());
          auditSelectStatements.put(table, selectStmn);
        }
        int keySize = updateEl.getKeyCount();
        for (int j=0; j < keySize; j++) {
          MUpdateKey key = updateEl.getKey(j);
          setSQLValue(selectStmn, key.getType(), j+1, tableName, key.getParameter(), rowNum);
        }
        rs = selectStmn.executeQuery();
        if (!rs.next()) {
          log.error("[" + tableName + "] Failed to find existing row for operation " + operation + " db_table was:" + updateEl.getTable());
          for (int j = 0; j < keySize; j++) {
            MUpdateKey key = updateEl.getKey(j);
            log.error("[" + tableName + "] Key:" + key.getParameter() + "=" + clientData.getParameter(tableName, key.getParameter(), rowNum));
          }
          return;
        }
      }
      int columnsSize = updateEl.getColumnCount();
      for (int j=0; j < columnsSize; j++) {
        MUpdateColumn column = updateEl.getColumn(j);
        String type = column.getType();
        String oldValue = "";
        String newValue = "";
        boolean audit = false;
        if (column.getAudit() == MUpdateColumn.Audit.NEVER) {
          audit = false;  
        } else if (operation == Operation.INSERT || column.isKey()) {
          if (!clientData.isEmpty(tableName, column.getParameter(), rowNum)) {
            audit = true;
            newValue = getNewValue(table, column, type, rowNum);
            oldValue = "";
            if (operation != Operation.INSERT) {
              oldValue = newValue;
            }
          }
        } else if (operation == Operation.DELETE) {
          newValue = "";
          oldValue = getOldValue(rs, table, column, type, rowNum);
          audit = !rs.wasNull();
        } else {
          if (column.getAudit() == MUpdateColumn.Audit.ALWAYS) {
            audit = true;
            oldValue = getOldValue(rs, table, column, type, rowNum);
            newValue = getNewValue(table, column, type, rowNum);
          } else if ("DATE".equals(type)) {
            Date oldDate = rs.getDate(column.getName());
            if (rs.wasNull()) { 
              if (!clientData.isEmpty(tableName, column.getParameter(), rowNum)) {
                try {
                  newValue = converter.toString(clientData.getDate(tableName, column.getParameter(), rowNum));
                } catch(ParseException e) {
                  newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                }
                oldValue = "";
                audit = true;
              }
            } else {
              try {
                Date newDate = clientData.getSQLDate(tableName, column.getParameter(), rowNum);
                if (!oldDate.equals(newDate)) {
                  newValue = converter.toString(newDate);
                  oldValue = converter.toString(oldDate);
                  audit = true;
                }
              } catch (ParseException e) {
                newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                oldValue = converter.toString(oldDate);
                audit = true;
              }
            }
          } else if ("DATETIME".equals(type)) {
            Timestamp oldTimestamp = rs.getTimestamp(column.getName());
            if (rs.wasNull()) { 
              if (!clientData.isEmpty(tableName, column.getParameter(), rowNum)) {
                try {
                  newValue = converter.toString(clientData.getTimestamp(tableName, column.getParameter(), rowNum));
                } catch(ParseException e) {
                  newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                }
                oldValue = "";
                audit = true;
              }
            } else {
              try {
                Timestamp newTimestamp = clientData.getTimestamp(tableName, column.getParameter(), rowNum);
                if (!oldTimestamp.equals(newTimestamp)) {
                  newValue = converter.toString(newTimestamp);
                  oldValue = converter.toString(oldTimestamp);
                  audit = true;
                }
              } catch (ParseException e) {
                newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                oldValue = converter.toString(oldTimestamp);
                audit = true;
              }
            }
          } else if ("DECIMAL".equals(type)) {
            MControl c = column.getControl();
            // Without a control, decimals are shown with 2 to 2 digits in the log.
            int minDigits = (c != null) ? c.getMinDigits() : 2;
            int maxDigits = (c != null) ? c.getMaxDigits() : 2;
            Double oldDouble = rs.getDouble(column.getName());
            if (rs.wasNull()) { 
              if (!clientData.isEmpty(tableName, column.getParameter(), rowNum)) {
                try {
                  newValue = converter.toString(clientData.getDecimal(tableName, column.getParameter(), rowNum), minDigits, maxDigits);
                } catch(ParseException e) {
                  newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                }
                oldValue = "";
                audit = true;
              }
            } else {
              try {
                Double newDouble = clientData.getDecimal(tableName, column.getParameter(), rowNum);
                // Differences up to 0.0000009 count as equal. For example, 10.0 against 10.0000005
                // differs by 0.0000005 and is not logged, while 10.0 against 10.01 is.
                if (Math.abs(oldDouble.doubleValue() - newDouble.doubleValue()) > 0.0000009) {
                  newValue = converter.toString(newDouble.doubleValue(), minDigits, maxDigits);
                  oldValue = converter.toString(oldDouble.doubleValue(), minDigits, maxDigits);
                  audit = true;
                }
              } catch (ParseException e) {
                newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                oldValue = converter.toString(oldDouble.doubleValue(), minDigits, maxDigits);
                audit = true;
              }
            }
          } else if ("INT".equals(type)) {
            int oldInt = rs.getInt(column.getName());
            if (rs.wasNull()) { 
              if (!clientData.isEmpty(tableName, column.getParameter(), rowNum)) {
                try {
                  newValue = converter.toString(clientData.getInt(tableName, column.getParameter(), rowNum));
                } catch(ParseException e) {
                  newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                }
                oldValue = "";
                audit = true;
              }
            } else {
              try {
                int newInt = clientData.getInt(tableName, column.getParameter(), rowNum);
                if (oldInt != newInt) {
                  newValue = converter.toString(newInt);
                  oldValue = converter.toString(oldInt);
                  audit = true;
                }
              } catch (ParseException e) {
                newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                oldValue = converter.toString(oldInt);
                audit = true;
              }
            }
          } else if ("CODEINT".equals(type)) {
            int oldInt = rs.getInt(column.getName());
            if (rs.wasNull()) { 
              if (!clientData.isEmpty(tableName, column.getParameter(), rowNum)) {
                try {
                  newValue = Convert.toCodeString(clientData.getInt(tableName, column.getParameter(), rowNum));
                } catch(ParseException e) {
                  newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                }
                oldValue = "";
                audit = true;
              }
            } else {
              try {
                int newInt = clientData.getInt(tableName, column.getParameter(), rowNum);
                if (oldInt != newInt) {
                  newValue = Convert.toCodeString(newInt);
                  oldValue = Convert.toCodeString(oldInt);
                  audit = true;
                }
              } catch (ParseException e) {
                newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                oldValue = Convert.toCodeString(oldInt);
                audit = true;
              }
            }
          } else if ("BOOLEAN".equals(type)) {
            oldValue = rs.getString(column.getName());
            newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
            // Both sides are compared as booleans, so "1" against "true" is no change. They are
            // logged as Java's "true" or "false".
            if(Convert.toBoolean(oldValue) != Convert.toBoolean(newValue)) {
              newValue = "" + Convert.toBoolean(newValue);
              oldValue = "" + Convert.toBoolean(oldValue);
              audit = true;
            }
          } else if (("NLSSTRING".equals(type)) || ("".equals(type))  || ("STRING".equals(type)) || ("MESSAGEDIGEST".equals(type))) {
            oldValue = rs.getString(column.getName());
            if (rs.wasNull()) { 
              if (!clientData.isEmpty(tableName, column.getParameter(), rowNum)) {
                newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
                oldValue = "";
                audit = true;
              }
            } else {
              newValue = clientData.getParameter(tableName, column.getParameter(), rowNum);
              if (!oldValue.equals(newValue)) {
                audit = true;
              }
            }
          }
          // Select-like controls turn the codes into their display labels before logging, so the
          // log shows what the user saw.
          MControl control = column.getControl();
          if (control != null) {
            switch(control.getControlType()) {
            case lookup:
            case grabber:
            case select:
            case selectlist:
              SelectModel model = SelectModelFactory.getInstance(table, control, rowNum, context);
              oldValue = model.getLabelForCode(oldValue);
              newValue = model.getLabelForCode(newValue);
              break;
            default:
              break;
            }
          }
        }
        // Each logged column becomes one ref_log row, labelled with the element's and the column's
        // audit labels.
        if (audit) {
          insertAudit(operation, updateEl.getAuditLabel(), column.getAuditLabel(), oldValue, newValue);
        }
      }
    } catch(SQLException e) {
      try { con.rollback(); } catch (SQLException e2) {}
      log.error("[" + tableName + "] " + getExceptionString(e), e);
      throw new BackEndException(e);
    } catch (BackEndException e) {
      try { con.rollback(); } catch (SQLException e2) {}
      log.error(e.toString());
      throw e;
    }
  }

  /**
   * The audit insert is prepared on the first logged value. At that moment transDate and userId
   * are fixed, so every row written through it shares them. transId stays 0 until it is assigned:
   * with auto-increment it comes from the first generated id, and otherwise from a counter when
   * the statement is prepared.
   */
  private PreparedStatement insertAuditStmn = null;
  private Timestamp transDate = null;
  private int userId = -1;
  private int transId = 0;
  
  /**
   * Writes one ref_log row from the current user, the shared transaction id and timestamp, the
   * operation code, the labels and the two values. Any failure rolls back con and throws.
   */
  private void insertAudit(Operation operation, String tableLabel, String columnLabel, String oldValue, String newValue) throws BackEndException {
    if (log.isDebugEnabled()) {
        log.debug("insertAudit Operation:" +  operation
            + ", tableLabel:" +  tableLabel
            + ",columnLabel:" + columnLabel
            + ", oldValue:" + oldValue
            + ",newValue:" + newValue);
    }
    if (con == null) { throw new BackEndException("Not Connected in insertAudit"); }
    try {
      if (insertAuditStmn == null) {
        transDate = new Timestamp(System.currentTimeMillis());
        try {
          // A user id that cannot be parsed fails the audit, and with it the whole transaction.
          userId   = context.getConverter().toInt(context.getClientData().getSessionData().getUserIdString());
        } catch (ParseException e) {
          log.error("Could not convert " + context.getClientData().getSessionData().getUserIdString() + " to integer");
          throw new BackEndException("User id:" + context.getClientData().getSessionData().getUserIdString() + " is not valid");
        }
        String stmn;
        // With auto-increment the id column is listed only when the helper needs an explicit value
        // expression for it, so the statement always has eight placeholders. Without
        // auto-increment the id is bound per row, which makes nine.
        if (useAutoIncrement) {
          stmn =
              new StringBuilder()
              .append("insert into ref_log(")
              .append(helper.AddAutoIncrementColumn ? " id, " : "")
              .append("ref_user_id, ")
              .append("log_transid, ")
              .append("log_operation, ")
              .append("log_datetime, ")
              .append("log_table,")
              .append("log_column, ")
              .append("log_old_value,")
              .append("log_new_value)")
              .append(" values (")
              .append(helper.AddAutoIncrementColumn ? helper.getAutoIncrementValue("ref_log", "id") + "," : "")
              .append("?,?,?,?,?,?,?,?)")
              .toString();
          if (helper.SimpleAutoGenerate) {
            insertAuditStmn = con.prepareStatement(stmn, Statement.RETURN_GENERATED_KEYS);
          } else {
            // Asks the driver to return the id column, which is first in ref_log's column list.
            int[] autoIncrementColumnIndex = {1};
            insertAuditStmn = con.prepareStatement(stmn, autoIncrementColumnIndex);
          }
        } else {
          transId = helper.manualCounter("ref_log", "log_transid");;
          stmn = "insert into ref_log(id, ref_user_id, log_transid, log_operation, log_datetime, log_table,log_column, log_old_value,log_new_value)"
              + " values (?,?,?,?,?,?,?,?,?)";
          insertAuditStmn = con.prepareStatement(stmn);
        }    
        if (log.isDebugEnabled()) { log.debug("insertAudit:" + stmn); }
      }
      // Parameters are bound in the column-list order above. The manual id comes first only when
      // it has its own placeholder.
      int i = 1;
      if (!useAutoIncrement) {
        insertAuditStmn.setInt(    i++, helper.manualCounter("ref_log", "id"));
      }
      insertAuditStmn.setInt(      i++, userId);
      insertAuditStmn.setInt(      i++, transId);
      insertAuditStmn.setString(   i++, operation.getCode());
      insertAuditStmn.setTimestamp(i++, transDate);
      insertAuditStmn.setString(   i++, tableLabel);
      insertAuditStmn.setString(   i++, columnLabel);
      insertAuditStmn.setString(   i++, oldValue);
      insertAuditStmn.setString(   i++, newValue);
      insertAuditStmn.execute();
      // The first row is inserted with log_transid 0. If it gets id 501, transId becomes 501 and
      // that row is updated to 501, and every later row binds 501 directly, so this runs once per
      // cached statement.
      if (useAutoIncrement && transId == 0) {
        // The first generated log id becomes the transaction id of the whole batch
        ResultSet rs = insertAuditStmn.getGeneratedKeys();
        if (rs.next()) {
          transId = rs.getInt(1);
          PreparedStatement updateTransStmn = con.prepareStatement("update ref_log set log_transid=? where id=?");
          updateTransStmn.setInt(1, transId);
          updateTransStmn.setInt(2, transId);
          updateTransStmn.executeUpdate();
          updateTransStmn.close();
        } else {
          throw new BackEndException("Could not get transId from autoincreamnet in insertAudit");
        }
      }
    } catch(SQLException e) {
      try { con.rollback(); } catch (SQLException e2) {}
      log.error(getExceptionString(e), e);
      throw new BackEndException(e);
    } catch (BackEndException e) {
      try { con.rollback(); } catch (SQLException e2) {}
      log.error(e.toString());
      throw e;
    }
  }
  
  /**
   * Called from commit, rollback and the failure path of doTransaction. Close errors are ignored
   * so cleanup never hides the original outcome.
   */
  private void closeAudit() {
    if (insertAuditStmn != null) {
      try {
        insertAuditStmn.close();
      } catch(SQLException e) {}
    }
    for (PreparedStatement selectStmn : auditSelectStatements.values()) {
      try {
        selectStmn.close();
      } catch(SQLException e) {}
    }
  }
  
  /**
   * @param e SQLException
   * @return description of the exception, its error code, the context and any nested exception
   */
  private String getExceptionString(SQLException e) {
    String err = "Code:" + e.getErrorCode() + ":" + e.toString();
    err += " Context:" + context;
    // Only the first chained exception is added to the text.
    if (e.getNextException() != null) {
      err += "Nested[ code:" + e.getNextException().getErrorCode() + ":" + e.getNextException().toString();
    }
    return err;
  }
  
  /**
   * Formats the client value of a column according to its type, then swaps codes for display
   * labels when the column has a select-like control. If parsing fails, the raw client text is
   * returned without the label lookup.
   */
  private String getNewValue(MTable tableEl, MUpdateColumn column, String type, int rowNum) {
    String newValue;
    String tableName = tableEl.getName();
    String parameter = column.getParameter();
    Convert converter = context.getConverter();
    ClientData clientData = context.getClientData();
    try {
      if ("DATE".equals(type)) {
        newValue = converter.toString(clientData.getDate(tableName, parameter, rowNum));
      } else if ("DATETIME".equals(type)) {
        newValue = converter.toString(clientData.getTimestamp(tableName, parameter, rowNum));
      } else if ("DECIMAL".equals(type)) {
        newValue = converter.toString(clientData.getDecimal(tableName, parameter, rowNum));
      } else if (("NLSSTRING".equals(type)) || ("".equals(type)) || ("STRING".equals(type)) || ("MESSAGEDIGEST".equals(type))) {
        newValue = clientData.getParameter(tableName, parameter, rowNum);
      } else if ("BOOLEAN".equals(type)) {
        newValue = Convert.toString(clientData.getBoolean(tableName, parameter, rowNum));
      } else if ("INT".equals(type)) {
        newValue = converter.toString(clientData.getInt(tableName, parameter, rowNum));
      } else if ("CODEINT".equals(type)) {
        newValue = Convert.toCodeString(clientData.getInt(tableName, parameter, rowNum));
      } else {
        newValue = clientData.getParameter(tableName, parameter, rowNum);
      }
      MControl control = column.getControl();
      if (control != null) {
        switch(control.getControlType()) {
        case lookup:
        case grabber:
        case select:
        case selectlist:
          SelectModel model = SelectModelFactory.getInstance(tableEl, control, rowNum, context);
          newValue = model.getLabelForCode(newValue);
          break;
        default:
          break;
        }
      }
    } catch(ParseException e) {
      newValue = clientData.getParameter(tableName, parameter, rowNum);
    }
    return newValue;
  }

  /**
   * Reads a column from the current row of rs by name and formats it according to its type;
   * BOOLEAN columns are read as integers. Callers check rs.wasNull afterwards, which reflects the
   * getter called here, because the label lookup does not read rs.
   */
  private String getOldValue(ResultSet rs, MTable tableEl, MUpdateColumn column, String type, int rowNum) throws SQLException {
    String oldValue;
    String columnName = column.getName();
    Convert converter = context.getConverter();
    if ("DATE".equals(type)) {
      oldValue = converter.toString(rs.getDate(columnName));
    } else if ("DATETIME".equals(type)) {
      oldValue = converter.toString(rs.getTimestamp(columnName));
    } else if ("DECIMAL".equals(type)) {
      oldValue = converter.toString(rs.getDouble(columnName));
    } else if (("NLSSTRING".equals(type)) || ("".equals(type)) || ("STRING".equals(type)) || "MESSAGEDIGEST".equals(type)) {
      oldValue = rs.getString(columnName);
    } else if ("BOOLEAN".equals(type)) {
      oldValue = Convert.toString(Convert.toBoolean(rs.getInt(columnName)));
    } else if ("INT".equals(type)) {
      oldValue = converter.toString(rs.getInt(columnName));
    } else if ("CODEINT".equals(type)) {
      oldValue = Convert.toCodeString(rs.getInt(columnName));
    } else {
      oldValue = rs.getString(columnName);
    }
    MControl control = column.getControl();
    if (control != null) {
      switch(control.getControlType()) {
      case lookup:
      case grabber:
      case select:
      case selectlist:
        SelectModel model = SelectModelFactory.getInstance(tableEl, control, rowNum, context);
        oldValue = model.getLabelForCode(oldValue);
        break;
      default:
        break;
      }
    }
    return oldValue;
  }
}
