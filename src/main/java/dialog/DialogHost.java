/*
 * Callbacks a dialog's owner receives when a support action mode starts, finishes or is requested.
 */
package dialog;

public interface DialogHost {
    void onSupportActionModeStarted();

    void onSupportActionModeFinished();

    void onSupportActionModeRequested();
}
