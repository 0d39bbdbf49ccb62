package views;

import data.Identifier;

/**
 * Setzt alle Nebenstellen einer Gruppe zurück (im Lade-Thread).
 */
final class ResetExtensionGroup implements Runnable {
	final InfoSIPExtensionList panel;
	private final Identifier id;

	ResetExtensionGroup(InfoSIPExtensionList panel, Identifier id) {
		this.panel = panel;
		this.id = id;
	}

	/**
	 * The group is reset as a single identifier through ResetExtensions, so a failure is logged
	 * the same way.
	 */
	public void run() {
		new ResetExtensions(panel, new Identifier[] {id}).run();
	}
}
