package data.objects;

/**
 * Systeminformationen mit dem Up/Down-Zustand der SBCC-Verbindung
 */
public class SystemInfo extends LinkInfoHolder {

    private static final long serialVersionUID = 1;

    public UpdownHistory getSBCCLinkInfo() {
        return linkInfo;
    }
}
