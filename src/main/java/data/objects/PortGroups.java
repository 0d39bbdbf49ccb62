package data.objects;

import data.DataObjectList;
import data.enums.IpGroupTypeEnum;

import java.util.Iterator;
import java.util.Vector;

/**
 * Liste der Portgruppen ({@link PortGroup}), Index = Portgruppennummer
 */
public class PortGroups extends DataObjectList {

    private static final long serialVersionUID = 1;

    public PortGroups() {
        super(PortGroup.class);
    }

    /**
     * @param type Typ der IP-Portgruppe
     * @return alle Portgruppen dieses Typs (leer, nie null)
     */
    public PortGroup[] getVoipExtGroups(IpGroupTypeEnum type) {
        Vector groups = new Vector();
        for (Iterator iter = values().iterator(); iter.hasNext();) {
            PortGroup pg = (PortGroup) iter.next();
            if (type.equals(pg.ipGroupType)) {
                groups.add(pg);
            }
        }
        return (PortGroup[]) groups.toArray(new PortGroup[groups.size()]);
    }
}
