package cy.com.methodosit.common;

/**
 * Validator is a class used to validate the content of fields.
 * <p>
 * A validator has access to the context, and through it to the ClientData as
 * well as the SessionData.
 */
public abstract class AbstractValidator {

    /**
     * The context
     */
    protected MetaWareJContext context;

    /**
     * Performs the validation
     */
    public abstract void validate();

    /**
     * Set the Context
     *
     * @param context
     */
    public void setContext(MetaWareJContext context) {
        // Set this before validate() is called. validate() takes no arguments and returns nothing,
        // so the context is its only input and output.
        this.context = context;
    }

    /**
     * Get the Context
     *
     * @return
     */
    public MetaWareJContext getContext() {
        return context;
    }
}
