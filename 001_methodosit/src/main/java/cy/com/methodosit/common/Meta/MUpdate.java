/*
 * Holds an update definition: update columns and key columns, the target table name, SQL statement
 * strings, and flags such as audit, reference and row status. Columns and keys are found by a
 * linear scan by name, and columns also by parameter. markUpdateKeyColumns, setUpdateKeyTypes and
 * markHasAuto derive state from the column and key lists. They give current results only when
 * called after all columns and keys have been added.
 */
package cy.com.methodosit.common.Meta;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Represents the update section information in an xml profile file
 * 
 * @see MUpdateColumn
 * @see MUpdateKey
 *
 */
public class MUpdate extends MObject
{
	private static final Logger log = Logger.getLogger(MUpdate.class);
	
	private Vector<MUpdateColumn> columns = new Vector<MUpdateColumn>();
	private Vector<MUpdateKey>    keys    = new Vector<MUpdateKey>();
	private String                table   = "";
	private boolean               reference= false;
	private int                   recordsPerGroup = 1;
	private boolean               complete = false;
	private boolean               useRowStatus = false;
	private boolean               audit=false;
	private String                auditLabel;
	private boolean               hasAuto = false;
	/**
	 * Defaults to update. Passing an unknown name to the String setter sets this to null instead.
	 */
	private StatementType statementType = StatementType.update;
	private String                selectStr = null;
	private String                deleteStr = null;
	private String                updateStr = null;
	private String                insertStr = null;	

	public int getColumnCount()
	{
		if (columns == null){
			return 0;
		}
		return columns.size();
	}
	
	public MUpdateColumn getColumn(int i)
	{
		return columns.get(i);
	}
	
	public void addColumn(MUpdateColumn column)
	{
		columns.add(column);
	}
	
	/**
	 * equals is called on columnName, so a null name throws. When names are duplicated, the first
	 * match wins.
	 */
	public MUpdateColumn getColumnByName(String columnName)
	{
		int columnCount = columns.size();
		for(int i=0; i<columnCount; i++){
			MUpdateColumn col = columns.get(i);
			if (columnName.equals(col.getName())){
				return col;
			}
		}
		return null;
	}	

	/**
	 * The parameter defaults to the column name when the column was built with an empty parameter,
	 * so a parameter lookup also finds such columns by their name.
	 */
	public MUpdateColumn getColumnByParameter(String parameter){
		int columnCount = columns.size();
		for(int i=0; i<columnCount; i++){
			MUpdateColumn col = columns.get(i);
			if (parameter.equals(col.getParameter())){
				return col;
			}
		}
		return null;
	}

	public int getKeyCount()
	{
		if (keys == null){
			return 0;
		}
		return keys.size();
	}
	
	public MUpdateKey getKey(int i)
	{
		return keys.get(i);
	}

	public MUpdateKey getKeyByName(String columnName)
	{
		int keyCount = keys.size();
		for(int i=0; i<keyCount; i++){
			MUpdateKey col = keys.get(i);
			if (columnName.equals(col.getName())){
				return col;
			}
		}
		return null;
	}	

	/**
	 * Runs the same search as getColumnByName, but goes through the count and indexed getters.
	 */
	public MUpdateColumn getUpdateColumnByName(String notSelectedColumnName){
		int columnCount = this.getColumnCount();
		for (int j=0; j<columnCount; j++){
			MUpdateColumn col = this.getColumn(j);
			if (notSelectedColumnName.equals(col.getName())){
				return col;
			}
		}
		return null;
	}
	
	public void addKey(MUpdateKey key)
	{
		keys.add(key);
	}

	public boolean hasAuto()
	{
		return this.hasAuto;
	}

	public void setHasAuto(boolean hasAuto){
		this.hasAuto = hasAuto;
	}

	public String getTable()
	{
		return this.table;
	}

	public void setTable(String t)
	{
		this.table = t;
	}

