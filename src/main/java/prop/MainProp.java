package prop;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texte aus prop/main.properties
 */
public class MainProp {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("prop.main"); //$NON-NLS-1$

	private MainProp() {
	}

	public static String getString(String key) {
		return getString(RESOURCE_BUNDLE, key);
	}

	/**
	 * @return der Text, oder "!key!" wenn er fehlt
	 */
	static String getString(ResourceBundle bundle, String key) {
		try {
			return bundle.getString(key);
		}
		catch(MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
