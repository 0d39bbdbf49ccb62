package data.objects;

/**
 * Voice-Mail-Informationen mit dem Up/Down-Zustand der SMTP-Verbindung
 */
public class VoiceMailInfo extends LinkInfoHolder {

    private static final long serialVersionUID = 1;

    public UpdownHistory getSMTPLinkInfo() {
        return linkInfo;
    }
}
