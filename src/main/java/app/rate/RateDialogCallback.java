/*
 * Declares no methods; the rate dialog listeners cast any non-null callback to IntLogListener.
 */
package app.rate;

public interface RateDialogCallback {
}
