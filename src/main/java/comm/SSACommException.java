package comm;

import java.io.IOException;

import prop.MainProp;

/**
 * Fehler der Kommunikation mit dem SSA-Server; der Text kommt je Code aus prop/main.properties.
 */
public class SSACommException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public SSACommException(int code) {
		super(MainProp.getString("SSACommException." + code)); //$NON-NLS-1$
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
