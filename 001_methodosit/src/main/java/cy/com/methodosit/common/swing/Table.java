/*
 * Builds a Swing panel that lays out form controls as a grid of records, split into groups that
 * each carry optional headers and trailers, and places every control at a fixed pixel position.
 * Callers first run startGroup, then startRecord and addField for each record, adding headers,
 * trailers and buttons along the way. Each addField widens the shared per-column widths and raises
 * the per-row heights. done then rebuilds the panel: arrangeControls places each group's controls
 * from those sizes, skipping records flagged by filterRecord, and adds an optional title bar with
 * a fold button and a button strip around it.
 */
package cy.com.methodosit.common.swing;

import cy.com.methodosit.common.Images;
import cy.com.methodosit.common.Meta.MControl;
import cy.com.methodosit.common.Meta.TableFunction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import org.apache.log4j.Logger;

public class Table extends JPanel {
	private static final Logger log = Logger.getLogger(Table.class);
	/**
	 * Header and trailer controls take the look-and-feel's default label font, read once when the
	 * class loads.
	 */
	private static final Font headerTrailerFont = UIManager.getDefaults().getFont("Label.font");
	private static final Color headerColor = Color.blue;
	private static final Color groupHeaderColor = new Color(220, 220, 220);
	private static final Color titleColor = new Color(0x2E4F97);

	/**
	 * Created by the first addButton and left null if no button is added, which done and
	 * setExpanded both check.
	 */
	private JPanel buttons = null;
	/**
	 * Rebuilt by each call to done; it holds the group panels and is what folding hides.
	 */
	private JPanel details;
	private boolean expandable = true;
	private String title = null;
	/**
	 * Read only in done, where a SEARCH table starts with the expand icon and any other with the
	 * fold icon.
	 */
	private TableFunction tableFunction;
	private String tableName;

	/**
	 * A columns value of 0 leaves the count open: addField then never wraps rows, and
	 * arrangeControls takes the count from the field count of the first record.
	 */
	public Table(String tableName, TableFunction tableFunction, int columns) {
		maxColumn = columns;
		this.tableFunction = tableFunction;
		this.tableName = tableName;
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	}

	/**
	 * An empty string keeps the previous title; null is stored as given.
	 */
	public void setTitle(String tableTitle) {
		if (!"".equals(tableTitle))
			title = tableTitle;
	}

	private int maxColumn = 0;
	/**
	 * column and row form the grid cursor; both start at -1 so the first startRecord moves it to
	 * row 0, column 0.
	 */
	private int column = -1;
	private int row = -1;

	private ArrayList<Integer> maxWidths = new ArrayList<Integer>();
	private ArrayList<Integer> maxHeights = new ArrayList<Integer>();
	/**
	 * One flag per record in startRecord order, counted across all groups, while maxWidths is
	 * indexed by column and maxHeights by grid row over the whole table.
	 */
	private ArrayList<Boolean> filteredRecords = new ArrayList<Boolean>();

	private ArrayList<Group> groups = new ArrayList<Group>();
	private Group currentGroup;

	private LinkedHashMap<String, ComponentData> currentRecord;

	public ArrayList<Component> trailerComponents = new ArrayList<Component>();

	/**
	 * Keyed by component name, so a later control with the same name replaces the earlier one.
	 */
	private HashMap<String, Component> allComponents = new HashMap<String, Component>();

	public void startGroup() {
		if (log.isDebugEnabled())
			log.debug("[" + tableName + "]" + " startGroup");

		currentGroup = new Group();
		groups.add(currentGroup);
	}

	/**
	 * startGroup must have run first, since currentGroup is dereferenced here.
	 */
	public void startRecord() {
		currentRecord = new LinkedHashMap<String, ComponentData>();
		currentGroup.recordComponents.add(currentRecord);
		filteredRecords.add(false);

		// each record begins on a fresh row
		if (column != 0) {
			// If the last record ended on a wrap in addField, column is already 0 and the row was
			// already advanced, so no blank row is added.
			column = 0;
			row++;
		}
	}

	/**
	 * record is the zero-based index in startRecord order across all groups; the flag is only read
	 * when done lays out the rows.
	 */
	public void filterRecord(int record, boolean filter) {
		if (log.isDebugEnabled())
			log.debug("          filterRecord record=" + record + " filter=" + filter);

		filteredRecords.set(record, filter);
	}

