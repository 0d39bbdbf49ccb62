/*
 * Looks up texts in prop/views.properties through MainProp's shared lookup, so a missing key
 * yields "!key!".
 */
package prop;

import java.util.ResourceBundle;

/**
 * Texte aus prop/views.properties
 */
public class ViewsProp {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("prop.views"); //$NON-NLS-1$

	private ViewsProp() {
	}

	public static String getString(String key) {
		return MainProp.getString(RESOURCE_BUNDLE, key);
	}
}
