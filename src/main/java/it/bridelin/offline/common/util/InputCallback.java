package it.bridelin.offline.common.util;

public interface InputCallback {

    /**
     * result carries the caller-chosen index; res1 and res2 are optional payloads and may be null.
     */
    public void onResult(int result, Long res1, String res2);

}
