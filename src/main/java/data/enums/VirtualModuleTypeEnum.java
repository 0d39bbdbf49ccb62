/*
 * Wraps a module type code and looks up its display text under "VirtualModuleTypeEnum." plus the
 * code, for example "VirtualModuleTypeEnum.1".
 */
package data.enums;

import java.io.Serializable;

import data.basictypes.Cardinal;

import prop.ViewsProp;

/**
 * Modultyp: 0 Erweiterungsmodul, 1 Control Unit, 2 virtuelles Modul
 */
public class VirtualModuleTypeEnum implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int type;

	public VirtualModuleTypeEnum(Cardinal type) {
		this.type = type.getIntValue();
	}

	public int getVirtualModuleType() {
		return type;
	}

	public String toLocalizedString() {
		return ViewsProp.getString("VirtualModuleTypeEnum." + type); //$NON-NLS-1$
	}
}
