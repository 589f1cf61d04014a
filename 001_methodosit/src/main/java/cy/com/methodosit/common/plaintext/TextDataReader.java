/*
 * Reads rows for a table from a delimited text file, one record per line after a header line that
 * names the columns. retrieve opens the file and reads the header; the file name comes from
 * setFileName or, failing that, from the recordset's first select text. Each next call then reads
 * one line into a column-to-value map, which getValue and getConvertedValue serve from. next also
 * filters lines against the recordset's arguments, taken from the client data, and pages the
 * matches by skipping the first firstRow and stopping after rowsPerPage. reset reopens the file
 * and restarts counting.
 */
package cy.com.methodosit.common.plaintext;

import cy.com.methodosit.common.AbstractServerDataReader;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.Meta.MArgument;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MRecordset;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class TextDataReader extends AbstractServerDataReader {
	private static final Logger log = Logger.getLogger(TextDataReader.class);
	
	/**
	 * StringTokenizer treats each character here as a delimiter, while next spots empty fields by
	 * comparing a token with the whole string, so empty-field handling relies on a one-character
	 * separator.
	 */
	private String separator = "|";
	
	private MRecordset recordset = null;
	private BufferedReader reader = null;
	private int maxRowsToRetrieve;
	private String fileName = null;
	private int firstRow = -1;
	private int rowsPerPage = -1;
	/**
	 * Counts the lines that passed the argument filter, including those skipped before firstRow;
	 * only reset sets it back to zero.
	 */
	private int rowsRetrieved = 0;
	private ArrayList <String> columns;
	private HashMap <String,String> line;

	/*
	 * (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractDataReader#close()
	 */
	@Override
	public void close() throws BackEndException {
		try {
			if (reader != null) {
				reader.close();
				// Clearing the field makes isClosed return true and makes the next retrieve reopen
				// the file instead of reusing it.
				reader = null;
			}
		} catch (IOException e) {
			log.error(e.toString());		
			throw new BackEndException(e);
		}
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setReader(BufferedReader reader) {
		this.reader = reader;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}


	@Override
	public boolean isClosed() {
		return reader==null;
	}

	@Override
	public void retrieve(int fromRow, int rowsPerPage) throws BackEndException {
		this.rowsPerPage=rowsPerPage;
		context.getClientData();
		try {
			if (reader==null) {
				if (fileName==null) fileName = recordset.getSelectString(0).getSelectText();
				File path=new File(fileName);
				if(!path.isAbsolute()) path=new File(Util.getRootPath(),fileName);
				reader = new BufferedReader(new FileReader(path));
			}
			
		      String dataLine;
		      columns=new ArrayList <String>();
		      // the first line holds the column names
		      dataLine = reader.readLine();
		      // An empty file has no header, so it fails here instead of yielding zero rows.
		      if (dataLine==null) {
		    	  log.error("Could not read the column names from file. ");
		    	  throw new BackEndException ("Could not read the column names from file. ");
		      }
		      // Without returned delimiters the tokenizer skips empty names, so adjacent
		      // separators in the header collapse; header names are trimmed, while data values are
		      // not.
		      StringTokenizer lineTokens = new StringTokenizer(dataLine,this.separator);
		      while (lineTokens.hasMoreElements()) {
		    	  String c = lineTokens.nextToken().trim();
		    	  if (tableEl.getControlByDBName (c)==null) {
		    		  if (log.isDebugEnabled()) log.debug("Control with dbName '"+Convert.toHTMLString(c)+"' does not exist in table '"+tableEl.getName()+"'");
		    	  } else {
		    		  if (log.isDebugEnabled()) log.debug("Found column header:"+c);
		    	  }
		    	  // Unknown names are still kept, so that positions stay aligned and each data
		    	  // field is matched to the right header entry.
		    	  columns.add (c);
		      }
		      
			this.firstRow=fromRow;
		} catch (IOException e) {
			log.error(e.toString());		
			throw new BackEndException(e);
		}
	}
	/* (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractDataReader#setMRecordSet(cy.com.methodosit.common.Meta.MRecordset)
	 */
	@Override
	public void setMRecordSet(MRecordset recordset) {
		this.recordset=recordset;		
	} 

	@Override
	public String getConvertedValue(MControl control) throws BackEndException {
		return getValue(control.getDbname ());
	}

	@Override
	public RowStatus getStatus() throws BackEndException {
		return new RowStatus ();
	}

	@Override
	public String getValue(String name) throws BackEndException {
		return line.get (name);
	}

	@Override
	public boolean hasMoreData() throws BackEndException {
		try {
			return reader.ready();
		} catch (IOException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
	}
	@Override
	public boolean next() throws BackEndException {
		if(log.isDebugEnabled()) log.debug("next: firstRow="+firstRow+" rowsPerPage="+rowsPerPage+" rowsRetrieved="+rowsRetrieved);

		try {
			lines: while (true) {
			// With firstRow 10 and rowsPerPage 5, matches 1 to 10 are skipped and 11 to 15 are
			// returned; at rowsRetrieved 15 the difference reaches 5 and next returns false. A
			// rowsPerPage of zero or less means no limit.
			if (rowsPerPage>0 && rowsRetrieved-firstRow>=rowsPerPage) {
				return false;
			}
			
		      String dataLine = reader.readLine();
		      if (dataLine==null) return false;
		      
		      // With delimiters returned, "a||c" under columns x, y, z gives the tokens a, |, |,
		      // c. a is stored under x and the separator after it is consumed, the lone | stores
		      // null under y, and c fills z. A line with more fields than the header has columns
		      // makes columns.get throw IndexOutOfBoundsException.
		      StringTokenizer lineTokens = new StringTokenizer(dataLine,this.separator,true);
		      int pos=0;
		      line = new HashMap <String,String>();
		      while (lineTokens.hasMoreElements()) {
		    	  String c = lineTokens.nextToken();
		    	  if (this.separator.equals(c)) {
		    		  // empty field
		    		  line.put (columns.get(pos++),null);
		    	  } else {
			    	  line.put (columns.get(pos++),c);
			    	  if (!lineTokens.hasMoreElements()) break;
			    	  lineTokens.nextToken();	// skip the separator
		    	  }
		      }

			// check arguments
			if (recordset != null) {
				for (int i = 0; i < recordset.getArgumentCount(); i++) {
					MArgument arg = recordset.getArgument(i);
					if (log.isDebugEnabled()) {
						log.debug("Setting argument :" + arg.getTable() + "_"
								+ arg.getParameter());
					}
					String dataValue = line.get(arg.getWhere ());
										
					// A missing column or an empty field is compared as the empty string.
					if(dataValue==null) dataValue="";
					
					// parameter
					ArrayList <String> argValues = new ArrayList <String>(); 
					// Arguments with no value in the client data impose no condition. Every other
					// argument must match, but one matching value among several is enough.
					if(!getArgumentValues(arg, argValues)) continue;	// no argument values given
					// if one parameter value matches then OK
					boolean matches=false;
					for(String parameter:argValues) {
						if(parameter==null) parameter="";
						if (log.isDebugEnabled()) log.debug("dataValue("+arg.getWhere ()+")="+dataValue+" parameter="+parameter);
						
						String comparator = arg.getComparator ();
						Convert converter = context.getConverter();
						try {
							// DATE arguments are compared as parsed dates and all others as
							// strings, so "9" counts as greater than "10". Any other comparator,
							// including none, tests whether the field starts with the value.
							if (">".equals(comparator)) {
								if ("DATE".equals(arg.getType())) {
									if(converter.toDate(dataValue).after(converter.toDate(parameter))) {
										matches=true;
										break;	// break from the for
									} else {
										continue;
									}
								} else if(dataValue.compareTo(parameter)>0) {
									matches=true;
									break;
								} else {
									continue;
								}								
							} else if ("<".equals(comparator)) {
								if ("DATE".equals(arg.getType())) {
									if(converter.toDate(dataValue).before(converter.toDate(parameter))) {
										matches=true;
										break;	// break from the for
									} else {
										continue;
									}
								} else if(dataValue.compareTo(parameter)<0) {
									matches=true;
									break;
								} else {
									continue;
								}								
							} else if(dataValue.startsWith(parameter)) {
								matches=true;
								break;
							}
						} catch (ParseException e) {
							log.warn("Could not convert to types:"+e.toString());
							continue;
						}
					}
					if(!matches) {	// no condition matches, skip this line
						continue lines;
					}
				}
			}

			rowsRetrieved++;
			if (rowsRetrieved<=firstRow) {
				continue lines;  // skip this
			}
			break;
			}
		} catch (IOException e) {
			log.error(e.toString());
			throw new BackEndException(e);
		}
		return true;
	}


	/* (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractDataReader#reset()
	 */
	@Override
	public void reset() throws BackEndException {
		close ();
		// retrieve does not clear the counter, so it is cleared here; the page then restarts at
		// row 0 with the previous rowsPerPage.
		rowsRetrieved=0;
		retrieve (0, rowsPerPage);
	}
	/*
	 * (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractDataReader#getRow()
	 */
	@Override
	public int getRow() {
		// Gives the one-based position within the page, e.g. 11 - 10 = 1 for the first row after
		// 10 skipped matches.
		return rowsRetrieved-firstRow;
	}
	/* (non-Javadoc)
	 * @see cy.com.methodosit.common.AbstractDataReader#setMaxRowsToRetrieve(int)
	 */
	@Override
	public void setMaxRowsToRetrieve(int maxRowsToRetrieve) throws BackEndException {
		this.maxRowsToRetrieve = maxRowsToRetrieve;		
	}
	private boolean getArgumentValues (MArgument argEl, ArrayList <String>argValues) {
		String argTable = argEl.getTable();
		// An empty table name falls back to "s" when the parameter is looked up in the client
		// data.
		if ("".equals(argTable)) argTable = "s";
		String parameter = argEl.getParameter();
		// get parameter from context
		int rowNum=0;
		int rowSpecific = argEl.getRow();
		// A row of -1 reads rows from 0 upward until a missing or empty value, e.g. values at rows
		// 0 and 1 but none at 2 give two values. Any other row reads only that row.
		if(rowSpecific != -1) rowNum=rowSpecific;
		boolean runOnce=false;
		ClientData clientData = context.getClientData();
		while(true) {
			String value = clientData.getParameter (argTable, parameter,rowNum);
			if(value==null || value.equals("")) {
				break;
			}
			if (log.isDebugEnabled()) {
				log.debug("\tgetArgumentValues: parameter (" + argTable + ","
						+ parameter + "," + rowNum + ") value:" + value + " type:"
						+  argEl.getType());
			}        		
			argValues.add (value);
			rowNum++;
			runOnce=true;
			if(rowSpecific!=-1) {
				return true; // just one
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("\tgetArgumentValues: parameter (" + argTable + ","
					+ parameter + "," + rowNum + ") is NULL or empty. Returning:"+(rowNum>0) );
		}        		

		// The result is true when at least one value was collected, which is what tells next that
		// the argument applies.
		return runOnce;
	}
}
