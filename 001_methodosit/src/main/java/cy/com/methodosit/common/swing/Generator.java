/*
 * Builds a Swing desktop screen from MForm metadata, acting as the callback target that a form
 * walker drives. startForm prepares a single main window that is kept across calls; startTable
 * creates the Table that startRow, createItemFromElement, the group and trailer callbacks and
 * createButtons then fill, and endTable places it in the header, a tab or a stacked panel.
 * Finished tables are kept by name in displayedTables so that focus, messages, filtering and
 * re-rendering can find them later. Listeners on the widgets write edits straight into clientData
 * and set hasModifications. Buttons, links and menu items send clientData to Processor.doAction
 * and redraw the result by passing this generator to Processor.show.
 */
package cy.com.methodosit.common.swing;

import cy.com.methodosit.common.AbstractGenerator;
import cy.com.methodosit.common.AbstractMenuData;
import cy.com.methodosit.common.AccessException;
import cy.com.methodosit.common.BackEndException;
import cy.com.methodosit.common.ClientData;
import cy.com.methodosit.common.ClientDataImpl;
import cy.com.methodosit.common.ClientDataReader;
import cy.com.methodosit.common.Convert;
import cy.com.methodosit.common.DataReader;
import cy.com.methodosit.common.GlobalProperties;
import cy.com.methodosit.common.Images;
import cy.com.methodosit.common.Message;
import cy.com.methodosit.common.Meta.ButtonType;
import cy.com.methodosit.common.Meta.ControlType;
import cy.com.methodosit.common.Meta.DefaultDataReader;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.MFilter;
import cy.com.methodosit.common.Meta.MForm;
import cy.com.methodosit.common.Meta.MTable;
import cy.com.methodosit.common.Meta.TableFunction;
import cy.com.methodosit.common.Processor;
import cy.com.methodosit.common.RowStatus;
import cy.com.methodosit.common.action.ActionType;
import cy.com.methodosit.common.itext.Page;
import cy.com.methodosit.common.select.SelectModel;
import cy.com.methodosit.common.select.SelectModelFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * An {@link AbstractGenerator} implementation, based on Java Swing.
 *
 */
public class Generator extends AbstractGenerator implements ActionListener {
    /**
     * Shared logger; most debug strings are only built when isDebugEnabled() is true, so they cost
     * nothing in production.
     */
    private static final Logger log = Logger.getLogger(Generator.class);

    /**
     * Form being rendered, replaced on each startForm call and read by the listeners when they
     * need tab names or table metadata.
     */
    private MForm form;
    /**
     * Main window, created lazily on the first startForm and reused for every later form, so the
     * menu and toolbar are built only once.
     */
    private MainFrame topLevelFrame;
    /**
     * Vertical panel that holds the tables when the form does not use tabs; it is replaced only
     * when the file name changes.
     */
    private JPanel frame;
    /**
     * Tab container used instead of frame when form.getUseTab() is true; tables are added to it by
     * a "tab"-prefixed name.
     */
    private Tab tab;
    /**
     * Table currently being built between startTable and endTable; the row, field, trailer and
     * button callbacks all write into it, so they only work after startTable.
     */
    private Table table;
    /**
     * One FocusListener instance shared by every editable control; it refilters detail tables when
     * a master row gains focus.
     */
    private FilterListener filterListener = new FilterListener();
    /**
     * File of the last rendered form; a different file rebuilds the content area, while the same
     * file keeps it and lets tables be replaced one by one.
     */
    private String oldFileName = "";
    /**
     * Pixels per character used by adjustWidth; starts at 8 and is recomputed from the text field
     * font and screen resolution when the window is first created.
     */
    private int EM2PX = 8;
    /**
     * Tables now on screen, keyed by table name; endTable adds entries and removeTable drops them.
     */
    private HashMap<String,Table> displayedTables = new HashMap<String,Table>();
    /**
     * Focused row of each master table, keyed by table name; FilterListener fills it and
     * AddButtonActionListener uses it to link a new detail row to its master.
     */
    private HashMap<String,Integer> masterRows = new HashMap<String,Integer>(); // the master rows in focus
    /**
     * True once any widget edits clientData in this form; navigation buttons then ask before
     * discarding changes, and startForm clears it.
     */
    boolean hasModifications = false;

    /**
     * This Generator is stateful, since it keeps its frame and displayed
     * tables between calls.
     */
    @Override
    public boolean isStateful() {
        // True tells the caller that this instance must be reused, because it holds the window and
        // the displayed tables between calls.
        return true;
    }

    /**
     * Initialize generator.
     */
    @Override
    public void init() {
    }

    /**
     * Pass an output-stream to write to (not used in this implementation).
     * 
     * @param stream
     *            {@link OutputStream} to send output to.
     */
    @Override
    public void setOutputStream(OutputStream stream) {
    }

    /**
     * Start top-level form
     * 
     * @param form
     *            The {@link MForm} to be processed.
     */
    @Override
    public void startForm(MForm form) {
        // Stores the form, creates the window once, and rebuilds the content area only when the
        // underlying file changes.
        if (log.isDebugEnabled())
            log.debug("startForm:" + form.getTitle());
        this.form = form;
        // Each form starts without pending edits, so the confirm dialog in createButtons does not
        // come from a previous form.
        hasModifications = false;
        // The menu and toolbar are built only here, so both stay fixed for the life of the window.
        if (topLevelFrame == null) {
            topLevelFrame = new MainFrame();
            topLevelFrame.setJMenuBar(createMenu());
            createToolBar();
            // The pixel size of one character is the font size in points times the screen dots per
            // inch over 72; for example 12 pt at 96 dpi gives 12*96/72 = 16.
            Font font = UIManager.getDefaults().getFont("TextField.font");
            if (font != null)
                EM2PX = font.getSize() * Toolkit.getDefaultToolkit().getScreenResolution() / 72;
        }
        topLevelFrame.setTitle(form.getTitle());
        topLevelFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        String fileName = clientData.getFile();
        // Master row choices from an earlier form must not link new detail rows in this one.
        masterRows.clear();
        // Same file: the existing tab or panel stays, and each table is swapped in place by
        // endTable through removeTable.
        if (oldFileName == null || !oldFileName.equals(fileName)) {
            oldFileName = fileName;
            // A new map drops references to tables that belonged to the old content area.
            displayedTables = new HashMap<String,Table>();
            if (form.getUseTab()) {
                tab = new Tab();
                topLevelFrame.setContent(tab);
            } else {
                frame = new JPanel();
                frame.setLayout(new BoxLayout(frame, BoxLayout.PAGE_AXIS));
                // Wrapping the stacked panel in a scroll pane lets long forms scroll vertically.
                JScrollPane scrollPane = new JScrollPane(frame);
                topLevelFrame.setContent(scrollPane);
            }
        }
    }