	public void setFocus(String controlName, int row) {
		// This key matches only controls that were named tableName_controlName_row before being
		// added, since allComponents uses their own names.
		Component component = allComponents.get(tableName + "_" + controlName + "_" + row);
		if (component != null)
			component.requestFocus();
	}

	public Component getComponent(String controlName, int row) {
		return allComponents.get(tableName + "_" + controlName + "_" + row);
	}

	/**
	 * Toggles every check box of the given control, row by row, until a row is
	 * missing or is not a check box.
	 */
	public void checkAll(String controlName) {
		int i = 0;
		Component c;
		while ((c = getComponent(controlName, i++)) != null) {
			if (!(c instanceof JCheckBox))
				return;

			JCheckBox checkBox = (JCheckBox) c;
			checkBox.setSelected(!checkBox.isSelected());
		}
	}

	public void addField(Component component, int span) {
		if (log.isDebugEnabled())
			log.debug("[" + tableName + "]" + " addField:" + component.getName() + " type=" + component.getClass().getName());

		// resize column(s) if needed
		Dimension d = component.getPreferredSize();
		int totalWidth = 0;

		// Pads maxWidths with zero widths so every column this field covers has an entry.
		for (int i = maxWidths.size(); i < column + span; i++)
			maxWidths.add(0);

		for (int i = 0; i < span; i++)
			totalWidth += maxWidths.get(column + i);

		// The excess is split with integer division: span 2 over widths 40 and 30 (total 70) with
		// a preferred width of 95 gives adjustBy 12, so 52 and 42, and the leftover pixel is
		// dropped.
		if (d.width > totalWidth) {
			int adjustBy = (d.width - totalWidth) / span;

			for (int i = 0; i < span; i++)
				maxWidths.set(column + i, maxWidths.get(column + i) + adjustBy);
		}

		// resize row heights if needed
		if (row == maxHeights.size())
			maxHeights.add(d.height);

		if (d.height > maxHeights.get(row).intValue())
			maxHeights.set(row, d.height);

		// getPreferredSize is fetched again for each call because adjust changes the Dimension it
		// receives; the field may shrink or grow by a tenth.
		component.setMinimumSize(adjust(component.getPreferredSize(), -0.10f));
		component.setMaximumSize(adjust(component.getPreferredSize(), +0.10f));

		String name = component.getName();

		// A missing name, or one already used in this record, becomes a position name such as c2_3
		// for row 2, column 3, so the keys within a record stay distinct.
		if (name == null || currentRecord.get(name) != null)
			name = "c" + row + "_" + column;

		currentRecord.put(name, new ComponentData(component, span));

		// increment column & row
		column += span;

		// With a fixed column count, reaching or passing it starts a new row at column 0, even
		// when a span ran past the last column.
		if ((maxColumn > 0) && (column >= maxColumn)) {
			column = 0;
			row++;
		}

		allComponents.put(name, component);
	}

	public void addButton(Component button) {
		if (buttons == null) {
			buttons = new JPanel();
			buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
			buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
		}

		// Capping at preferred size keeps the horizontal BoxLayout from stretching the buttons.
		button.setMaximumSize(button.getPreferredSize());
		buttons.add(button);
	}

	public void addHeader(Component component, int column) {
		Dimension d = component.getPreferredSize();

		if (column < maxWidths.size())
			maxWidths.set(column, Math.max(maxWidths.get(column), d.width));
		else
			// There is no correlation between the header and detail lines
			// So we just add at the end
			maxWidths.add(d.width);

		// Keyed by column, so a second header for the same column replaces the first but keeps its
		// place in the insertion order that arrangeControls uses.
		currentGroup.headerComponents.put("h_" + column, component);
	}

	public void addGroupHeader(Component component) {
		component.setBackground(null); // match parent
		component.setFont(headerTrailerFont);
		component.setForeground(headerColor);

		currentGroup.groupHeaderComponents.add(component);
	}

	public void addGroupTrailer(Component component) {
		component.setBackground(null); // match parent
		component.setFont(headerTrailerFont);

		currentGroup.trailerComponents.add(component);
		// A trailer with no name is stored under the null key.
		allComponents.put(component.getName(), component);
	}

