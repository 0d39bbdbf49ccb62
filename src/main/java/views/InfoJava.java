/*
 * Shows the local Java runtime's system properties as a two-column table of names and values.
 * Nothing is loaded from the switch, so only refresh does any work.
 */
package views;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.table.DefaultTableModel;

import prop.ViewsProp;

/**
 * Die System-Properties der Java-Laufzeitumgebung
 */
public class InfoJava extends InfoList {

	private static final long serialVersionUID = 1L;

	public InfoJava(Hashtable params) {
		super(params);
	}

	public String getTitle() {
		return ViewsProp.getString("InfoJava.0"); //$NON-NLS-1$
	}

	public void loadInitialData(boolean reload) {
	}

	public void refresh() {
		DefaultTableModel model = new DefaultTableModel(new Object[] {
				ViewsProp.getString("InfoJava.1"), ViewsProp.getString("InfoJava.2")}, 0); //$NON-NLS-1$ //$NON-NLS-2$
		// Copying into a TreeMap lists the properties sorted by name. Each refresh builds a fresh
		// model, so no old rows remain.
		for(Iterator iter = new TreeMap(System.getProperties()).entrySet().iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry)iter.next();
			model.addRow(new Object[] {entry.getKey(), entry.getValue()});
		}
		getJTable().setModel(model);
		layoutListTable();
	}

	public void stopMonitoring(String newNodeIdent) {
	}
}
