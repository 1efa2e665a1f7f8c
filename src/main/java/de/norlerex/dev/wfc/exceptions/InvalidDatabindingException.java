package de.norlerex.dev.wfc.exceptions;

import android.content.Context;

import de.norlerex.dev.wfc.services.AppService;

/**
 * Unchecked, so callers need not declare it. The constructors taking a resource id resolve the
 * message text at construction.
 */
public class InvalidDatabindingException extends RuntimeException {
    /**
     * @deprecated  Nutze Konstruktor mit übergabeparameter {@link Context}
     *              Bsp: new InvalidDatabindingException(context, resId)
     *
     * @param resId Resource Id für Fehlermeldung
     */
    @Deprecated
    @kotlin.Deprecated(message = "Context sollte direkt übergeben werden. Siehe Konstruktor mit Context.")
    public InvalidDatabindingException(int resId) {

        // Resolves the message through the AppService singleton's context, so that context must
        // already be set when this runs.
        super(AppService.getInstance().getContext().getString(resId));
    }

    /**
     * Kann anstelle des Konstruktors mit übergabe über {@link AppService} verwendet werden.
     *
     * @param context Konstext Objekt
     * @param resId   Resource Id für Fehlermeldung
     */
    public InvalidDatabindingException(Context context, int resId) {
        // The message is looked up once, with the resources of the given context.
        super(context.getString(resId));
    }

    /**
     * Bekommt die fertige Fehlermeldung übergeben
     * @param message fehlermeldung
     */
    public InvalidDatabindingException(String message) {
        super(message);
    }
}
