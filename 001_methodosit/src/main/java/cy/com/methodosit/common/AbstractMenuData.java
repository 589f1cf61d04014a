package cy.com.methodosit.common;

import cy.com.methodosit.common.util.Util;

import org.apache.log4j.Logger;

/**
 * This Class implements reading menuBar and subMenues
 *
 * You must inherit and implement.
 *
 * @see MenuData
 */
public abstract class AbstractMenuData {

    /**
     * Logger shared by all subclasses; only getMenuData writes to it.
     */
    static final private Logger log = Logger.getLogger(AbstractMenuData.class);

    /**
     * Get the instance of the required MenuData
     *
     * @param context
     * @return
     */
    public static final AbstractMenuData getMenuData(MetaWareJContext context) {

        // The concrete class comes from the MenuDataClass global property. When the property is
        // absent, the MenuData class in this package is used.
        String menuDataClass = GlobalProperties.get("MenuDataClass");
        if (menuDataClass==null)
            menuDataClass = "cy.com.methodosit.common.MenuData";
        // This block only logs which of context, client data or session data is missing. It
        // changes no state and does not stop the initialisation below.
        if (log.isDebugEnabled()) {
            if (context==null)
                log.debug("Context is null");
            else
             if (context.getClientData()==null)
                 log.debug("getClientData is null");
            else
                if (context.getClientData().getSessionData()==null)
                    log.debug("getSessionData is null");
                else
                    log.debug("menuDataClass:"+menuDataClass+" level:"+context.getClientData().getSessionData().getUserLevel());
        }

        AbstractMenuData menuData = null;

        // The configured class must extend AbstractMenuData, or the cast fails with a
        // ClassCastException.
        menuData = (AbstractMenuData) Util.getInstance(menuDataClass);

        // A null instance skips initialisation and is returned as is, so callers must be ready for
        // null.
        if (menuData!=null) {
            // All fields are set before init(), so an overriding init() can already use the
            // context, dictionary, level and application code. The context, its client data and
            // its session data must be non-null here.
            menuData.setContext(context);
            menuData.setDictionary(context.getDictionary());
            menuData.setLevel(context.getClientData().getSessionData().getUserLevel());
            menuData.setApplicationCode(GlobalProperties.get("ApplicationCode"));
            menuData.init();
        }

        return menuData;

    }

    /**
     * User level
     */
    protected String level = "";

    /**
     * ApplicationCode
     */
    protected String applicationCode;
    /**
     * Context
     */
    protected MetaWareJContext context;
    /**
     * Dictionary
     */
    protected Dictionary dictionary;

    /**
     * Hook called once by getMenuData after every field is set. It is empty by default.
     */
    protected void init() {
    }

    /**
     * Set the context
     *
     * @param context
     */
    public void setContext(MetaWareJContext context) {
        this.context = context;
    }

    /**
     * Get the dictionary instance
     *
     * @return
     */
    public Dictionary getDictionary() {
        return dictionary;
    }

    /**
     * Set the dictionary
     *
     * @param dictionary
     */
    public void setDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    /**
     * Get the level
     *
     * @return
     */
    public String getLevel() {
        return level;
    }

    /**
     * Set the level
     * @param level
     */
    public void setLevel(String level) {
        this.level = level;
    }

    /**
     * Get application code
     *
     * @return
     */
    public String getApplicationCode() {
        return applicationCode;
    }

    /**
     * Set application code
     * @param applicationCode
     */
    public void setApplicationCode(String applicationCode) {
        this.applicationCode = applicationCode;
    }


    /**
     * Return the id of the menu item
     *
     * @return
     * @throws BackEndException
     */

    public abstract int getId() throws BackEndException;
    /**
     * Return the menu label to be displayed
     *
     * @return
     * @throws BackEndException
     */

    public abstract String getMenuLabel() throws BackEndException;
    /**
     * Get the menu name
     *
     * @return
     * @throws BackEndException
     */

    public abstract String getMenuName() throws BackEndException;
    /**
     * Get the menu type
     *
     * @return
     * @throws BackEndException
     */

    public abstract String getMenuType() throws BackEndException;

    /**
     * Get the parent for this menu item
     *
     * @return
     * @throws BackEndException
     */
    public abstract String getParentMenu() throws BackEndException;

