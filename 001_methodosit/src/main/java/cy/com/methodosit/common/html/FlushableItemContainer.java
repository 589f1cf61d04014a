/*
 * Container whose output can be sent in parts, with a subclass supplying the opening and closing
 * tags. flush writes the opening tag once, then writes and drops leading children as they
 * complete, so output leaves before the whole tree is built. The flushCalled field records that
 * the opening tag is out, so neither flush nor generate writes it twice. Once isComplete is set,
 * flush calls generate, which writes the remaining children and the closing tag.
 */
package cy.com.methodosit.common.html;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Generate an HTML block with flush in between tags
 */
abstract class FlushableItemContainer extends ItemContainer {
	private static final Logger	log	= Logger.getLogger(FlushableItemContainer.class.getName());

	protected boolean	flushCalled	= false;
	protected boolean	isComplete	= false;

	protected abstract void generateStart(Writer out, Writer js)
													throws IOException;

	protected abstract void generateEnd(Writer out, Writer js)
													throws IOException;

	/**
	 * Default constructor
	 */
	public FlushableItemContainer() {
		super();
	}

	/**
	 * Constructor
	 */
	public FlushableItemContainer(int size) {
		super(size);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cy.com.methodosit.common.html.Item#flush(java.io.Writer,
	 * java.io.Writer)
	 */
	public void flush(Writer out, Writer js) {
		try {
			if (isComplete) {
				generate(out, js);
				return;
			}

			// With no children yet, not even the opening tag is written.
			if (getItemCount() == 0)
				return;

			if (!flushCalled) {
				generateStart(out, js);
				flushCalled = true;
			}

			flushItems(out, js);
		} catch (IOException e) {
			log.error(e.toString(), e);
		}

	}

	/**
	 * Flushes the leading items and removes those completed, stopping at the
	 * first empty or incomplete one
	 */
	protected void flushItems(Writer out, Writer js) throws IOException {
		for (Iterator<Item> it = getItems().iterator(); it.hasNext();) {
			Item i = it.next();

			// A null gap left by ItemContainer.set or add stops flushing, so later items are not
			// written ahead of the position.
			if (i == null)
				return;
			i.flush(out, js);

			// An incomplete child stays in the list and blocks those behind it to keep the order.
			// Plain Items always report complete, so they are written once and then dropped.
			if (!i.isComplete())
				return;
			// Written children must leave the list so that the final generate does not write them
			// again.
			it.remove();
		}
	}

	public void generate(Writer out, Writer js) throws IOException {
		if (!flushCalled) {
			generateStart(out, js);
			flushCalled = true;
		}
		generateItems(out, js);
		generateEnd(out, js);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cy.com.methodosit.common.html.Item#isComplete()
	 */
	protected boolean isComplete() {
		return isComplete;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cy.com.methodosit.common.html.Item#setComplete(boolean)
	 */
	protected void setComplete(boolean complete) {
		isComplete = complete;
	}
}
