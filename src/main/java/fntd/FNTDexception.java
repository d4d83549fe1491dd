package fntd;

/**
 * Checked exception for invalid input to the FNTD tracking and statistics routines.
 */
@SuppressWarnings("serial")
public class FNTDexception extends Exception {
    /**
     * The message is the only detail carried; no cause is attached.
     */
    public FNTDexception(String message) {
        super(message);
    }
}
