/*
 * Callback pair for a confirm or dismiss choice.
 */
package app.text;

public interface Callback{
    void onConfirm();
    void onDismiss();
}
