package net.renvetor.meybee.api.i18n;

/**
 * Exception for not found language pack files
 */
public class LanguagePackNotFoundException extends RuntimeException {

    /**
     * Package-private, so only code in this package can throw it.
     */
    LanguagePackNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
