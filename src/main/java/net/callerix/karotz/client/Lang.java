/*
 * Lists five speech languages and maps each to the language tag sent in text-to-speech and
 * speech-recognition messages, e.g. EN_GB to "en-GB".
 */
package net.callerix.karotz.client;

public enum Lang {

    FR,
    EN_GB,
    EN_US,
    DE,
    ES;

    @Override
    public String toString() {
        switch (this) {
            case FR:
                return "fr-FR";

            case EN_GB:
                return "en-GB";

            case EN_US:
                return "en-US";

            case DE:
                return "de-DE";

            case ES:
                return "es-ES";

            default:
                return null;
        }

    }
}