    /**
     * Notifies {@link Generator} whether a {@link MTable} table is expanded.
     * 
     * @param tableName
     *            The name of the expanded {@link MTable}
     * @param expanded
     *            The expansion state to set the {@link MTable} to.
     */
    @Override
    public void setExpanded(String tableName, boolean expanded) {
        // Unknown or undisplayed table names are ignored.
        Table table = displayedTables.get(tableName);
        if (table != null)
            table.setExpanded(expanded);
    }

    /**
     * Set focus to the first visible control of the table
     * 
     * @param tableEl
     *            A {@link MTable} element, in which lies the control we want to
     *            focus on.
     */
    @Override
    public void setFocus(MTable tableEl) {
        // Moves keyboard focus to the first visible control in row 0 of a displayed table and, in
        // tab mode, first brings its tab to the front.
        String tableName = tableEl.getName();
        Table table = displayedTables.get(tableName);
        if (table != null) {
            if (form.getUseTab()) {
                // Tab keys are the MTable tab name with a "tab" prefix, the same key that endTable
                // uses to add the table and removeTable uses to drop it.
                String tabName = "tab" + tableEl.getTabName();
                tab.selectTabPage(tabName);
            }
            table.setFocus(tableEl.getNthVisible(0, 0).getName(), 0);
        }
    }

