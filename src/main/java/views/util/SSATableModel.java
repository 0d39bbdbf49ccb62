package views.util;

import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Tabellenmodell, dessen Zeilen Datenobjekte sind; Spalte -1 liefert das Objekt der Zeile.
 */
public abstract class SSATableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private final String[] columnNames;

	private final boolean editable;

	private Object[] rows = new Object[0];

	/**
	 * Die Tabelle, deren Auswahl bei neuen Daten erhalten bleibt
	 */
	private JTable showingTable = null;

	public SSATableModel(String[] columnNames, boolean editable) {
		this.columnNames = columnNames;
		this.editable = editable;
	}

	public void setShowingTable(JTable table) {
		showingTable = table;
	}

	/**
	 * Übernimmt die Werte der Map als Zeilen; die ausgewählten Zeilen bleiben ausgewählt.
	 */
	public void updateData(Map data) {
		int[] selected = showingTable == null ? new int[0] : showingTable.getSelectedRows();
		rows = data.values().toArray();
		fireTableDataChanged();
		for(int i = 0; i < selected.length; i++)
			if(selected[i] < rows.length)
				showingTable.addRowSelectionInterval(selected[i], selected[i]);
	}

	/**
	 * @return der Wert einer Spalte des Zeilenobjekts
	 */
	protected abstract Object getColumnValue(Object row, int column);

	public int getRowCount() {
		return rows.length;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public boolean isCellEditable(int row, int column) {
		return editable;
	}

	public Object getValueAt(int row, int column) {
		return column == -1 ? rows[row] : getColumnValue(rows[row], column);
	}
}