	public void addTrailer(Component component) {
		component.setBackground(null); // match parent
		component.setFont(headerTrailerFont);

		trailerComponents.add(component);
		allComponents.put(component.getName(), component);
	}

	public void recalcTotals(String name) {
	}

	/**
	 * Grows or shrinks both sides of the given dimension by the given fraction.
	 */
	private Dimension adjust(Dimension d, float percent) {
		// The compound assignment truncates back to int: a width of 95 at -0.10 gives 95 - 9.5 =
		// 85.5, stored as 85.
		d.width += d.width * percent;
		d.height += d.height * percent;

		return d;
	}

	public void setExpanded(boolean expanded) {
		if (!expandable)
			return;

		if (details != null)
			details.setVisible(expanded);

		if (buttons != null)
			buttons.setVisible(expanded);

		// Clearing the preferred size lets the layout recompute it from the visible children;
		// pinning the maximum to it stops a parent BoxLayout from stretching the table over the
		// hidden space.
		this.setPreferredSize(null);
		this.setMaximumSize(this.getPreferredSize());
	}

	public void done() {
		// Clearing earlier content lets done run again and rebuild details from the stored groups.
		this.removeAll();

		details = new JPanel();
		details.setLayout(new BoxLayout(details, BoxLayout.PAGE_AXIS));
		details.setAlignmentX(Component.LEFT_ALIGNMENT);

		arrangeControls();

		if (expandable || title != null) {
			final JPanel titlePane = new JPanel();
			titlePane.setLayout(new BoxLayout(titlePane, BoxLayout.LINE_AXIS));
			titlePane.setBackground(titleColor);
			titlePane.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, Color.WHITE, Color.GRAY));

