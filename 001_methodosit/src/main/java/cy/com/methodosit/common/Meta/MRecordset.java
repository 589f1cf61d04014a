/*
 * Collects the parts of a record set definition: select strings, columns and arguments in vectors,
 * an order-by string, attribute settings and a paging size. Each vector stays null until its first
 * add. The count methods return 0 for a null vector, but the indexed getters would throw on it.
 * The replaceOrAdd methods overwrite a matching entry at its position, or append when nothing
 * matches. Paging keeps a held copy of rows-per-page, so setRowsPerPageToNone and
 * setRowsPerPageToNormal can switch paging off and back on.
 */
package cy.com.methodosit.common.Meta;

import java.util.Vector;

import org.apache.log4j.Logger;

public class MRecordset extends MObject
{
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(MRecordset.class);

	private Vector<MRecordSelect>  selectStrings = null;
	private Vector<MRecordColumn>  columns = null;
	private Vector<MArgument>      arguments = null;
	private String           orderBy = "";
	private boolean          hasAttributes = false;
	private String           attributeLinkColumn="";
	private String			 attributeEntityTypes="";
	

	/**
	 * -1 means no paging. rowsPerPageHold keeps the value to restore after paging has been
	 * switched off.
	 */
	private int rowsPerPage = -1;
	private int rowsPerPageHold = -1;
	private boolean isRecordsetNew = false;

	public int getSelectStringCount(){
		if (selectStrings == null){
			return 0;
		} 
		return selectStrings.size();
	}
	
	public MRecordSelect getSelectString(int i){
		return selectStrings.get(i);
	}
	
	public void addSelectString(MRecordSelect selectString){
		if (selectStrings == null){
			selectStrings = new Vector<MRecordSelect>();
		}
		selectStrings.add(selectString);
	}


	/**
	 * Drops the whole vector, so the count becomes 0 and the next add creates a fresh vector.
	 */
	public void deleteSelectStrings(){
		selectStrings = null;
	}
	
	public int getArgumentCount()
	{
		if (arguments == null)
		{
			return 0;
		}
		return arguments.size();
	}
	
	/**
	 * Counts the arguments whose getVirtual() is false; e.g. three arguments with one virtual give
	 * 2.
	 */
	public int getArgumentCountNotVirtual()
	{
		if (arguments == null){
			return 0;
		}
		int j=0;
		for(int i=0; i<arguments.size(); i++){
			if (!getArgument(i).getVirtual()){
				j++;
			}
		}
		return j;
	}
	
	/**
	 * Returns the argument with the given parameter, or null if there are no
	 * arguments or none matches.
	 * 
	 * @param parameter
	 * @return
	 */
	public MArgument getArgumentByParameter(String parameter)
	{
		if (arguments != null && parameter != null)
		{
			for (MArgument a : arguments){
				if (parameter.equals(a.getParameter()))
				{
					return a;
				}
			}
		}
		return null;
	}
	
	public MArgument getArgument(int i)
	{
		return arguments.get(i);
	}

	
	/**
	 * An argument matches only when both its parameter and its table are equal; e.g. the same
	 * parameter with another table is appended as a new entry. equals is called on the new
	 * argument's values, so those must not be null.
	 */
	public final void replaceOrAddArgumentByParameter(MArgument newArg)
	{
		if (arguments==null)
		{
			addArgument(newArg);
		} else {
			String referParam = newArg.getParameter();
			String referTable = newArg.getTable();
			for(int i=0; i< arguments.size(); i++)
			{
				MArgument arg = arguments.get(i);
				if (referParam.equals(arg.getParameter()) && referTable.equals(arg.getTable())){
					arguments.set(i, newArg);
					return;
				}
			}
			addArgument(newArg);
		}
	}
	
	public void addArgument(MArgument argument)
	{
		if (arguments == null)
		{
			arguments = new Vector<MArgument>();
		}
		arguments.add(argument);
	}	
	
	public int getColumnCount()
	{
		if (columns == null)
		{
			return 0;
		}
		return columns.size();
	}
	
	public MRecordColumn getColumn(int i)
	{
		return columns.get(i);
	}
	
	public void addColumn(MRecordColumn column)
	{
		if (columns == null)
		{
			columns = new Vector<MRecordColumn>();
		}
		columns.add(column);
	}	

	/**
	 * Matching is by name only, and the first column with that name is replaced at its index.
	 */
	public final void replaceOrAddColumnByName(MRecordColumn newColumn)
	{
		if (columns==null)
		{
			addColumn(newColumn);
		} else {
			String name = newColumn.getName();
			for(int i=0; i< columns.size(); i++){
				MRecordColumn column = columns.get(i);
				if (name.equals(column.getName())){
					columns.set(i, newColumn);
					return;
				}
			}
			addColumn(newColumn);
		}
	}
	
	public String getOrderBy(){
		return this.orderBy;
	}

	public boolean hasAttributes (){
		return this.hasAttributes;
	}
		
	public String getAttributeLinkColumn (){
		return this.attributeLinkColumn;
	}

	public String getAttributeEntityTypes (){
		return this.attributeEntityTypes;
	}


	public void setOrderBy(String ob){
		orderBy=ob;
	}

	public int getRowsPerPage ()
	{
			return rowsPerPage;
	}
	
	public void setRowsPerPage (int r)
	{
		rowsPerPage = r;
		rowsPerPageHold = r;
	}	

	/**
	 * Calling this twice in a row stores -1 in the hold, so setRowsPerPageToNormal then leaves
	 * paging off.
	 */
	public void setRowsPerPageToNone ()
	{
		rowsPerPageHold = rowsPerPage;
		rowsPerPage = -1;
	}
	
	public void setRowsPerPageToNormal ()
	{
		rowsPerPage = rowsPerPageHold;
	}

	public void setHasAttributes (boolean has){
			this.hasAttributes = has;
	}

	public void setAttributeLinkColumn (String column){
			this.attributeLinkColumn = column;
	}

	public void setAttributeEntityTypes (String types){
			this.attributeEntityTypes = types;
	}
	
	public boolean getIsRecordsetNew(){
		return isRecordsetNew;
	}
	public void setIsRecordsetNew(boolean isNew){
		this.isRecordsetNew = isNew;
	}

}//end recordset
