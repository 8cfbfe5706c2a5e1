package de.fentelix.android.webdrive.plugin.locale;

/**
 * Holds constants only. The private constructor throws, so the class is never instantiated.
 */
final class Constants {
      
    private Constants()
    {
        throw new UnsupportedOperationException("Constants(): Cannot instantiate Constants");
    }
    
    /**
     * Intent extra that contains the state of the Bundle. The value will be a boolean.
     */
    protected static final String INTENT_EXTRA_STATE = "de.fentelix.android.webdrive.plugin.locale.STATE";
    
}
