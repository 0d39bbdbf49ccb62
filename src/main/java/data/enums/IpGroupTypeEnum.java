/*
 * Wraps a port group type code. Equality and hash use only that int, so two instances built from
 * code 7 compare equal.
 */
package data.enums;

import java.io.Serializable;

import data.basictypes.Cardinal;

/**
 * Typ einer IP-Portgruppe: 7 Standard SIP, 8 Avaya SIP
 */
public class IpGroupTypeEnum implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int type;

	public IpGroupTypeEnum(Cardinal type) {
		this.type = type.getIntValue();
	}

	public boolean equals(Object obj) {
		return obj instanceof IpGroupTypeEnum && ((IpGroupTypeEnum)obj).type == type;
	}

	public int hashCode() {
		return type;
	}
}
