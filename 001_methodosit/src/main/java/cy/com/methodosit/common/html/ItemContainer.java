package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Generate an HTML block containing items
 * 
 */
abstract class ItemContainer extends Item {
	private static final Logger	log	= Logger.getLogger(ItemContainer.class.getName());

	/**
	 * May hold null slots, created by set and by add with a position. generateItems skips them,
	 * and flushItems stops at the first one.
	 */
	private Vector<Item> items;
	
	private boolean visible;

	/**
	 * Default constructor
	 */
	public ItemContainer() {
		this.items = new Vector<Item>();
	}
	
	/**
	 * Constructor
	 */
	public ItemContainer(int size) {
		this.items = new Vector<Item>(size);
	}
	
	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * @param visible
	 *            the visible to set
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Add item object to this
	 * 
	 * @param item
	 */
	public void add(Item item) {
		items.add(item);
	}
	
	/**
	 * Allocate a position in the array to put and object adding empties as needed
	 * 
	 * @param position
	 */
	public void set(Item item, int position) {
		// Pads with nulls so the position exists, then replaces it. For example, 2 items set at 5
		// give size 6 with nulls at 2 to 4.
		if (items.size()<=position)
			items.setSize(position+1);
		
		items.set(position, item);
	}
	
	/**
	 * Allocate a position in the array and insert an object adding empties as needed
	 * 
	 * @param position
	 */
	public void add(Item item, int position) {
		// Pads with nulls up to the position, then inserts and shifts any later items. For
		// example, 2 items added at 5 give nulls at 2 to 4 and the item at 5.
		if (items.size()<position)
			items.setSize(position);
		
		items.add(position, item);
	}
	
	/**
	 * Insert item as the first object in this
	 * 
	 * @param item
	 */
	public void addFirst(Item item) {
		items.add(0, item);
	}
	
	/**
	 * Returns the number of items
	 * 
	 * @return
	 */
	protected int getItemCount() {
		return items.size();
	}
	
	/**
	 * Returns an object in the items or null if one is not defined at this
	 * position
	 * 
	 * @return
	 */
	protected Item getItem(int i) {
		// Returns null past the end instead of throwing.
		if (i>=items.size()) return null;
		return items.get(i);
	}
	
	/**
	 * @return the items
	 */
	protected Vector<Item> getItems() {
		return items;
	}
	
	/**
	 * Delete an element in the array
	 * 
	 * @param i position
	 */
	public void deleteItem(int i) {
		// Indexes past the end are ignored.
		if(items.size()>i)
			items.remove(i);
	}
	
	/**
	 * Make a call for all the items set to generate themselves to the html model
	 * 
	 * @param out
	 */
	protected void generateItems(Writer out, Writer js) {
		// An IO error stops the remaining items and is only logged.
		try {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				Item item = items.get(i);
				if (item != null)
					item.generate(out, js);
			}
		} catch (IOException e) {
			log.error(e.toString(), e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see cy.com.methodosit.common.html.Item#dumpToLog(java.lang.String)
	 */
	protected void dumpToLog(String prefix) {
		log.error(prefix + getClass().getSimpleName()+ " " + getName());

		int size = items.size();
		if (size==0)
			log.error(prefix + ".empty");
		else
			for (int i=0; i<size; i++) {
				Item item = items.get(i);
				if (item==null)
					log.error(prefix + ".null");
				else
					item.dumpToLog(prefix + ".");
			}
	}
}
