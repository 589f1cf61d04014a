package cy.com.methodosit.common;

/** Basic record operations of a screen */  
public interface Template {

	/** insert a record
	 * 
	 * @param context the context
	 * @return the new id 
	 */
	public int insert(MetaWareJContext context) throws BackEndException;

	/** get one screen data
	 * 
	 * @param id
	 * @param context
	 * @throws BackEndException
	 */
	public void load(int id, MetaWareJContext context) throws  BackEndException;

	/** update a record
	 * @param id record's id
	 * @param context
	 * @throws BackEndException
	 */
	public void update(int id, MetaWareJContext context) throws BackEndException;

	/** delete a record
	 * Note: before delete, perform all relevant checks 
	 * e.g. if the record is in use 
	 * @param id
	 * @param context
	 * @throws BackEndException
	 */
	public void delete(int id,MetaWareJContext context) throws BackEndException;

}