    /**
     * After all controls are added to the {@link MForm}, show the main frame.
     * 
     * @param form
     *            The {@link MForm} that has been processed.
     */
    @Override
    public void endForm(MForm form) {
        log.debug("endForm");
        // Lays out and shows the window, then clears the wait cursor that startForm set.
        topLevelFrame.done();
        topLevelFrame.invalidate();
        topLevelFrame.validate();
        topLevelFrame.setVisible(true);
        topLevelFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * May return true to filter out the supplied {@link MTable} from the process
     * 
     * @param tableEl
     *            The table to be acted upon.
     * @return true value if {@link MTable} object should not be processed.
     *             Otherwise, false
     */
    @Override
    public boolean skipTable(MTable tableEl) {
        // No table is filtered out here; every table is processed.
        return false;
    }

    /**
     * Start a {@link MTable} table.
     * 
     * @param tableEl
     *            The table to be acted upon.
     */
    @Override
    public void startTable(MTable tableEl) {
        // Creates a fresh Table that later callbacks fill until endTable attaches it to the
        // window.
        String tableName = tableEl.getName();
        if (log.isDebugEnabled())
            log.debug("[" + tableName + "] startTable: tableEl.getColumns()=" + tableEl.getColumns());
        table = new Table(tableName, tableEl.getFunction(), tableEl.getColumns());
        // Tables can only be collapsed when they are stacked; tabbed tables are never expandable,
        // whatever the metadata says.
        table.setExpandable(!form.getUseTab() && tableEl.getExpandable());
    }

    /**
     * End of table processing
     * 
     * @param tableEl
     *            The table to be acted upon.
     * @param rowNum
     *            The current row
     */
    @Override
    public void endTable(MTable tableEl, int rowNum) {
        // Replaces any earlier version of this table, builds its title, registers it, and places
        // it by function and layout mode.
        String tableName = tableEl.getName();
        if (log.isDebugEnabled())
            log.debug("[" + tableName + "] endTable");
        // Removing first means a table redrawn on the same screen replaces the old component
        // instead of appearing twice.
        removeTable(tableEl);
        String tableTitle = tableEl.getTitle();
        // Paged tables get the page number in the title; for example page 3 with a "pgno" text of
        // "Page" gives "Orders [Page 3]".
        if (tableEl.getRowsPerPage() > 0) {
            String pgNoStr = converter.toString(clientData.getPageNumber(tableName));
            tableTitle += " [" + dictionary.getString("pgno") + " " + pgNoStr + "]";
        }
        // With debug logging on, non-empty titles also show the internal table name to help locate
        // it in the metadata.
        if (!"".equals(tableTitle) && log.isDebugEnabled())
            tableTitle += " [[ " + tableName + "  ]]";
        table.setTitle(tableTitle);
        displayedTables.put(tableName, table);
        // A HEADER table goes into the window header, whatever the tab setting.
        if (TableFunction.HEADER == tableEl.getFunction()) {
            topLevelFrame.setHeader(table);
        } else if (form.getUseTab()) {
            String tabName = "tab" + tableEl.getTabName();
            String tabTitle = tableEl.getTabTitle();
            // An empty tab title falls back to the table title.
            if ("".equals(tabTitle)) {
                tabTitle = tableEl.getTitle();
            }
            tab.addTab(tabTitle, tabName, tableName, table);
        } else {
            frame.add(table);
        }
        // done() is called only after the table is in its container and registered.
        table.done();
    }

    /**
     * Remove from output, tables implicitly disabled.
     * 
     * @param tableEl
     *            The table element to remove
     */
    @Override
    public void removeTable(MTable tableEl) {
        // Detaches the displayed version of the table from whatever container holds it and forgets
        // it; nothing happens when it is not displayed.
        String tableName = tableEl.getName();
        if (log.isDebugEnabled())
            log.debug("[" + tableName + "] removeTable");
        Table oldTable = displayedTables.get(tableName);
        if (oldTable != null) {
            Container parent = oldTable.getParent();
            parent.remove(oldTable);
            // Validating the parent relays out the remaining components right away.
            parent.validate();
            if (form.getUseTab()) {
                String tabName = "tab" + tableEl.getTabName();
                // In tab mode a tab left with no tables is dropped.
                tab.removeTabIfEmpty(tabName);
            }
        }
        // The map entry is removed even when no component was found.
        displayedTables.remove(tableName);
    }

    /**
     * A new row has begun. Start a new record in the current table.
     * 
     * @param tableEl
     *            The table element to start
     * @param rowNum
     *            The row to start
     */
    @Override
    public void startRow(MTable tableEl, int rowNum) {
        // Each row starts a new record in the current Table, so the following fields go onto a new
        // line.
        String tableName = tableEl.getName();
        if (log.isDebugEnabled())
            log.debug("[" + tableName + "] startRow");
        table.startRecord();
    }

    /**
     * End of processing current row.
     * 
     * @param tableEl
     *            The table element to end
     * @param rowNum
     *            The row to end
     */
    @Override
    public void endRow(MTable tableEl, int rowNum) {
    }

    /**
     * Creates a {@link JComponent} for the element provided and adds it to the
     * current table.
     * 
     * @param controlEl
     *            The control we are processing.
     * @param tableEl
     *            The parent table of the control.
     * @param rowNum
     *            The row we are currently processing
     * @param value
     *            So far populated value.
     * @param band
     *            0 for detail, 1 for header, 2 for trailer
     */
    @Override
    public void createItemFromElement(MControl controlEl, MTable tableEl, int rowNum, String value, int band) {
        // Builds the widget, hooks up totals, then adds it to the group header or to the current
        // record with its layout cells.
        String tableName = tableEl.getName();
        if (log.isDebugEnabled())
            log.debug("[" + tableName + "] createItemFromElement " + controlEl.getName() + " type:"
                    + controlEl.getControlType() + " label:" + controlEl.getLabel() + " value=" + value);

        JComponent controlComponent = getItemFromElement(controlEl, tableEl, rowNum, value, band);
        // Hidden controls return null and take no cell.
        if (controlComponent == null)
            return;
        
        // A SUM column recalculates its total when the user leaves a cell, so the trailer follows
        // edits.
        if ("SUM".equals(controlEl.getTrailer())) {
            controlComponent.addFocusListener(new TrailerCalculator(table, controlEl));
        }
        
        // band 1 is the group header
        if (band == 1) {
            JLabel label = createLabel(controlEl);
            table.addGroupHeader(label);
            table.addGroupHeader(controlComponent);
        } else {
            // In grid tables labels come from the column header row, so each value takes one cell.
            if (tableEl.isGrid()) {
                table.addField(controlComponent, 1);
            } else {
                JLabel label = createLabel(controlEl);
                table.addField(label, 1);
                // Form layout: the label takes one cell and the value fills the rest of the span,
                // so a column span of 2 gives 1 + 3 = 4 cells, that is two cells per span.
                table.addField(controlComponent, controlEl.getColumnSpan() * 2 - 1);
            }
        }
    }

    /**
     * Creates a {@link JComponent} based on the element type.
     * 
     * @param controlEl
     *            The control we are processing.
     * @param tableEl
     *            The parent table of the control.
     * @param rowNum
     *            The row we are currently processing
     * @param value
     *            So far populated value.
     * @param band
     *            0 for detail, 1 for header, 2 for trailer
     * @return the {@link JComponent} created, or null for hidden controls.
     */
    private JComponent getItemFromElement(MControl controlEl, MTable tableEl, int rowNum, String value, int band) {
        // Creates the widget for one control, wires its listeners to write into clientData, and
        // names it table_control_row so focus and filter logic can find it again.
        String tableName = tableEl.getName();
        ControlType controlType = controlEl.getControlType();
        // Hidden controls get no widget, and callers skip null.
        if (ControlType.hidden == controlType)
            return null;

        // trailer band (2) is always read only
        boolean readOnly = (band == 2) || !tableEl.isControlEnabled(controlEl, rowNum);

        // A null value is treated as empty so every branch can read it safely.
        JComponent controlComponent = null;
        if (value == null)
            value = "";
        switch (controlType) {
        case input:
        case textarea:
        // Text-like controls: textarea uses cols and rows in a scroll pane; input and password use
        // a single-line field sized in characters.
        case password: {
            JTextComponent text;
            if (ControlType.textarea == controlType) {
                JTextArea textArea = new JTextArea();
                textArea.setColumns(controlEl.getCols());
                textArea.setRows(controlEl.getRows());
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                text = textArea;
                JScrollPane scrollPane = new JScrollPane(textArea);
                Dimension d = textArea.getPreferredSize();
                // Only the width is forced; the height stays as the text area's preferred height
                // for its row count.
                d.width = adjustWidth(controlEl.getCols());
                scrollPane.setPreferredSize(d);
                controlComponent = scrollPane;
            } else {
                String dataType = controlEl.getDataType();
                text = new JTextField();
                // Numeric data types are right-aligned.
                if ("DECIMAL".equals(dataType) || "INT".equals(dataType) || "CODEINT".equals(dataType)) {
                    ((JTextField) text).setHorizontalAlignment(SwingConstants.TRAILING);
                }
                int size = controlEl.getSize();
                // Date fields get a fixed width of 10 characters and date-time fields 16, ignoring
                // the metadata size.
                if ("DATE".equals(dataType)) {
                    size = 10;
                } else if ("DATETIME".equals(dataType)) {
                    size = 16;
                }
                Dimension d = text.getMinimumSize();
                d.width = adjustWidth(size);
                text.setPreferredSize(d);
                controlComponent = text;
            }
            // Only editable fields get a Verifier, so read-only values are never parsed or written
            // back.
            if (!readOnly) {
                text.setInputVerifier(new Verifier(tableName, controlEl, rowNum));
            }

            // A password field always starts empty and never shows the stored value.
            if (ControlType.password == controlType) {
                text.setText("");
            } else {
                text.setText(value);
            }
            text.setEditable(!readOnly);
            break;
        }
        case checkbox: {
            // Checkbox: the value is read as a boolean, and each toggle writes the new state back
            // as text and marks the row modified.
            JCheckBox checkBox = new JCheckBox();
            checkBox.setSelected(Convert.toBoolean(value));
            checkBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (log.isDebugEnabled())
                        log.debug("itemStateChanged on " + tableName + "_" + controlEl.getName() + "_" + rowNum + "=" + checkBox.isSelected());
                    hasModifications = true;
                    clientData.setParameter(tableName, controlEl.getName(), rowNum, Convert.toString(checkBox.isSelected()));
                    clientData.setRowModified(tableName, rowNum, true);
                }
            });
            checkBox.setEnabled(!readOnly);
            controlComponent = checkBox;
            break;
        }
        case select:
        case selectlist: {
            // Select and selectlist share a combo box backed by the control's SelectModel; the
            // model converts between stored codes and shown labels.
            final SelectModel model = SelectModelFactory.getInstance(tableEl, controlEl, rowNum, context);
            // Optional controls need a blank choice at the top; the hasCode check stops a cached
            // model from getting a second blank when it is drawn again.
            if (!controlEl.isMandatory() && !model.hasCode("")) { // a cached list has it from the last drawing
                model.insert("", "", 0);
            }
            final JComboBox comboBox = new JComboBox(new ComboBoxSelectModel(model));
            // The stored code is shown by selecting its label.
            comboBox.setSelectedItem(model.getLabelForCode(value));
            comboBox.setMaximumRowCount(10);
            // Each selection change stores the code behind the chosen label, not the label itself.
            comboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    hasModifications = true;
                    clientData.setParameter(tableName, controlEl.getName(), rowNum, model.getCodeForLabel((String) comboBox.getSelectedItem()));
                    clientData.setRowModified(tableName, rowNum, true);
                }
            });
            comboBox.setEnabled(!readOnly);
            controlComponent = comboBox;
            break;
        }
        case lookup: { // the typed text is searched as the field is left, and its first match taken
            // Lookup: a free-text field showing the label of the stored code.
            final SelectModel model = SelectModelFactory.getInstance(tableEl, controlEl, rowNum, context);
            final JTextField text = new JTextField(model.getLabelForCode(value));
            text.setPreferredSize(new Dimension(adjustWidth(controlEl.getSize()), text.getMinimumSize().height));
            text.setEditable(!readOnly);
            text.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent fe) {
                    // On leaving the field, the typed text is searched and the first
                    // <code>…</code> in the result becomes the value; for example a result holding
                    // <code>42</code> stores "42".
                    Matcher match = Pattern.compile("<code>([^<]+)</code>").matcher(model.search(text.getText()));
                    // Nothing is written when there is no match or the match equals the stored
                    // value, so only real changes mark the row modified.
                    if (match.find() && !match.group(1).equals(clientData.getParameter(tableName, controlEl.getName(), rowNum))) {
                        hasModifications = true;
                        clientData.setParameter(tableName, controlEl.getName(), rowNum, match.group(1));
                        clientData.setRowModified(tableName, rowNum, true);
                        // The field then shows the matched entry's label in place of the typed
                        // text.
                        text.setText(model.getLabelForCode(match.group(1)));
                    }
                }
            });
            controlComponent = text;
            break;
        }
        case text: {
            // Plain text control: shown as a read-only label.
            JLabel text = new JLabel();
            text.setText(value);
            controlComponent = text;
            break;
        }
        case space: {
            // Space control: a label holding a single blank, which only fills a cell.
            JLabel text = new JLabel(" ");
            controlComponent = text;
            break;
        }
        case delete: {
            // Delete control: a checkbox whose toggles flag the whole row as deleted or not, not a
            // column value.
            JCheckBox checkBox = new JCheckBox();
            checkBox.setSelected(Convert.toBoolean(value));
            checkBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (log.isDebugEnabled())
                        log.debug("itemStateChanged on " + tableName + "_" + controlEl.getName() + "_" + rowNum + "=" + checkBox.isSelected());
                    hasModifications = true;
                    clientData.setRowDeleted(tableName, rowNum, checkBox.isSelected());
                    clientData.setRowModified(tableName, rowNum, true);
                }
            });
            controlComponent = checkBox;
            break;
        }
        case link: {
            // Link values may be "target|label"; for example "?id=5|Details" shows "Details" and
            // uses "?id=5" with the base URL in front.
            String baseURL = controlEl.getBaseURL();
            if (baseURL == null)
                baseURL = "";
            String label = value;
            if (value != null) {
                int idx = value.indexOf("|");
                if (idx > -1) {
                    label = value.substring(idx + 1);
                    value = value.substring(0, idx);
                }
            } else {
                value = "";
            }
            String url = baseURL + value;
            // Only targets starting with "?" are followed in the application; they become buttons
            // that load a new screen.
            if (url.startsWith("?")) {
                JButton button = new JButton(label);
                button.setMargin(new Insets(0, 0, 0, 0));
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // A fresh ClientData keeps only the session data, so parameters of the
                        // current screen do not leak into the new request.
                        ClientData newClientData = new ClientDataImpl();
                        newClientData.setSessionData(clientData.getSessionData());
                        clientData = newClientData;
                        // The link's query string fills the new request, which Processor runs and
                        // which this generator then redraws.
                        clientData.addParametersFromURLString(url);
                        try {
                            context = Processor.doAction(clientData);
                            if (context != null)
                                Processor.show(context, Generator.this);
                        } catch (BackEndException e) {
                            // Back-end and access errors are only logged; the current screen stays
                            // as it is.
                            log.error(e.toString());
                        } catch (AccessException e) {
                            log.error(e.toString());
                        }
                    }
                });
                controlComponent = button;
                break;
            } else {
                // Other targets cannot be opened here and are shown as a plain label with the
                // control type and value.
                controlComponent = new JLabel(controlType + ":" + value);
                break;
            }
        }
        case image:
            // The value is passed directly to ImageIcon as the image location.
            controlComponent = new JLabel(new ImageIcon(value));
            break;
        default:
            // Unsupported types still take a cell, holding a label with the type and value.
            log.warn("No implemantation for control type " + controlType);
            controlComponent = new JLabel(controlType + ":" + value);
        }
        // Only editable widgets take part in master/detail filtering on focus.
        if (!readOnly) {
            controlComponent.addFocusListener(filterListener);
        }
        // The name encodes table, control and row; FilterListener and Table focus lookups depend
        // on this format.
        String name = getName(tableName, controlEl.getName(), rowNum);
        controlComponent.setName(name);
        return controlComponent;
    }

    /**
     * Create navigation buttons for the table
     * 
     * @param tableEl
     *            The table element whose buttons are created
     */
    @Override
    public void createButtons(MTable tableEl) {
        // Adds the table's buttons: navigation buttons get enabled states from paging data and
        // send actions through Processor, ADD rows are built locally, and non-button entries are
        // rendered as normal controls.
        final String tableName = tableEl.getName();
        int buttonsNum = tableEl.getButtonCount();
        if (log.isDebugEnabled())
            log.debug("[" + tableEl.getName() + "] createButtons: buttons:" + buttonsNum);
        for (int j = 0; j < buttonsNum; j++) {
            final MControl buttonEl = tableEl.getButton(j);
            if (ControlType.button == buttonEl.getControlType()) {
                JButton button = new JButton();
                final ButtonType buttonType = buttonEl.getButtonType();
                switch (buttonType) {
                case NEXT:
                    // NEXT is enabled only when the back end reports more data.
                    button.setEnabled(clientData.hasMoreData(tableName));
                    break;
                case PREVIOUS:
                    // PREVIOUS is disabled on the first page.
                    button.setEnabled(clientData.getPageNumber(tableName) != 1);
                    break;
                case GOTO:
                    // GOTO is enabled when there is more than one page, that is not on page 1 or
                    // more data exists.
                    button.setEnabled(clientData.getPageNumber(tableName) != 1 || clientData.hasMoreData(tableName));
                    break;
                case ADD:
                    // ADD builds its new row in place through AddButtonActionListener and gets no
                    // Processor round trip.
                    button.addActionListener(new AddButtonActionListener(tableEl, table));
                    // Add buttons add their row here, without going to the Processor
                    break;
                }
                // In icon style the enabled state is already set, so findIcon can pick the greyed
                // icon for disabled buttons; the label becomes the tooltip.
                if (MControl.ButtonStyle.ICON == MControl.defaultButtonStyle) {
                    button.setIcon(new ImageIcon(Images.findIcon(buttonType.name(), !button.isEnabled())));
                    button.setToolTipText(buttonEl.getLabel());
                } else {
                    button.setText(buttonEl.getLabel());
                }
                if (ButtonType.ADD != buttonType) button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        // Any button except UPDATE would discard pending edits, so the user must
                        // confirm with Yes first.
                        if (hasModifications && (ButtonType.UPDATE != buttonType)) {
                            int ans = JOptionPane.showConfirmDialog(topLevelFrame, dictionary.getString("E_CHANGESLOST"), "", JOptionPane.YES_NO_OPTION);
                            if (ans != JOptionPane.YES_OPTION)
                                return;
                        }
                        clientData.setAction(buttonEl.getButtonType().getAction());
                        // The pressed button is sent as table_token_0, for example "orders_"
                        // followed by the action token and "_0".
                        clientData.setParameter("do_button", tableName + "_" + buttonEl.getButtonType().getAction().getToken() + "_0");
                        try {
                            context = Processor.doAction(clientData);
                            if (context != null)
                                Processor.show(context, Generator.this);
                        } catch (BackEndException e) {
                            log.error(e.toString());
                        } catch (AccessException e) {
                            log.error(e.toString());
                        }
                    }
                });
                table.addButton(button);
            } else {
                // Non-button entries in the button list are drawn as detail controls for row 0,
                // using their default value.
                table.addButton(getItemFromElement(buttonEl, tableEl, 0, buttonEl.getDefaultValue(), 0));
            }
        }
    }

    /**
     * A new detail group has begun.
     * 
     * @param tableEl
     *            The table element to start
     */
    @Override
    public void startGroupDetail(MTable tableEl, int rowNum) {
        // Each detail group starts a new Table group; grid tables that want column headers get
        // their header row at its top.
        if (log.isDebugEnabled())
            log.debug("[" + tableEl.getName() + "] startGroupDetail");
        table.startGroup();
        if (tableEl.isGrid() && tableEl.getColumnHeaders())
            createHeader(tableEl);
    }

    /**
     * Builds one grid header cell per visible control, plus one for the delete column; hidden
     * controls get no label and take no column index.
     */
    private void createHeader(MTable tableEl) {
        String tableName = tableEl.getName();
        int controlCount = tableEl.getControlCount();
        int col = 0;
        for (int j = 0; j < controlCount; j++) {
            MControl controlEl = tableEl.getControl(j, 0);
            // Editable checkbox columns outside reports get a header checkbox that sets every
            // row's box through Table.checkAll.
            if ((TableFunction.REPORT != tableEl.getFunction()) && ControlType.checkbox == controlEl.getControlType() && !controlEl.getReadonly()) {
                JCheckBox checkBox = new JCheckBox(controlEl.getLabel());
                checkBox.addActionListener(new HeaderCheckBoxListener(table, tableName, controlEl.getName()));
                table.addHeader(checkBox, col++);
            } else {
                JLabel label = createLabel(controlEl);
                if (label != null) {
                    if (TableFunction.REPORT != tableEl.getFunction()) {
                    }
                    if (!"".equals(controlEl.getLabelStyle())) {
                    }
                    table.addHeader(label, col++);
                }
            }
        }
        MControl delete = tableEl.getDeleteControl();
        if ((delete != null) && (TableFunction.REPORT != tableEl.getFunction())) {
            // The delete column header is placed after the last visible column, and its label is
            // looked up in the dictionary.
            JCheckBox checkBox = new JCheckBox(dictionary.getString(delete.getLabel()));
            checkBox.addActionListener(new HeaderCheckBoxListener(table, tableName, delete.getName()));
            table.addHeader(checkBox, col);
        }
    }

    /**
     * A new header group has begun.
     * 
     * @param tableEl
     *            The table element to start
     */
    @Override
    public void startGroupHeader(MTable tableEl) {
        // A header group also opens a new Table group, into which createItemFromElement with band
        // 1 puts label and value pairs.
        log.debug("startGroupHeader");
        table.startGroup();
    }

    /**
     * Ends the processed detail group.
     * 
     * @param tableEl
     *            The table element to end
     * @param rowNum
     *            The row to end
     */
    @Override
    public void endGroupDetail(MTable tableEl, int rowNum) {
    }

    /**
     * Ends the processed header group.
     * 
     * @param table
     *            The table element to end
     */
    @Override
    public void endGroupHeader(MTable table) {
    }

    /**
     * Upon table group trailer creation.
     * 
     * @param tableEl
     *            The table element
     * @param totals
     *            The totals
     */
    @Override
    public void createGroupTrailer(MTable tableEl, double[] totals) {
        // Adds one trailer cell per visible control: a read-only total for SUM columns and a blank
        // label for others, so totals stay under their columns.
        if (log.isDebugEnabled())
            log.debug("[" + tableEl.getName() + "] createGroupTrailer");
        int size = tableEl.getControlCount();
        for (int j = 0; j < size; j++) {
            MControl controlEl = tableEl.getControl(j, 0);
            if (ControlType.hidden != controlEl.getControlType()) {
                String trailer = controlEl.getTrailer();
                if ("SUM".equals(trailer)) {
                    // totals is indexed by control position; row -3 gives the widget a name ending
                    // in "_t", and band 2 makes it read-only.
                    Component component = getItemFromElement(controlEl, tableEl, -3, converter.toString(totals[j]), 2);
                    table.addGroupTrailer(component);
                } else {
                    table.addGroupTrailer(new JLabel(" "));
                }
            }
        }
    }

    /**
     * Create table trailer, based on calculated totals
     * 
     * @param tableEl
     *            The table element
     * @param totals
     *            The totals
     */
    @Override
    public void createTrailer(MTable tableEl, double[] totals) {
        // Same cell layout as createGroupTrailer, but for the table's final totals row.
        if (log.isDebugEnabled())
            log.debug("[" + tableEl.getName() + "] createTrailer");
        int size = tableEl.getControlCount();
        for (int j = 0; j < size; j++) {
            MControl controlEl = tableEl.getControl(j, 0);
            if (ControlType.hidden != controlEl.getControlType()) {
                String trailer = controlEl.getTrailer();
                if ("SUM".equals(trailer)) {
                    // Row -3 names the cell table_control_t, and band 2 keeps it read-only and out
                    // of filtering.
                    Component component = getItemFromElement(controlEl, tableEl, -3, converter.toString(totals[j]), 2);
                    table.addTrailer(component);
                } else {
                    table.addTrailer(new JLabel(" "));
                }
            }
        }
    }
    
    /**
     * Status icons for message rows, loaded once per generator instance.
     */
    private final Icon ERROR_ICON = new ImageIcon(Images.ERROR);
    private final Icon WARN_ICON = new ImageIcon(Images.WARN);
    private final Icon OK_ICON = new ImageIcon(Images.OK);
    
    @Override
    public void createMessages(final Message messages) {
        log.debug("createMessages");
        if (!messages.hasMessages()) {
            topLevelFrame.setMessages(null);
            return;
        }
        Table msgTable = new Table("m", TableFunction.MESSAGES, 2);
        msgTable.setName("messages");
        msgTable.setExpandable(true);
        msgTable.setTitle(dictionary.getString("MESSAGES"));
        msgTable.startGroup();

        int i = 0;
        // Levels come in enum order, so messages are grouped by level and keep their order within
        // each level.
        for (Message.Level l: Message.Level.values()) {
            if (messages.hasMessages(l)) {
                for (final Message.MessageItem msg: messages.getMessages(l)) {
                    msgTable.startRecord();
                    // WARNING and OK get their own icons; every other level shows the error icon.
                    msgTable.addField(new JLabel(l == Message.Level.WARNING ? WARN_ICON : l == Message.Level.OK ? OK_ICON : ERROR_ICON), 1);
                    // Link messages become underlined buttons that jump to the named table, row
                    // and control.
                    if (msg.isLink()) {
                        JButton linkButton = new JButton();
                        linkButton.setBorderPainted(false);
                        linkButton.setContentAreaFilled(false);
                        linkButton.setForeground(Color.BLUE);
                        linkButton.setText("<html><u>" + msg.getText() + "</u></html>");
                        msgTable.addField(linkButton, 1);
                        linkButton.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                // The target is looked up at click time, so a table removed since
                                // then only logs a warning.
                                Table table = displayedTables.get(msg.getTableName());
                                if (table == null) {
                                    log.warn("Could not find table " + msg.getTableName() + " for message");
                                    return;
                                }
                                if (form.getUseTab()) {
                                    MTable tableEl = form.getTableByName(msg.getTableName());
                                    String tabName = "tab" + tableEl.getTabName();
                                    tab.selectTabPage(tabName);
                                }
                                table.setFocus(msg.getControlName(), msg.getRow());
                            }
                        });
                    } else {
                        JLabel label = new JLabel();
                        label.setForeground(Color.BLUE);
                        label.setText(msg.getText());
                        msgTable.addField(label, 1);
                    }
                    i++;
                }
            }
        }
        msgTable.done();
        topLevelFrame.setMessages(msgTable);
    }

    /**
     * Status fields are not shown in this implementation.
     * 
     * @param tableName
     *            The name of the table
     * @param rowNum
     *            The row of the status
     * @param status
     *            The row status
     */
    @Override
    public void createStatusField(String tableName, int rowNum, RowStatus status) {
    }

    /**
     * Action listener.
     * 
     * @param ae
     *            Action event (command triggered)
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // The generator listens to every menu item; an item whose action command is "Exit" (by
        // default its text) ends the JVM.
        String actionCommand = ae.getActionCommand();
        if (actionCommand.equals("Exit"))
            System.exit(0);
    }

    /**
     * Handles an ADD button: puts a new row with defaults into clientData, links it to the focused
     * master row, and draws it at the end of the table without calling Processor.
     */
    private class AddButtonActionListener implements ActionListener {
        private MTable tableEl;
        private Table table = null;

        public AddButtonActionListener(MTable tableEl, Table table) {
            this.tableEl = tableEl;
            this.table = table;
        }

        public void actionPerformed(ActionEvent event) {
            String tableName = tableEl.getName();
            // The current row count is the index of the new row, for example 3 existing rows give
            // row 3.
            int row = clientData.getRowCount(tableName);
            try {
                DefaultDataReader reader = new DefaultDataReader(clientData.getContext(), tableEl);
                while (reader.getRow() < row) reader.next(); // the defaults (_AUTO) of the new row
                clientData.bufferRowFromDataReader(tableEl, reader, row);
                MFilter filter = tableEl.getFilter(); // the new detail row belongs to the master row in focus
                // With no filter, or no master row focused yet, the new row keeps only its
                // defaults.
                Integer masterRow = filter == null ? null : masterRows.get(filter.getMaster());
                for (int j = 0; masterRow != null && j < filter.getMatchCount(); j++) {
                    // Each match copies the master's column into the detail's column, for example
                    // order id "17" of the focused order into the new line's order id.
                    clientData.setParameter(tableName, filter.getMatch(j).getDetail(), row,
                            clientData.getParameter(filter.getMaster(), filter.getMatch(j).getMaster(), masterRow));
                }
            } catch (BackEndException e) {
                log.error(e.toString());
                return;
            }
            // The new record is drawn like createItemFromElement would draw it, then followed by
            // the delete control, which createItemFromElement does not add.
            table.startRecord();
            int controlCount = tableEl.getControlCount();
            JComponent firstControl = null;
            for (int j = 0; j < controlCount; j++) {
                MControl controlEl = tableEl.getControl(j, row);
                String value = null;
                value = clientData.getParameter(tableName, controlEl.getName(), row);
                if (value == null)
                    value = "";
                JComponent controlComponent = getItemFromElement(controlEl, tableEl, row, value, 0);
                if (controlComponent != null) {
                    if ("SUM".equals(controlEl.getTrailer())) {
                        controlComponent.addFocusListener(new TrailerCalculator(table, controlEl));
                    }
                    // The first drawn control gets focus so the user can type into the new row at
                    // once.
                    if (firstControl == null)
                        firstControl = controlComponent;
                    if (tableEl.isGrid()) {
                        table.addField(controlComponent, 1);
                    } else {
                        JLabel label = createLabel(controlEl);
                        table.addField(label, 1);
                        table.addField(controlComponent, controlEl.getColumnSpan() * 2 - 1);
                    }
                }
            }
            MControl delete = tableEl.getDeleteControl();
            if (delete != null) {
                String value = clientData.getParameter(tableName, delete.getName(), row);
                JComponent controlComponent = getItemFromElement(delete, tableEl, row, value, 0);
                if (controlComponent != null) {
                    if (tableEl.isGrid()) {
                        table.addField(controlComponent, 1);
                    } else {
                        JLabel label = createLabel(delete);
                        table.addField(label, 1);
                        table.addField(controlComponent, delete.getColumnSpan() * 2 - 1);
                    }
                }
            }
            if (firstControl != null) firstControl.requestFocus();
            // done() and the frame revalidation make the added row show without a full redraw.
            table.done();
            topLevelFrame.invalidate();
            topLevelFrame.validate();
        }
    }
    
    /**
     * On focus in an editable control, records that row as the focused master row and hides the
     * detail rows of each filter child that do not match it.
     */
    private class FilterListener implements FocusListener {
        public void focusGained(FocusEvent fe) {
            log.debug("FilterListener.focusGained");
            
            Component c = fe.getComponent();
            // Names look like table_control_row; the first part is the table and the last the row,
            // so "orders_qty_3" gives table "orders" and row 3.
            String[] parts = c.getName().split("_");
            // Names with fewer than three parts carry no row and are ignored.
            if (parts.length < 3) return;
            String parentName = parts[0];
            int parentRow = Convert.toCodeInt(parts[parts.length - 1], -1);
            if (parentRow == -1) {
                log.warn("Wrong row found in name " + c.getName());
                return;
            }

            MTable mtable = form.getTableByName(parentName);
            if (mtable == null) {
                log.warn("Could not find MTable " + parentName);
                return;
            }
            // Tables without filter children are not recorded and nothing else happens.
            if (mtable.getFilterChildCount() == 0)
                return;
            masterRows.put(parentName, parentRow);

            for (int i = 0; i < mtable.getFilterChildCount(); i++) {
                MTable childMTable = mtable.getFilterChild(i);
                MFilter filter = childMTable.getFilter();
                try {
                    Table childTable = displayedTables.get(childMTable.getName());
                    if (childTable == null) {
                        log.warn("Table " + childMTable.getName() + " is not displayed");
                        continue;
                    }
                    // Child rows are read from clientData in order, so childRow lines up with the
                    // Table record index.
                    DataReader reader = new ClientDataReader(clientData.getContext(), childMTable);
                    int childRow = 0;
                    while (reader.next()) {
                        boolean doFilter = false;
                        // A row stays shown only if every match field equals the master's value,
                        // with null read as empty; one difference hides it.
                        for (int j = 0; j < filter.getMatchCount(); j++) {
                            String childValue = reader.getString(filter.getMatch(j).getDetail());
                            if (childValue == null)
                                childValue = "";
                            String parentValue = clientData.getParameter(parentName, filter.getMatch(j).getMaster(), parentRow);
                            if (parentValue == null)
                                parentValue = "";
                            if (!childValue.equals(parentValue)) {
                                doFilter = true;
                                break;
                            }
                        }
                        // For example master id "17": a child with order id "17" stays shown and
                        // one with "18" is hidden.
                        childTable.filterRecord(childRow, doFilter);
                        childRow++;
                    }
                    childTable.done();
                    childTable.invalidate();
                    childTable.repaint();
                } catch (BackEndException e) {
                    // A read error stops all further refiltering for this focus event.
                    log.error(e.toString());
                    return;
                }
            }
            topLevelFrame.invalidate();
            topLevelFrame.validate();
        }

        public void focusLost(FocusEvent fe) {
        }
    }
    
    /**
     * Checks a text field when it loses focus, writes valid changes to clientData, and shows the
     * first error in the status bar.
     */
    private class Verifier extends InputVerifier {
        private MControl controlEl;
        String newValue;
        Message localMessages;
        String tableName;
        int rowNum;

        public Verifier(String tableName, MControl controlEl, int rowNum) {
            this.controlEl = controlEl;
            // Messages are collected in a private Message object, so verification errors never mix
            // with the form's own messages.
            this.localMessages = new Message(form, dictionary);
            this.tableName = tableName;
            this.rowNum = rowNum;
        }

        /**
         * Always returns true, so focus always moves on; invalid input is only marked red with its
         * first error shown.
         */
        public boolean shouldYieldFocus(JComponent input) {
            log.debug("shouldYieldFocus");
            if (!verify(input)) {
                input.setBackground(Color.red);
                topLevelFrame.setStatusMessage(localMessages.getMessage(Message.Level.ERROR, 0).getText());
                // Messages are cleared after display, so the next check reports only its own
                // error.
                localMessages.reset();
            } else {
                input.setBackground(Color.white);
                ((JTextComponent) input).setText(newValue);
                topLevelFrame.setStatusMessage("");
            }
            return true;
        }

        /**
         * Applies the mask, checks the mandatory rule, then checks the value; a change is stored
         * only when all pass.
         */
        public boolean verify(JComponent input) {
            log.debug("verify");
            JTextComponent field = (JTextComponent) input;
            String value = field.getText();
            Convert converter = clientData.getContext().getConverter();
            newValue = controlEl.applyMask(value, converter);
            // A null from applyMask means the text cannot be read in the control's format.
            if (newValue == null) {
                localMessages.addMessage("INVALIDFORMAT", tableName, controlEl.getName(), 0, Message.Level.ERROR);
                return false;
            }
            // The mandatory check uses the raw text, before masking.
            if (!controlEl.verifyMandatory(value)) {
                localMessages.addMessage("MISSING", tableName, controlEl.getName(), 0, Message.Level.ERROR);
                return false;
            }
            if (controlEl.verifyValue(newValue, tableName, 0, converter, localMessages)) {
                String oldValue = clientData.getParameter(tableName, controlEl.getName(), rowNum);
                // Equal values leave the row untouched, so tabbing through a field does not mark
                // it modified.
                if (!newValue.equals(oldValue)) {
                    clientData.setParameter(tableName, controlEl.getName(), rowNum, newValue);
                    clientData.setRowModified(tableName, rowNum, true);
                    hasModifications = true;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Focus listener on SUM cells that asks the Table to recompute that column's totals when a
     * cell is left.
     */
    public class TrailerCalculator implements FocusListener {
        private Table table;
        private MControl controlEl;

        public TrailerCalculator(Table table, MControl controlEl) {
            this.table = table;
            this.controlEl = controlEl;
        }

        public void focusGained(FocusEvent fe) {
        }

        public void focusLost(FocusEvent fe) {
            if (log.isDebugEnabled())
                log.debug("TrailerCalculator.focusLost on " + controlEl.getName());
            table.recalcTotals(controlEl.getName());
            log.debug("TrailerCalculator.focusLost end");
        }

    }
    
    /**
     * Handles a grid header checkbox by setting the named checkbox column on every row of the
     * Table.
     */
    public class HeaderCheckBoxListener implements ActionListener {
        private Table table;
        private String tableName;
        private String controlName;

        public HeaderCheckBoxListener(Table table, String tableName, String controlName) {
            this.table = table;
            this.tableName = tableName;
            this.controlName = controlName;
        }

        public void actionPerformed(ActionEvent ae) {
            if (log.isDebugEnabled())
                log.debug("actionPerformed on " + tableName + "_" + controlName + "_header");
            table.checkAll(controlName);
        }
    }
    
    /**
     * Adjust column width.
     * 
     * @param cols
     *            size of column in chars.
     * @return Width in pixels.
     */
    private int adjustWidth(int cols) {
        // Converts characters to pixels, taking one more char width off for each 5, two for each
        // 10 and five for each 20; with EM2PX 8, 20 chars gives 160-32-32-40 = 56 pixels and 10
        // chars gives 80-16-16 = 48.
        return cols * EM2PX - (cols / 5) * EM2PX - (cols / 10) * EM2PX * 2 - (cols / 20) * EM2PX * 5;
    }

    private String getName(String tableName, String name, int index) {
        // -1 gives the bare control name, -2 a "_X" suffix, -3 the trailer "_t" suffix, and any
        // other row its number, for example "orders_qty_3".
        return index == -1 ? name : index == -2 ? tableName + "_" + name + "_X" : index == -3 ? tableName + "_" + name + "_t" : tableName + "_" + name + "_" + index;
    }
    
    private JLabel createLabel(MControl controlEl) {
        // Hidden controls get no label, which callers use to skip them.
        if (ControlType.hidden == controlEl.getControlType())
            return null;

        String labelStr = controlEl.getLabel();
        if ((labelStr == null) || ("".equals(labelStr))) {
            // A blank label keeps the cell so the columns stay aligned.
            return new JLabel(" ");
        }
        String lText = labelStr;
        // Mandatory fields are marked with a trailing " *".
        if (controlEl.getMandatory()) {
            lText += " *";
        }
        JLabel label = new JLabel(lText);
        label.setForeground(Color.BLUE);
        if (!"".equals(controlEl.getHelp())) {
        }
        if (ControlType.delete == controlEl.getControlType()) {
        }
        if (!"".equals(controlEl.getLabelStyle())) {
        }
        return label;
    }
    
    /**
     * Builds the menu bar in three passes over the menu data: top menus, then submenu name
     * mapping, then items; an error in any pass returns what was built so far.
     */
    private JMenuBar createMenu() {
        JMenuBar menuBar = new JMenuBar();
        HashMap<String, JMenu> hashMap = new HashMap<String, JMenu>();
        AbstractMenuData menuData = AbstractMenuData.getMenuData(context);
        try {
            menuData.startMenuBar();
            while (menuData.next()) {
                String label = menuData.getMenuLabel();
                JMenu jMenu = new JMenu(label);
                menuBar.add(jMenu);
                // The first letter of each top menu label becomes its mnemonic.
                jMenu.setMnemonic(label.charAt(0));
                hashMap.put(menuData.getMenuName(), jMenu);
            }
        } catch (BackEndException e) {
            log.error(e.toString());
            return menuBar;
        }

        // Map submenus to the menu of their parent
        try {
            int i = 0;
            // Submenus get no JMenu of their own; their name maps to the parent's JMenu, so their
            // items are listed there, and a parent must be mapped before its children.
            menuData.startSubMenu();
            while (menuData.next()) {
                AbstractMenuData.Item item = menuData.getMenuItem();
                if ("ITEM".equals(item.getMenuType()))
                    continue;
                JMenu jMenu = hashMap.get(item.getParentMenu());
                if (jMenu != null) {
                    hashMap.put(menuData.getMenuName(), jMenu);
                } else {
                    log.warn(item.getParentMenu() + " does not exist for menu item " + item.getMenuLabel());
                }
            }
        } catch (BackEndException e) {
            log.error(e.toString());
            return menuBar;
        }

        // Create menu items
        try {
            int i = 0;
            // The second startSubMenu call goes through the same entries again, now only for ITEM
            // rows.
            menuData.startSubMenu();
            while (menuData.next()) {
                final AbstractMenuData.Item item = menuData.getMenuItem();
                if ("ITEM".equals(item.getMenuType())) {
                    JMenu jMenu = hashMap.get(item.getParentMenu());
                    if (jMenu != null) {
                        JMenuItem jMenuItem = new JMenuItem(item.getMenuLabel());
                        jMenuItem.addActionListener(this);
                        jMenuItem.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent ae) {
                                // Like links, each item starts a new ClientData that keeps only
                                // the session and parses the item's reference.
                                ClientData newClientData = new ClientDataImpl();
                                newClientData.setSessionData(clientData.getSessionData());
                                clientData = newClientData;
                                clientData.addParametersFromURLString(item.getReference());
                                // A reference whose action is LOGOUT ends the program.
                                if (ActionType.LOGOUT == clientData.getAction())
                                    System.exit(0);
                                // Any other action is replaced by DEFAULT with an empty do_button,
                                // so the item opens its screen fresh.
                                clientData.setAction(ActionType.DEFAULT);
                                clientData.setParameter("do_button", "");
                                try {
                                    context = Processor.doAction(clientData);
                                    if (context != null)
                                        Processor.show(context, Generator.this);
                                } catch (BackEndException e) {
                                    log.error(e.toString());
                                } catch (AccessException e) {
                                    log.error(e.toString());
                                }
                            }
                        });
                        jMenu.add(jMenuItem);
                    } else {
                        log.warn(item.getParentMenu() + " does not exist for menu item " + item.getMenuLabel());
                    }
                }
            }
        } catch (BackEndException e) {
            log.error(e.toString());
        }
        return menuBar;
    }
    
    private void createToolBar() {
        // Adds export buttons from global properties; CSV and XML are off by default and PDF is
        // on.
        if (Convert.toBoolean(GlobalProperties.get("ShowExportCSV"), false) ||
            Convert.toBoolean(GlobalProperties.get("ShowExportXML"), false) ||
            Convert.toBoolean(GlobalProperties.get("ShowExportPDF"), true)) {
            if (Convert.toBoolean(GlobalProperties.get("ShowExportCSV"), false)) {
                JButton button = new JButton(new ImageIcon(Images.SPREADSHEET));
                button.setMargin(new Insets(2, 2, 2, 2));
                topLevelFrame.addToolBarComponent(button);
            }
            if (Convert.toBoolean(GlobalProperties.get("ShowExportXML"), false)) {
                JButton button = new JButton(new ImageIcon(Images.XML));
                button.setMargin(new Insets(2, 2, 2, 2));
                topLevelFrame.addToolBarComponent(button);
            }
            if (Convert.toBoolean(GlobalProperties.get("ShowExportPDF"), true)) {
                JButton button = new JButton(new ImageIcon(Images.PDF));
                button.setMargin(new Insets(2, 2, 2, 2));
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The PDF button hands the current clientData to Page.display.
                        Page.display(clientData);
                    }
                });
                topLevelFrame.addToolBarComponent(button);
            }
        }
    }
}