    /**
     * Get the parent type for this menu item
     *
     * @return
     * @throws BackEndException
     */
    public abstract String getParentType() throws BackEndException;
    /**
     * Get the reference of the menu item
     *
     * @return
     * @throws BackEndException
     */
    public abstract String getReference() throws BackEndException;
    /**
     * Get URL to image to display as salient menu item
     *
     * @return
     * @throws BackEndException
     */

    public abstract String getURL() throws BackEndException;
    /**
     * Read the next menu item. Return false if no more rows.
     *
     * @return
     * @throws BackEndException
     */

    public abstract boolean next() throws BackEndException;
    /**
     * Open the menu bar.
     *
     * @throws BackEndException
     */

    public abstract void startMenuBar() throws BackEndException;

    /**
     * Open a submenu at a lower level.
     *
     * @throws BackEndException
     */
    public abstract void startSubMenu() throws BackEndException;


    /**
     * Get the current menu item
     *
     * @return Item
     * @throws BackEndException
     */
    public Item getMenuItem() throws BackEndException {

        // Arguments are evaluated left to right, so the abstract getters run in this order: id,
        // name, label, type, reference, parent type, parent menu. A BackEndException from any of
        // them means no Item is built. The values come from whatever item the subclass is
        // positioned on.
        return new Item(getId(), getMenuName(), getMenuLabel(), getMenuType(), getReference(), getParentType(), getParentMenu());

    }
        /**
         * This is an inner, non-static class, so every Item holds a reference to the
         * AbstractMenuData that created it. Outside an instance method it can only be built as
         * menuData.new Item(...). Once built it is a snapshot: later next() calls do not change
         * its fields.
         */
        public class Item {
        /**
         * Menu id
         */
        private int id;
        /**
         * This is the menu name to be used in passing parameters
         */
        private String menuName;
        /**
         * The menu label to be displayed
         */
        private String menuLabel;
        /**
         * The menu type
         */
        private String menuType;
        /**
         * The reference of the menu item
         */
        private String reference;
        /**
         * The parent type
         */
        private String parentType;
        /**
         * The parent menu
         */
        private String parentMenu;

        /**
         * Constructor
         *
         * @param id
         * @param menuName
         * @param menuLabel
         * @param menuType
         * @param reference
         * @param parentType
         * @param parentMenu
         */
        public Item(int id, String menuName, String menuLabel, String menuType, String reference, String parentType, String parentMenu) {
            // Every String field accepts null; values are stored as given, with no checks.
            this.id = id;
            this.menuName = menuName;
            this.menuLabel = menuLabel;
            this.menuType = menuType;
            this.reference = reference;
            this.parentType = parentType;
            this.parentMenu = parentMenu;
        }

        /**
         * @return the id
         */
        public int getId() {
            return id;
        }

        /**
         * @param id the id to set
         */
        public void setId(int id) {
            this.id = id;
        }

        /**
         * @return the menuLabel
         */
        public String getMenuLabel() {
            return menuLabel;
        }

        /**
         * @param menuLabel the menuLabel to set
         */
        public void setMenuLabel(String menuLabel) {
            this.menuLabel = menuLabel;
        }

        /**
         * @return the menuName
         */
        public String getMenuName() {
            return menuName;
        }

        /**
         * @param menuName the menuName to set
         */
        public void setMenuName(String menuName) {
            this.menuName = menuName;
        }

        /**
         * @return the menuType
         */
        public String getMenuType() {
            return menuType;
        }

        /**
         * @param menuType the menuType to set
         */
        public void setMenuType(String menuType) {
            this.menuType = menuType;
        }

        /**
         * @return the parentMenu
         */
        public String getParentMenu() {
            return parentMenu;
        }

        /**
         * @param parentMenu the parentMenu to set
         */
        public void setParentMenu(String parentMenu) {
            this.parentMenu = parentMenu;
        }

        /**
         * @return the parentType
         */
        public String getParentType() {
            return parentType;
        }

        /**
         * @param parentType the parentType to set
         */
        public void setParentType(String parentType) {
            this.parentType = parentType;
        }

        /**
         * @return the reference
         */
        public String getReference() {
            return reference;
        }

        /**
         * @param reference the reference to set
         */
        public void setReference(String reference) {
            this.reference = reference;
        }
    }
}
