/*
 * Receives a picked value with its label, or word of a cancel.
 */
package it.bridelin.offline.common.util;

public interface ChoiceCallback {
    public void onSelect(String value, String label);
    public void onCancel();
}
