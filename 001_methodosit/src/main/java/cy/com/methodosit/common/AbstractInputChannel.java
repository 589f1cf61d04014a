/*
 * Base for channels that hold a MetaWareJContext and write data to an OutputStream, leaving init,
 * write, the file name, finish and cancel to subclasses; the context is set only through
 * setContext.
 */
package cy.com.methodosit.common;

import java.io.OutputStream;

/** An object that reads user data in an InputStream mode.
 */
public abstract class AbstractInputChannel {

	protected MetaWareJContext context;
	public MetaWareJContext getContext() {
		return context;
	}

	public void setContext(MetaWareJContext context) {
		this.context = context;
	}

	abstract public void init() throws BackEndException;
	abstract public void write(OutputStream output) throws BackEndException;
	abstract public String getFilename();
	abstract public void finish() throws BackEndException;
	abstract public void cancel() throws BackEndException;
}
