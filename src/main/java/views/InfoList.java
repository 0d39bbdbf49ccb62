package views;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Info-Panel mit einer Tabelle; ein Doppelklick ruft {@link #handleMouseClicked()}.
 */
public abstract class InfoList extends SSAInfoPanel {

	private static final long serialVersionUID = 1L;

	private JTable jTable = new JTable();

	public InfoList(Hashtable params) {
		super(params);
		add(new JScrollPane(jTable), BorderLayout.CENTER);
		jTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount() == 2)
					handleMouseClicked();
			}
		});
	}

	public JTable getJTable() {
		return jTable;
	}

	protected void handleMouseClicked() {
	}

	/**
	 * Ordnet die Tabelle nach dem Laden neuer Daten neu an.
	 */
	protected void layoutListTable() {
		jTable.revalidate();
		jTable.repaint();
	}
}
