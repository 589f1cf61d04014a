package cy.com.methodosit.common;

/**
 * Implements the writing data in the appropriate source, defined in MTable, for
 * MForm parts.
 *
 * The responsibility of this class is to save data on the proper data stores.
 * If this does not conforms to your needs, implement your own classes.
 *
 * @see ServerDataWriter
 *
 */
public abstract class AbstractServerDataWriter implements ServerDataWriter {

    /**
     * The context
     */
    protected MetaWareJContext context;

    /**
     * Get the Context
     *
     * @return
     */
    @Override
    public MetaWareJContext getContext() {
        // The context is only stored here; nothing in this class reads it. Subclasses reach the
        // client data through it.
        return context;
    }

    /**
     * Set the Context
     *
     * @param context
     */
    @Override
    public void setContext(MetaWareJContext context) {
        this.context = context;
    }

}
