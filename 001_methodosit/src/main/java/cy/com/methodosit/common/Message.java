package cy.com.methodosit.common;

import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Application messages container
 */
public class Message {
    private static final Logger log = Logger.getLogger(Message.class);
    private static final Logger messagesLog = Logger.getLogger("ApplicationMessages");

    /**
     * Types of application messages
     */
    public enum Level {
        EXCEPTION, ERROR, WARNING, OK }

    /**
     * A level has an entry only once a message of that level has been added. hasMessages tests for
     * the entry, not its size, and delete removes the entry.
     */
    private Hashtable<Level, Vector<MessageItem>> messages = new Hashtable<>();
    private Dictionary dictionary = null;
    private MForm mform;

    /**
     * Constructor
     */
    public Message() {
    }

    public Message(MForm mform, Dictionary dictionary) {
        setMform(mform);
        setDictionary(dictionary);
    }

    /**
     * Call setMform first. The form's dictionary file is then added to the given Dictionary, which
     * is modified in place. dictionary must not be null when the form has a dictionary file.
     */
    public final void setDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
        if (mform != null && mform.getDictionaryFile() != null) {
            dictionary.addFormDictionary(mform.getDictionaryFile());
        }
    }

    /**
     * Does not add the form's dictionary file; that only happens in setDictionary.
     */
    public void setMform(MForm mform) {
        this.mform = mform;
    }

    /**
     * Returns the Dictionary
     * @return the Dictionary
     */
    public Dictionary getDictionary() {
        return dictionary;
    }
    
    /**
     * Copy messages from this Message Object
     * to the instance running this method
     * @param messageToCopyFrom the messages to copy from
     */
    public void copyMessages(Message messageToCopyFrom) {
        // Items are shared, not copied, and are logged again here. Their text is still translated
        // with the source Message's dictionary.
        for (Level l : Level.values()) {
            if (messageToCopyFrom.hasMessages(l)) {
                for (MessageItem i : messageToCopyFrom.getMessages(l)) {
                    addMessage(i, l);
                }
            }
        }
    }

    /**
     * Returns how many messages of type <code>type</code> are stored in the message container
     * @param type message type for which the number of messages is required
     * @return number of messages 
     */
    public int getCount(Level type) {
        Vector v = messages.get(type);
        if (v != null) {
            return v.size();
        }
        return 0;
    }

    /**
     * Returns how many messages are stored in the message container
     * @return number of messages 
     */
    public int getCount() {
        // Sums all four levels. A level without an entry counts as zero.
        int i = 0;
        Vector v = messages.get(Level.EXCEPTION);
        if (v != null) {
            i += v.size();
        }
        v = messages.get(Level.ERROR);
        if (v != null) {
            i += v.size();
        }
        v = messages.get(Level.WARNING);
        if (v != null) {
            i += v.size();
        }
        v = messages.get(Level.OK);
        if (v != null) {
            i += v.size();
        }
        return i;
    }

    /**
     * Reset the container.
     */
    public void reset() {
        // Vectors obtained earlier from getMessages keep their contents.
        messages = new Hashtable<>();
    }

    /**
     * Returns true if the message container has error or exception messages
     * @return true if the message container has error or exception messages
     */
    public boolean hasErrors() {
        return hasMessages(Level.ERROR) || hasMessages(Level.EXCEPTION);
    }

    /**
     * Returns true if the message container has warning messages
     * @return true if the message container has warning messages
     */
    public boolean hasWarnings() {
        return hasMessages(Level.WARNING);
    }

    /**
     * Returns true if the message container has exception messages
     * @return true if the message container has exception messages
     */
    public boolean hasExceptions() {
        return hasMessages(Level.EXCEPTION);
    }

    /**
     * Returns true if the message container has any messages
     * @return true if the message container has any messages
     */
    public boolean hasMessages() {
        for (Level l : Level.values()) {
            if (hasMessages(l)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the message container contains the specified type of messages
     * @param type Message type to check for existence
     * @return true if the message container contains the specified type of messages
     */
    public boolean hasMessages(Level type) {
        return messages.get(type) != null;
    }

    /**
     * Concatenates all the messages of the same type into a one piece of text. Each message is
     * separated with a separator
     * @param type The type of messages to concatenate
     * @param separator String to use as separator between messages
     * @return Concatenated messages
     */
    public String getMessagesText(Level type, String separator) {
        // The separator follows every message, including the last: two messages with ", " give "A,
        // B, ". With no messages the result is an empty string.
        StringBuilder m = new StringBuilder("");
        if (hasMessages(type)) {
            for (MessageItem i : getMessages(type)) {
                m.append(i.getText()).append(separator);
            }
        }
        return m.toString();
    }

    private void addMessage(MessageItem messageItem, Level type) {
        Vector<MessageItem> vector = messages.get(type);
        if (vector == null) {
            vector = new Vector<>();
            messages.put(type, vector);
        }
        vector.add(messageItem);
        logMessageItem(messageItem);
    }

    /**
     * Adds a message to message container
     * @param msg Key for message to be translated with dictionary (highly
     * recommended for supporting multilangual software)
     * @param type Type of message
     */
    public void addMessage(String msg, Level type) {
        
        Vector<MessageItem> vector = messages.get(type);
        if (vector == null) {
            vector = new Vector<>();
            messages.put(type, vector);
        }
        MessageItem messageItem = new MessageItem(msg, type);
        vector.add(messageItem);
        logMessageItem(messageItem);
    }

    /**
     * Adds a message to message container
     * @param msgCode Key for message to be translated with dictionary (highly
     * recommended for supporting multilangual software)
     * @param msgText The message text
     * @param type Type of message
     */
    public void addMessage(String msgCode, String msgText, Level type) {
        
        Vector<MessageItem> vector = messages.get(type);
        if (vector == null) {
            vector = new Vector<>();
            messages.put(type, vector);
        }
        MessageItem messageItem = new MessageItem(msgCode, msgText, type);
        vector.add(messageItem);
        logMessageItem(messageItem);
    }

    /**
     * Adds a message to message container
     * @param msg Key for message to be translated with dictionary (highly
     * recommended for supporting multilangual software)
     * @param tableName Name of table on which message is connected
     * @param controlName Name of control on which message is connected. If not specified
     * then control MUST BE <code>null</code>. Messages about table should have parameter <code>controlName</code>
     * @param row Row at which message is connected
     * @param type Type of message
     * @param args Strings for which the dictionary has been applied in a
     * previous step of message generation. They should be translated back to their
     * original state by dictionary.
     */
    public void addMessage(String msg, String tableName, String controlName, int row, Level type, String... args) {
        
        Vector<MessageItem> vector = messages.get(type);
        if (vector == null) {
            vector = new Vector<>();
            messages.put(type, vector);
        }
        // mform must be non-null when tableName is non-empty, because the item looks the table up
        // in it.
        MessageItem messageItem = new MessageItem(mform, msg, type, tableName, controlName, row, args);
        vector.add(messageItem);
        logMessageItem(messageItem);
    }

    /**
     * Adds a message of type Level.OK to the messages of the message container
     * @param msg Key for message to be translated with dictionary (highly
     * recommended for supporting multilangual software)
     */
    public void ok(String msg) {
        addMessage(msg, Level.OK);
    }

    /**
     * Adds a message of type Level.WARNING to the messages of the message container
     * @param msg Key for message to be translated with dictionary (highly
     * recommended for supporting multilangual software)
     */
    public void warning(String msg) {
        addMessage(msg, Level.WARNING);
    }

    /**
     * Adds a message of type Level.ERROR to the messages of the message container
     * @param msg Key for message to be translated with dictionary (highly
     * recommended for supporting multilangual software)
     */
    public void error(String msg) {
        addMessage(msg, Level.ERROR);
    }

    /**
     * Adds a message of type Level.EXCEPTION to the messages of the message container
     * @param msg Key for message to be translated with dictionary (highly
     * recommended for supporting multilangual software)
     */
    public void exception(String msg) {
        addMessage(msg, Level.EXCEPTION);
    }

    private void logMessageItem(MessageItem messageItem) {
        // Only ERROR and WARNING items are logged. Logging calls getText, so a dictionary must be
        // set before adding such an item without explicit text while this logger is enabled.
        if ((messageItem.messageType == Level.ERROR) 
                && messagesLog.isEnabledFor(org.apache.log4j.Level.ERROR)) {
            messagesLog.error(messageItem.getMsgCode() + " - "+messageItem.getText());
        } else if ((messageItem.messageType == Level.WARNING)&&messagesLog.isEnabledFor(org.apache.log4j.Level.WARN)) {
            messagesLog.warn(messageItem.getMsgCode() + " - "+messageItem.getText());
        }
    }
    
    /**
     * Returns message at position <code>i</code> of type <code>type</code>
     * @param type Type of message for retrieval
     * @param i The position of message
     * @return MessageItem object the message requested or <code>null</code> if the message is not found
     */
    public MessageItem getMessage(Level type, int i) {
        Vector<MessageItem> vector = messages.get(type);
        if (vector == null) {
            return null;
        }
        // i must be non-negative. An index past the end returns null.
        if (i < vector.size()) {
            return vector.get(i);
        } else {
            return null;
        }

    }

    /**
     * Returns a vector which contains all messages for message type <code>type</code>
     * @param type Message type for which messages are required
     * @return A vector which contains all messages for message type <code>type</code>. 
     * It returns <code>null</code> if no messages of type <code>type</code> are not found
     */
    public Vector<MessageItem> getMessages(Level type) {
        // Returns the live vector, so changes to it change this container. Returns null when the
        // level has no messages.
        return messages.get(type);
    }

    /**
     * Delete all messages of type <code>type</code> from message container
     * @param type Type of message to be deleted
     */
    public void delete(Level type) {
        messages.remove(type);
    }

    /**
     * Returns true if exists a link to table <code>tableName</code>
     * @param tableName Table for which confirmation is required
     * @return true if exists a link to table <code>tableName</code>
     */
    public boolean tableHasMessages(String tableName) {
        // tableName must not be null.
        for (Level l : Level.values()) {
            if (hasMessages(l)) {
                for ( MessageItem msg : getMessages(l)) {
                    if (tableName.equals(msg.getTableName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * MessageItem class - Represents a message item for messages container
     */
    public class MessageItem {
        private String msgCode;
        private String msgText = null;
        private String tableName = null;
        private String controlName = null;
        private MTable table = null;
        private MControl control = null;
        private Vector<String> additionalArgs = new Vector<>();
        private Level messageType;
        private int row = -1;

        /**
         * Constructor
         * @param msgCode Message
         * @param messageType Message type
         * @param tableName Table
         * @param controlName Column
         * @param row Row
         * @param args Additional arguments
         */
        public MessageItem(MForm mform,
                String msgCode,
                Level messageType,
                String tableName,
                String controlName,
                int row,
                String... args) {
            this.msgCode = msgCode;
            this.tableName = tableName;
            this.controlName = controlName;
            this.row = row;
            // The table is resolved only for a non-empty name. An unknown table is logged with a
            // stack trace and no table is kept, so getText adds no table suffix.
            if (tableName != null && ! "".equals(tableName)) {
                table = mform.getTableByName(tableName);
                if (table != null) {
                    control = table.getControl(controlName,0);
                } else {
                    log.error("MessageItem:"+"tableName:"+tableName+" does not exist");
                    Thread.dumpStack();
                }
            }
            this.messageType = messageType;
            additionalArgs.addAll(Arrays.asList(args));
        }

        /**
         * Constructor
         * @param msgCode Message
         * @param messageType Message type
         */
        public MessageItem(String msgCode, Level messageType) {
            // Items from the short constructors have no table and row -1, so isLink() and
            // hasControl() are false.
            this.msgCode = msgCode;
            this.messageType = messageType;
        }

        /**
         * Constructor
         * @param msgCode Message
         * @param messageType Message type
         */
        public MessageItem(String msgCode, String msgText, Level messageType) {
            this.msgCode = msgCode;
            this.msgText = msgText;
            this.messageType = messageType;
        }

        /**
         * The message of this MessageItem
         * @return The message
         */
        public String getMsgCode() {
            return msgCode;
        }

        /**
         * The arguments of the message
         * @return Vector of arguments
         */
        public Vector<String> getAdditionalArgs() {
            return additionalArgs;
        }

        /**
         * The text of message
         * @return String message text
         */
        public String getText() {
            // Explicit text is returned verbatim, with no translation, prefix, arguments or
            // suffix.
            if (msgText != null) {
                return msgText;
            }
            // Uses the enclosing Message's dictionary at call time, so that dictionary must be
            // set.
            String msgTxt = dictionary.getString(msgCode);
            // An untranslated code is returned bare, without prefix, arguments or suffix.
            if (msgCode.equals(msgTxt)) {
                return msgCode;
            }
            // check if additionalArgs appear in the message text
            if (msgTxt.indexOf("#") > -1) {
                StringBuilder newMsg = new StringBuilder(100);
                // split drops trailing empty strings, so a text ending in # still gets its last
                // argument appended after the last part.
                String[] msgParts = msgTxt.split("#");
                for (int cnt = 0; cnt < msgParts.length; cnt++) {
                    newMsg.append(msgParts[cnt]);
                    if (cnt < additionalArgs.size()) {
                        newMsg.append(dictionary.getString(additionalArgs.get(cnt)));
                    }
                }
                msgTxt = newMsg.toString();
            }
            StringBuilder extraTxt = new StringBuilder();
            // Suffix naming the table and control. For example, title Orders and label Amount give
            // " : (Orders,Amount ) ".
            if (table != null) {
                extraTxt.append(" :");
                String tableTitle = table.getTitle();
                String controlLabel = "";
                if (hasControl()) {
                    // Falls back to translating the control name when the table has no such
                    // control.
                    controlLabel = ((control != null)?control.getLabel():dictionary.getString(controlName));
                }
                extraTxt.append(" (");
                if (! "".equals(tableTitle)) {
                    extraTxt.append(tableTitle);
                }
                if ( ! "".equals(tableTitle) && ! "".equals(controlLabel)) {
                    extraTxt.append(",");
                }
                if ( ! "".equals(controlLabel)) {
                    extraTxt.append(controlLabel);
                }
                extraTxt.append(" ) ");
            }

            // add some text as needed
            String salut = "";
            // Only WARNING and ERROR get a translated prefix; EXCEPTION and OK do not.
            if (Level.WARNING == messageType) {
                salut = dictionary.getString("WARNING") + ": ";
            } else if (Level.ERROR == messageType) {
                salut = dictionary.getString("ERRORIN") + ": ";
            }

            // in debug mode also display the message code
            if (log.isDebugEnabled() && ! msgCode.equals(msgTxt)) {
                salut = salut+" ["+msgCode+"] ";
            }
            return salut + msgTxt + extraTxt.toString();
        }

        /**
         * The table name
         * @return Table name
         */
        public String getTableName() {
            return tableName;
        }

        /**
         * The Column(Control) name
         * @return The Column(Control) name
         */
        public String getControlName() {
            return controlName;
        }

        /**
         * Returns true if there is a connection with a row
         * @return True if there is a connection with a row
         */
        public boolean isLink() {
            // Only an empty table name or a negative row rules out a link.
            if ( ! "".equals(getTableName()) && getRow() >= 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns true if there is a connection with a column
         * @return True if there is a connection with a column
         */
        public boolean hasControl() {
            if (getControlName() != null && ! "".equals(getControlName())) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * The row that the message refers to
         * @return The row number the message refers to
         */
        public int getRow() {
            return row;
        }

        /**
         * The message text
         * @return The message text
         */
        @Override
        public String toString() {
            // Translates anew on every call, using the dictionary current at that time.
            return getText();
        }
    }
    
}
