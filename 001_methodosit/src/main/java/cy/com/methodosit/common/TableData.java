package cy.com.methodosit.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**This class contains the data for a table
 * The structure of data consists of:
 * data: an ArrayList of one HashMap per row
 * the HashMap contains column data
 * hasNewData, a boolean which is set if data are read from another origins
 * (e.g. database) to allow the application detect re-write
 * Data consist of names and values, both are added as strings
 * it is assumed that all names are the same on each row, i.e. a fixed structure
 * It is also assumed that all values for the same column have the same type (only valid strings
 * can be placed in the same positions inside each row.
 * 
 */
public class TableData implements Serializable{

	//data
	private ArrayList<HashMap<String,String>>	data=new ArrayList<HashMap<String,String>>(10);
	//data has come from this source
	private boolean								hasNewData=false;
	//keeps row detail (inserted, deleted, modified)
	private ArrayList<RowStatus>				rowStatus=new ArrayList<RowStatus>(10);

	//indexing to quick find values for the same column - created on first find
	private HashMap<String,HashMap<String,ArrayList<Integer>>>	valueIdx = null;

	//used to be sure tables will be drawn with a sequence
	private int sequence = 0;
	//keeps the current page number calculated in the database (1..n)
	// less than 0 it it was not calculated
	private int pageNumber = -1; 
	private boolean hasMoreData = false;

	/** flags if the table shall appear - allows conditionally showing tables*/
	private boolean showTable = true;
	
	/**
	 * Counts the null placeholder rows that extendsBuffer adds, not only rows that hold data.
	 */
	public int getRowCount(){
		return data.size();
	}
	public Set<String> getColumnNames(){
		// Column names come from row 0 only; null when the table is empty or row 0 is a
		// placeholder.
		if (data.isEmpty()){
			return null;
		}
		HashMap<String,String> rowData = data.get(0);
		if (rowData == null){
			return null;
		}
		return rowData.keySet();
	}
	public boolean fieldWasSet(int row, String field){
		// Only the upper bound is checked; a negative row makes ArrayList.get throw
		// IndexOutOfBoundsException.
		if (row>=data.size()){
			return false;
		}
		HashMap<String,String> rowData = data.get(row);
		if (rowData == null){
			return false;
		}
		return rowData.containsKey(field);
	}
	public String get(int row, String field){
		if (row>=data.size()){
			return null;
		}
		HashMap<String,String> rowData = data.get(row);
		if (rowData == null){
			return null;
		}
		return rowData.get(field);
	}

	public void set(int rowNum, String field, String value){



		// The index is updated only if find has already built it; otherwise it is built later from
		// the data.
		HashMap<String,String> rowData = null;
		HashMap<String,ArrayList<Integer>> columnData = null;
		if (valueIdx != null){// if we have index, maintenance it
			columnData = valueIdx.get(field);
			if (columnData == null){
				columnData = new HashMap<String,ArrayList<Integer>>();
				valueIdx.put(field, columnData);
			}

		}
		if (rowNum>=data.size()){// then we have to add new row
			extendsBuffer(rowNum);
		}else{
			// The row is read before the put below, so its old value can be taken out of the
			// index.
			rowData = data.get(rowNum);
		}
		if (rowData == null){// it could be extending buffers or null data
			rowData = new HashMap<String,String>();
			data.set(rowNum, rowData);
		}
		if (columnData != null){
			// HashMap accepts null keys, so a field that was unset or null is indexed under null.
			ArrayList<Integer> rows = columnData.get(rowData.get(field));
			if (rows != null){
				// Boxing to Integer makes this remove(Object), which removes by value; a plain int
				// would call remove(int) and drop the entry at that position.
				rows.remove(new Integer (rowNum));
			}

			rows = columnData.get(value);
			if (rows == null){
				rows =  new ArrayList<Integer>();
				columnData.put(value, rows);
			}
			rows.add(new Integer (rowNum));

		}
		rowData.put(field, value);
	}
	/**
	 * Pads data and rowStatus together up to rowNum inclusive with null rows and NOT_SET status.
	 * For example, size 2 and rowNum 4 adds rows 2, 3 and 4.
	 */
	private void extendsBuffer(int rowNum){
		data.ensureCapacity(10*rowNum);
		rowStatus.ensureCapacity(10*rowNum);
		for (int i = data.size(); i<=rowNum;i++){
			data.add(null);
			rowStatus.add(new RowStatus(RowStatus.Status.NOT_SET));
		}
	}
	/**remove the row in position num
	 * 
	 * @param rowNum 
	 */
	public void delete(int rowNum){
		// Later rows shift down by one, which makes the stored row numbers wrong, so the index is
		// dropped and rebuilt by the next find.
		if (rowNum<data.size()){
			data.remove(rowNum);
			rowStatus.remove(rowNum);
			//to keep things simple, index is set null it might be recreated
			valueIdx=null;
		}
	}
	/** set status of row as modified
	 * 
	 * @param rowNum
	 * @param isModified
	 */
	public void setRowModified(int rowNum, boolean isModified){
		if (rowNum>=data.size()){// then we have to add new row
			extendsBuffer(rowNum);
		}
		RowStatus r = rowStatus.get(rowNum);
		// Null only if setStatus stored null for this row.
		if (r==null){
			r=new RowStatus();
			rowStatus.set(rowNum, r);
		}
		r.setModified(isModified);
	}
	/** is row modified
	 *
	 * @param rowNum
	 * @return isModified
	 */
	public boolean isRowModified(int rowNum){
		// No bounds check here; a row at or beyond rowStatus.size() throws
		// IndexOutOfBoundsException.
		RowStatus r = rowStatus.get(rowNum);
		if (r==null){
			return false;
		}else{
			return r.isModified();
		}
	}

	/** set status of row as new
	 *
	 * @param rowNum
	 * @param isNew
	 */
	public void setRowNew(int rowNum, boolean isNew){
		if (rowNum>=data.size()){// then we have to add new row
			extendsBuffer(rowNum);
		}
		RowStatus r = rowStatus.get(rowNum);
		if (r==null){
			r=new RowStatus();
			rowStatus.set(rowNum, r);
		}
		r.setNew(isNew);
	}
	/** is row new
	 *
	 * @param rowNum
	 * @return isNew
	 */
	public boolean isRowNew(int rowNum){
		RowStatus r = rowStatus.get(rowNum);
		if (r==null){
			return false;
		}else{
			return r.isNew();
		}
	}

	/** set status of row as deleted
	 *
	 * @param rowNum
	 * @param isDeleted
	 */
	public void setRowDeleted(int rowNum, boolean isDeleted){
		if (rowNum>=data.size()){// then we have to add new row-anyway, better 
			//set as deleted, normally it should exist
			extendsBuffer(rowNum);
		}
		RowStatus r = rowStatus.get(rowNum);
		if (r==null){
			r=new RowStatus();
			rowStatus.set(rowNum, r);
		}
		r.setDeleted(isDeleted);
	}
	/** is row deleted
	 *
	 * @param rowNum
	 * @return isDeleted
	 */
	public boolean isRowDeleted(int rowNum){
		RowStatus r = rowStatus.get(rowNum);
		if (r==null){
			return false;
		}else{
			return r.isDeleted();
		}
	}
	/** get row status
	 *return can be null
	 *
	 *@param rowNum
	 *@return RowStatus
	 */
	public RowStatus getStatus(int rowNum){
		if ((rowNum<0)||(rowNum>=rowStatus.size())){
			return null;
		}else{
			return rowStatus.get(rowNum);
		}
	}
	public void setStatus(int rowNum, RowStatus status){
		if (rowNum>=data.size()){// then we have to add new row
			extendsBuffer(rowNum);
		}
		rowStatus.set(rowNum, status);
	}
	/** null safe find of the first occurrence of (field,value) 
	 * 
	 * @param field
	 * @param value
	 * @param rowNum search will start from this rowNum - to find next occurrence pass 
	 * as rowNum each one previous found +1 
	 * @return the found row number or -1 
	 */
	public int find(String field, String value,int rowNum){
		// The index is built over all rows on first use. Row lists are not sorted after set moves
		// entries, so the whole list is scanned for the smallest row not below rowNum. For
		// example, [5, 2, 7] with rowNum 3 gives 5.
		HashMap<String,ArrayList<Integer>> columnData;
		if (valueIdx == null){
			// create
			createIdx();
		}

		columnData = valueIdx.get(field);
		// A field never set on any indexed row returns -1.
		if (columnData == null){
			return -1;
		}
		ArrayList<Integer> rows = columnData.get(value);
		if (rows == null){
			return -1;
		}
		int found = -1;
		for (Integer i : rows){
			if (i >= rowNum && (found < 0 || i < found)){
				found = i;
			}
		}
		return found;

	}
	/** null safe find of the first occurrence of (field,value) 
	 * 
	 * @param field
	 * @param value
	 * @return the found row number or -1 
	 */
	public int find(String field, String value){
		return find(field,value,0);//find the first occurrence
	}
	private void createIdx(){
		valueIdx = new HashMap<String,HashMap<String,ArrayList<Integer>>>();
		for(int rowNum = 0; rowNum < data.size(); rowNum++){
			HashMap<String,String> rowData = data.get(rowNum);
			// Placeholder rows from extendsBuffer hold no data and are skipped.
			if (rowData == null){
				continue;
			}
			Set<String> fields=rowData.keySet();
			for (String field:fields){
				String value = rowData.get(field);

				HashMap<String,ArrayList<Integer>> columnData = valueIdx.get(field);
				if (columnData == null){
					columnData = new HashMap<String,ArrayList<Integer>>();
					valueIdx.put(field, columnData);
				}

				ArrayList<Integer> rows = columnData.get(value);
				if (rows == null){
					rows =  new ArrayList<Integer>();
					columnData.put(value, rows);
				}
				rows.add(Integer.valueOf(rowNum));
			}
		}
	}

	public boolean hasNewData(){
		return this.hasNewData;
	}
	public void setHasNewData(boolean hasNewData){
		this.hasNewData=hasNewData;
	}
	/** increase and return next sequence number for rowdata
	 * 
	 * @return number
	 */
	public int getSequence(){
		// used to be sure tables will be drawn with a sequence 
		return ++this.sequence;
	}

	public void setSequence(int sequence){
		this.sequence=sequence;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public boolean hasMoreData() { return hasMoreData;}
	public void setHasMoreData(boolean hasMoreData) { this.hasMoreData  =hasMoreData;}
	public boolean showTable() {
		return showTable;
	}
	public void setShowTable(boolean showTable) {
		this.showTable = showTable;
	}
	
}
