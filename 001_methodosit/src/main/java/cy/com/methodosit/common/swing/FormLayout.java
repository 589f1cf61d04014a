package cy.com.methodosit.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lays components out in a grid of a fixed number of columns, filling it row by row in the order they
 * are added (e.g. label, field, help on each line of a form). A Constraint lets a component span
 * columns and rows, and fill its cell; without one a component takes one cell at its preferred size.
 * Columns are as wide as their widest one-column component, rows as high as their highest one.
 */
public class FormLayout implements LayoutManager2 {
	private static final int GAP = 4;
	private final int columns;
	private final Map<Component, Constraint> constraints = new HashMap<Component, Constraint>();

	/** How many columns and rows a component takes, and whether it fills them */
	public static class Constraint {
		final int columnSpan;
		final int rowSpan;
		final boolean fill;

		public Constraint(int columnSpan, int rowSpan, boolean fill) {
			// Spans below 1 are raised to 1, so every component takes at least one cell.
			this.columnSpan = Math.max(1, columnSpan);
			this.rowSpan = Math.max(1, rowSpan);
			this.fill = fill;
		}
	}

	public FormLayout(int columns) {
		this.columns = columns;
	}

	public void addLayoutComponent(Component comp, Object constraint) {
		if (constraint instanceof Constraint) {
			constraints.put(comp, (Constraint) constraint);
		}
	}

	/**
	 * String constraints are ignored, so a component added this way takes one cell.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	private Constraint constraint(Component comp) {
		Constraint c = constraints.get(comp);
		// A fresh default is made on each call and is not stored.
		return c == null ? new Constraint(1, 1, false) : c;
	}

	/** The cell {row, column} of each visible component, in the order they were added */
	private List<int[]> cells(Container parent) {
		List<int[]> cells = new ArrayList<int[]>();
		Set<Integer> taken = new HashSet<Integer>();
		int cell = 0;
		for (Component comp : parent.getComponents()) {
			if (!comp.isVisible()) {
				// A null entry keeps the list aligned with getComponents(), so callers index both
				// by i.
				cells.add(null);
				continue;
			}
			Constraint c = constraint(comp);
			// The search moves forward until the whole span fits in the rest of the row and misses
			// cells taken by row spans from above.
			while (!free(taken, cell, c)) {
				cell++;
			}
			for (int r = 0; r < c.rowSpan; r++) {
				// A span wider than the grid is cut to the column count.
				for (int k = 0; k < Math.min(c.columnSpan, columns); k++) {
					taken.add(cell + r * columns + k);
				}
			}
			cells.add(new int[] { cell / columns, cell % columns });
			// The next search starts right after this component. For example, with 3 columns a
			// span of 2 placed at cell 4 (row 1, column 1) moves on to cell 6.
			cell += Math.min(c.columnSpan, columns);
		}
		return cells;
	}

	/** Whether every cell that the component spans from this cell is in the grid and not taken */
	private boolean free(Set<Integer> taken, int cell, Constraint c) {
		// A span must end inside the current row; it never wraps to the next one.
		if (cell % columns + Math.min(c.columnSpan, columns) > columns) {
			return false;
		}
		for (int r = 0; r < c.rowSpan; r++) {
			for (int k = 0; k < Math.min(c.columnSpan, columns); k++) {
				if (taken.contains(cell + r * columns + k)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Widths of the columns and heights of the rows: {widths, heights} */
	private int[][] sizes(Container parent, List<int[]> cells) {
		int rows = 0;
		Component[] comps = parent.getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (cells.get(i) != null) {
				// Rows are counted to the bottom of the lowest span, so a row covered only by a
				// row span still exists, with height 0.
				rows = Math.max(rows, cells.get(i)[0] + constraint(comps[i]).rowSpan);
			}
		}
		int[] widths = new int[columns];
		int[] heights = new int[rows];
		for (int i = 0; i < comps.length; i++) {
			if (cells.get(i) == null) {
				continue;
			}
			Constraint c = constraint(comps[i]);
			Dimension d = comps[i].getPreferredSize();
			// Spanning components neither widen columns nor heighten rows; they get the sum of the
			// cells they cover.
			if (c.columnSpan == 1) {
				widths[cells.get(i)[1]] = Math.max(widths[cells.get(i)[1]], d.width);
			}
			if (c.rowSpan == 1) {
				heights[cells.get(i)[0]] = Math.max(heights[cells.get(i)[0]], d.height);
			}
		}
		return new int[][] { widths, heights };
	}

	private static int sum(int[] values, int from, int count) {
		int total = 0;
		// A GAP is added between cells but not before the first, and cells past the array end are
		// left out. For example, widths {100, 50} sum to 154.
		for (int i = from; i < from + count && i < values.length; i++) {
			total += values[i] + (i > from ? GAP : 0);
		}
		return total;
	}

	public Dimension preferredLayoutSize(Container parent) {
		int[][] sizes = sizes(parent, cells(parent));
		Insets in = parent.getInsets();
		return new Dimension(sum(sizes[0], 0, sizes[0].length) + in.left + in.right,
				sum(sizes[1], 0, sizes[1].length) + in.top + in.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		// Minimum and maximum equal preferred, so the grid neither stretches nor shrinks with the
		// container.
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {
		List<int[]> cells = cells(parent);
		int[][] sizes = sizes(parent, cells);
		Insets in = parent.getInsets();
		Component[] comps = parent.getComponents();
		for (int i = 0; i < comps.length; i++) {
			int[] cell = cells.get(i);
			if (cell == null) {
				continue;
			}
			Constraint c = constraint(comps[i]);
			// x is the width of the columns before plus one GAP. For example, widths {100, 50} put
			// column 1 at the left inset + 104.
			int x = in.left + sum(sizes[0], 0, cell[1]) + (cell[1] > 0 ? GAP : 0);
			int y = in.top + sum(sizes[1], 0, cell[0]) + (cell[0] > 0 ? GAP : 0);
			int width = sum(sizes[0], cell[1], c.columnSpan);
			int height = sum(sizes[1], cell[0], c.rowSpan);
			Dimension d = comps[i].getPreferredSize();
			// Without fill a component keeps its preferred size but never exceeds its cells.
			comps[i].setBounds(x, y, c.fill ? width : Math.min(width, d.width), c.fill ? height : Math.min(height, d.height));
		}
	}

	public float getLayoutAlignmentX(Container target) {
		return 0;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0;
	}

	/**
	 * Nothing is cached; every call recomputes cells and sizes.
	 */
	public void invalidateLayout(Container target) {
	}
}