			if (expandable) {
				final JButton minMax = new JButton(TableFunction.SEARCH == tableFunction ? expandIcon : foldIcon);
				minMax.setMargin(new Insets(0, 0, 0, 0));

				minMax.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (details.isVisible()) {
							setExpanded(false);
							minMax.setIcon(expandIcon);
						}
						else {
							setExpanded(true);
							minMax.setIcon(foldIcon);
						}
					}
				});

				titlePane.add(minMax);
			}

			final JLabel titleLabel = new JLabel();
			titleLabel.setForeground(Color.WHITE);
			titleLabel.setText("  " + title);

			titlePane.add(titleLabel);

			titlePane.setAlignmentX(Component.LEFT_ALIGNMENT);
			Dimension d = titlePane.getPreferredSize();
			// A fixed width of 1000 and ten extra pixels of height serve as both preferred and
			// maximum size.
			d.width = 1000;
			d.height = d.height + 10;

			titlePane.setPreferredSize(d);
			titlePane.setMaximumSize(d);

			add(titlePane);
		}

		// Icon-style buttons go between the title bar and the details; any other style goes below
		// the details.
		if (MControl.defaultButtonStyle == MControl.ButtonStyle.ICON && buttons != null)
			add(buttons);

		add(details);

		// With no title bar nothing can fold, so details is capped at its preferred size.
		if (!expandable && title == null)
			details.setMaximumSize(details.getPreferredSize());

		if (MControl.defaultButtonStyle != MControl.ButtonStyle.ICON && buttons != null)
			add(buttons);

		this.setPreferredSize(null);
		this.setMaximumSize(this.getPreferredSize());
	}

	private int totalWidth = 0;

	/**
	 * Places each group's controls at absolute positions in stacked panels with null layouts
	 * inside details, stepping x by maxWidths and y by maxHeights; each panel is widened to
	 * totalWidth so the panels line up.
	 */
	private void arrangeControls() {
		int initialX = 5;
		int initialY = 5;
		int xPad = 2;
		int yPad = 2;
		Insets insets;

		if (maxColumn == 0) {
			if (groups.isEmpty()) {
				log.warn("No groups found!");
				return;
			}

			for (Group group : groups)
				if (group.recordComponents.size() > 0) {
					// Uses the number of entries in the first record, that is, the distinct names
					// in it.
					this.maxColumn = group.recordComponents.get(0).size();
					break;
				}

			if (maxColumn == 0) {
				log.error("No Rows Found");
				return;
			}
		}

		if (log.isDebugEnabled()) {
			StringBuilder b = new StringBuilder();
			b.append("[");
			b.append(tableName);
			b.append("]");
			b.append(" arrangeControls:");

			b.append("groups.size()=");
			b.append(groups.size());

			b.append(" maxColumn=");
			b.append(maxColumn);

			b.append(" maxWidths.size()=");
			b.append(maxWidths.size());

			b.append(" maxHeights.size()=");
			b.append(maxHeights.size());

			log.debug(b.toString());
		}

		totalWidth = 0;
		for (int w : maxWidths)
			totalWidth += w;

		// 20 pixels of slack beyond the summed column widths.
		totalWidth += 20;

		JPanel header;
		JPanel trailer;
		JPanel rows;
		int record = 0;

		for (Group group : groups) {
			if (group.groupHeaderComponents.size() > 0) {
				header = new JPanel();
				header.setLayout(null);
				header.setAlignmentX(Component.LEFT_ALIGNMENT);
				header.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLUE));
				header.setBackground(groupHeaderColor);

				details.add(header);

				insets = header.getInsets();
				int maxHeight = 0;
				int y = initialY + insets.top;
				int x = initialX + insets.left;
				int i = 0;

				// Group header controls sit side by side at their own preferred widths, not on the
				// column grid.
				for (Component component : group.groupHeaderComponents) {
					if (component == null)
						return;

					header.add(component);
					Rectangle r = component.getBounds();

					Dimension d = component.getPreferredSize();
					r.width = d.width;
					r.height = d.height;

					r.x = x;
					r.y = y;

					x += d.width + xPad;
					maxHeight = Math.max(maxHeight, d.height);

					component.setBounds(r);
				}

				// max X -> totalWidth
				Dimension d = new Dimension();
				d.height = y + maxHeight + yPad + insets.top + insets.bottom;
				d.width = x + xPad + insets.left + insets.right;
				d.width = totalWidth;

				header.setPreferredSize(d);
				header.setMaximumSize(d);
			}

			if (group.headerComponents.size() > 0) {
				header = new JPanel();
				header.setLayout(null);
				header.setAlignmentX(Component.LEFT_ALIGNMENT);

				details.add(header);

				insets = header.getInsets();
				int maxHeight = 0;
				int y = initialY + insets.top;
				int x = initialX + insets.left;
				int i = 0;

				// The i-th header in insertion order steps x by the i-th column width, so the
				// order of addHeader calls, not the key, decides which column a header lines up
				// with.
				for (Component component : group.headerComponents.values()) {
					if (component == null)
						return;

					header.add(component);
					Rectangle r = component.getBounds();
					Dimension d = component.getPreferredSize();

					r.width = d.width;
					r.height = d.height;
					r.x = x;
					r.y = y;

					x += maxWidths.get(i++) + xPad;
					maxHeight = Math.max(maxHeight, d.height);

					component.setBounds(r);
				}

				// max X -> totalWidth
				Dimension d = new Dimension();
				d.height = maxHeight + yPad + insets.top + insets.bottom + yPad;
				d.width = totalWidth;

				header.setPreferredSize(d);
				header.setMaximumSize(d);
			}

			if (group.recordComponents.size() > 0) {
				int col = 0;
				// Assumes every record spans the same number of rows: 6 rows over 3 records gives
				// 2, and a group whose first record is the table's third starts at row 4. The
				// divisor cannot be zero here, because each startRecord adds a flag along with its
				// record.
				int rowsPerRecord = maxHeights.size() / filteredRecords.size();
				int row = record * rowsPerRecord;

				rows = new JPanel();
				rows.setLayout(null);
				rows.setAlignmentX(Component.LEFT_ALIGNMENT);

				details.add(rows);

				insets = rows.getInsets();

				int x = initialX + insets.left;
				int y = initialY + insets.top;

				for (LinkedHashMap<String, ComponentData> list : group.recordComponents) {
					// A filtered record moves the row index past its rows but not y, so the next
					// records close the gap.
					if (filteredRecords.get(record++)) {
						row += rowsPerRecord;
						continue;
					}

					for (ComponentData cData : list.values()) {
						rows.add(cData.component);
						Dimension d = cData.component.getPreferredSize();

						cData.component.setBounds(x, y, d.width, d.height);

						// Before the last column x moves by the widths of all columns the field
						// spans; at the last column the cursor returns to the left and y drops by
						// that row's height.
						if (col < maxColumn - 1) {
							for (int i = 0; i < cData.span; i++)
								x += maxWidths.get(col + i) + xPad;

							col += cData.span;
						}
						else {
							x = initialX;

							// Stops once the row index reaches the number of known heights, which
							// keeps maxHeights.get in range.
							if (row == maxHeights.size())
								break;

							y += maxHeights.get(row) + yPad;

							col = 0;
							row++;
						}
					}

					// A record that ends mid-row still moves down, so each record starts on its
					// own row, as in startRecord.
					if (x != initialX) {
						x = initialX;

						if (row == maxHeights.size())
							break;

						y += maxHeights.get(row) + yPad;

						col = 0;
						row++;
					}
				}

				// max X -> totalWidth
				Dimension d = new Dimension();
				// Only the preferred size is set here; y already includes the height of the last
				// row placed.
				d.height = y + yPad + insets.top + insets.bottom;
				d.width = totalWidth;

				rows.setPreferredSize(d);
			}

			if (group.trailerComponents.size() > 0) {
				trailer = new JPanel();
				trailer.setLayout(null);
				trailer.setAlignmentX(Component.LEFT_ALIGNMENT);

				details.add(trailer);

				insets = trailer.getInsets();
				int maxHeight = 0;
				int y = initialY + insets.top;
				int x = initialX + insets.left;
				int i = 0;

				for (Component component : group.trailerComponents) {
					if (component == null)
						return;

					trailer.add(component);
					Rectangle r = component.getBounds();
					Dimension d = component.getPreferredSize();

					r.width = d.width;
					r.height = d.height;
					r.x = x;
					r.y = y;

					// The i-th trailer is placed in the slot of column i.
					x += maxWidths.get(i++) + xPad;
					maxHeight = Math.max(maxHeight, d.height);

					component.setBounds(r);
				}

				// max X -> totalWidth
				Dimension d = new Dimension();
				d.height = maxHeight + yPad + insets.top + insets.bottom + yPad + 5;
				d.width = totalWidth;

				trailer.setPreferredSize(d);
				trailer.setMaximumSize(d);
			}
		}

		// Table-wide trailers come after all groups, framed by blue lines above and below.
		if (trailerComponents.size() > 0) {
			trailer = new JPanel();
			trailer.setLayout(null);
			trailer.setAlignmentX(Component.LEFT_ALIGNMENT);
			trailer.setBorder(BorderFactory.createMatteBorder(2, 0, 2, 0, Color.blue));

			details.add(trailer);

			insets = trailer.getInsets();
			int maxHeight = 0;
			int y = initialY + insets.top;
			int x = initialX + insets.left;
			int i = 0;

			for (Component component : trailerComponents) {
				if (component == null)
					return;

				trailer.add(component);
				Rectangle r = component.getBounds();
				Dimension d = component.getPreferredSize();

				r.width = d.width;
				r.height = d.height;
				r.x = x;
				r.y = y;

				x += maxWidths.get(i++) + xPad;
				maxHeight = Math.max(maxHeight, d.height);

				component.setBounds(r);
			}

			// max X -> totalWidth
			Dimension d = new Dimension();
			d.height = maxHeight + yPad + insets.top + insets.bottom + yPad + 5;
			d.width = totalWidth;

			trailer.setPreferredSize(d);
			trailer.setMaximumSize(d);
		}

		details.invalidate();
		// Clearing the preferred size makes the BoxLayout compute it from the stacked panels.
		details.setPreferredSize(null);
		details.repaint();
	}

	public boolean isExpandable() {
		return expandable;
	}

	// === private class definitions below ===
	private class Group {
		public ArrayList<Component> groupHeaderComponents = new ArrayList<Component>();
		public LinkedHashMap<String, Component> headerComponents = new LinkedHashMap<String, Component>();
		public ArrayList<LinkedHashMap<String, ComponentData>> recordComponents = new ArrayList<LinkedHashMap<String, ComponentData>>();
		public ArrayList<Component> trailerComponents = new ArrayList<Component>();
	}

	/**
	 * A field together with the number of grid columns it covers.
	 */
	private class ComponentData {
		public Component component;
		public int span;

		public ComponentData(Component component, int span) {
			this.component = component;
			this.span = span;
		}
	}

	private static final ImageIcon expandIcon = new ImageIcon(Images.EXPAND);
	private static final ImageIcon foldIcon = new ImageIcon(Images.FOLD);

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}
}
