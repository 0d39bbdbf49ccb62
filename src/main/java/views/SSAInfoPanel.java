package views;

import comm.SSACommException;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;

import main.MainSplitPane;

import prop.ViewsProp;

/**
 * Basisklasse der Info-Panels im rechten Teil des Hauptfensters
 */
public abstract class SSAInfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Das Hauptfenster; wird gesetzt, bevor das erste Panel erzeugt wird.
	 */
	protected static MainSplitPane mainPane = null;

	/**
	 * Parameter des Baumknotens
	 */
	protected Hashtable params;

	private JLabel overloadLabel = new JLabel(ViewsProp.getString("SSAInfoPanel.0")); //$NON-NLS-1$

	public SSAInfoPanel(Hashtable params) {
		super(new BorderLayout());
		this.params = params;
		overloadLabel.setVisible(false);
		add(overloadLabel, BorderLayout.NORTH);
	}

	public static void setMainPane(MainSplitPane pane) {
		mainPane = pane;
	}

	public abstract String getTitle();

	/**
	 * Lädt die Daten des Panels von der Anlage (im Lade-Thread).
	 */
	public abstract void loadInitialData(boolean reload) throws SSACommException;

	/**
	 * Zeigt die geladenen Daten an (im Event-Thread).
	 */
	public abstract void refresh();

	public abstract void stopMonitoring(String newNodeIdent);

	/**
	 * Zeigt oder verbirgt den Überlast-Hinweis.
	 */
	public void setOverload(boolean overload) {
		overloadLabel.setVisible(overload);
	}

	public void startDataObjectListeners() {
	}

	public boolean canResetExtension() {
		return false;
	}

	public boolean isResetExtensionPossible() {
		return false;
	}

	public void actionResetExtension() {
	}
}
