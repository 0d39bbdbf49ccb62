package views;

import data.Identifier;

/**
 * Setzt alle Nebenstellen einer Gruppe zurück (im Lade-Thread).
 */
final class InfoSIPExtensionListClosure2 implements Runnable {
	final InfoSIPExtensionList panel;
	private final Identifier id;

	InfoSIPExtensionListClosure2(InfoSIPExtensionList panel, Identifier id) {
		this.panel = panel;
		this.id = id;
	}

	public void run() {
		new InfoSIPExtensionListClosure3(panel, new Identifier[] {id}).run();
	}
}