	public void setSelectStr(String sel){
		this.selectStr = sel;
	}

	public void setDeleteStr(String del){
		this.deleteStr = del;
	}
	
	public void setUpdateStr(String upd){
		this.updateStr = upd;
	}

	public void setInsertStr(String ins){
		this.insertStr = ins;
	}

	public String getSelectStr(){
		return this.selectStr;
	}

	public String getDeleteStr(){
		return this.deleteStr;
	}

	public String getUpdateStr(){
		return this.updateStr;
	}

	public String getInsertStr(){
		return this.insertStr;
	}

	public boolean getReference()
	{
		return this.reference;
	}
	
	public boolean isReference()
	{
		return this.reference;
	}

	public void setReference(boolean r)
	{
		this.reference = r;
	}
	
	public boolean isComplete()
	{
		return this.complete;
	}
	
	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}
	
	
	public boolean getUseRowStatus()
	{
		return this.useRowStatus;
	}	
	public void setUseRowStatus(boolean use)
	{
		this.useRowStatus = use;
	}	
	
	public boolean isAudit(){
		return this.audit;
	}
	public void setAudit(boolean audit){
		this.audit = audit;
	}
	
	public String getAuditLabel(){
		return this.auditLabel;
	}
	public void setAuditLabel(String al){
		this.auditLabel = al;
	}
	
	public int getRecordsPerGroup() {
		return recordsPerGroup;
	}

	public void setRecordsPerGroup(int recordsPerGroup) {
		this.recordsPerGroup = recordsPerGroup;
	}
	
	public StatementType getStatementType() {
		return statementType;
	}

	public void setStatementType(StatementType statementType) {
		this.statementType = statementType;
	}
	
	/**
	 * valueOf needs the exact constant name, including case, e.g. insertStatement. Any other text
	 * is logged and leaves the type null. A null string throws NullPointerException, which is not
	 * caught here.
	 */
	public void setStatementType(String statementTypeStr)
	{
		try{
			this.statementType = StatementType.valueOf(statementTypeStr);
		} catch (IllegalArgumentException iae){
			log.error("Statement type "+statementTypeStr+" does not exist:"+iae.toString());
			this.statementType = null;
		}
	}

	/**
	 * columns need to be compared to keys. If a key-column exist then the value is marked as key
	 */
	void markUpdateKeyColumns(){
		// This only ever sets flags to true, so a column that was marked earlier stays marked.
		int size= columns.size();
		for (int i=0; i<size; i++){
			MUpdateColumn column = columns.get(i);
			if (getKeyByName(column.getName())!=null){
				column.setKey(true);
			}
		}
	}

	/**
	 * Gives keys without a type the type of the update column of the same name,
	 * falling back to STRING.
	 */
	void setUpdateKeyTypes(){
        //1. check keys
        int keyCount = getKeyCount();
        for (int i=0; i<keyCount; i++){
        	MUpdateKey key = getKey(i);
        	// Only keys with an empty type are filled: first from the update column of the same
        	// name, then with STRING if that column is missing or also untyped. A null type is
        	// left as it is.
        	if ("".equals(key.getType())){
        		MUpdateColumn updateCol = this.getUpdateColumnByName(key.getName());
        		if (updateCol!= null){
        			key.setType(updateCol.getType());
        		}
        	}
        	if ("".equals(key.getType())){
        		key.setType("STRING");
        	}
        }
	}
	
	
	void markHasAuto()
	{
		// The flag is reset first so that any value set earlier through setHasAuto is recomputed.
		// The loop stops at the first column whose auto is exactly AUTO, matched case-sensitively.
		this.hasAuto = false;
		int size = columns.size();
        for (int i=0; i<size; i++){
        	MUpdateColumn column = this.getColumn(i);
        	if ("AUTO".equals(column.getAuto()))
        	{
				this.hasAuto = true;
        		break;
			}
        }
	}	
}
