package it.bridelin.offline.common.util;

public interface InputCallback {

    /**
     * id carries the caller-chosen index; argument and value are optional payloads and may be null.
     */
    public void onResult(int id, Long argument, String value);

}
