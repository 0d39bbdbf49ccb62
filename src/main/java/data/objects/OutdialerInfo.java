package data.objects;

/**
 * Outdialer-Informationen mit dem Up/Down-Zustand seiner Verbindung
 */
public class OutdialerInfo extends LinkInfoHolder {

    private static final long serialVersionUID = 1;

    public UpdownHistory getLinkInfo() {
        return linkInfo;
    }
}
