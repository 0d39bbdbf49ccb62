/*
 * Wraps another table model and presents its rows sorted by one column; column count, names and
 * values come from the wrapped model. The order is an index array built on demand. It is discarded
 * whenever the wrapped model changes or a header is clicked, and rebuilt on the next value read.
 */
package views.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * Sortiert die Zeilen eines TableModel nach der angeklickten Spalte
 * (erneuter Klick kehrt die Richtung um); Spalte -1 wird durchgereicht.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	private static final long serialVersionUID = 1L;

	private final TableModel model;

	private int sortColumn = -1;

	private boolean ascending = true;

	/**
	 * Zeile des Modells je angezeigter Zeile, null wenn neu zu sortieren
	 */
	private Integer[] viewToModel = null;

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
	}

	public void setTableHeader(final JTableHeader header) {
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = header.columnAtPoint(e.getPoint());
				if(column == -1)
					return;
				// The view column is mapped to its model index, so sorting still picks the right
				// column after columns are moved.
				column = header.getColumnModel().getColumn(column).getModelIndex();
				// A new column sorts ascending, and clicking the same column again flips the
				// direction: ascending, then descending, then ascending.
				ascending = column != sortColumn || !ascending;
				sortColumn = column;
				viewToModel = null;
				fireTableDataChanged();
			}
		});
	}

	public void tableChanged(TableModelEvent e) {
		viewToModel = null;
		fireTableDataChanged();
	}

	private int modelRow(int row) {
		if(viewToModel == null) {
			viewToModel = new Integer[model.getRowCount()];
			for(int i = 0; i < viewToModel.length; i++)
				viewToModel[i] = i;
			if(sortColumn != -1)
				Arrays.sort(viewToModel, new Comparator<Integer>() {
					public int compare(Integer a, Integer b) {
						// Values are compared as strings, so numbers sort by their text: "10"
						// comes before "9".
						int result = String.valueOf(model.getValueAt(a, sortColumn))
								.compareTo(String.valueOf(model.getValueAt(b, sortColumn)));
						return ascending ? result : -result;
					}
				});
		}
		return viewToModel[row];
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	/**
	 * Only the row is translated to the model's row; the column, including -1, reaches the wrapped
	 * model unchanged.
	 */
	public Object getValueAt(int row, int column) {
		return model.getValueAt(modelRow(row), column);
	}
}
