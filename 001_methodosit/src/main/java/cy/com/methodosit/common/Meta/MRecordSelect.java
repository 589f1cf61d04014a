package cy.com.methodosit.common.Meta;

import org.apache.log4j.Logger;

public class MRecordSelect extends MObject
{
	
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(MRecordSelect.class);

	private String           selectText = "";
	private String           orderBy   = "";

	/**
	 * The select text must not be null because it is trimmed. A null orderBy becomes ""; any other
	 * value is lowercased and trimmed, e.g. " Name DESC " becomes "name desc".
	 */
	public MRecordSelect(String select, String orderBy){
		this.selectText = select.trim();
		if (orderBy == null){
			this.orderBy = "";
		} else {
            this.orderBy = orderBy.toLowerCase().trim();
		}
	}
	
	/**
	 * @return  the select
	 */
	public String getSelectText() {
		return this.selectText;
	}

	/**
	 * @param select  the select to set
	 */
	public void setSelectText(String select) {
		// Stored as given, without the trimming the constructor does.
		this.selectText = select;
	}


	/**
	 * @return  the orderBy
	 */
	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * @param orderBy  the orderBy to set
	 */
	public void setOrderBy(String orderBy) {
		// Stored as given, without the lowercasing and trimming the constructor does.
		this.orderBy = orderBy;
	}
}
