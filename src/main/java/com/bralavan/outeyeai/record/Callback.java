/*
 * Listener for a file Client: connection changes, listings, removals, downloads, errors.
 */
package com.bralavan.outeyeai.record;

public interface Callback {
    void onConnectionStateChanged(boolean connected);
    void onList(File[] files);
    void onError(String error);
    void onRemove(boolean success);
    void onDownloaded(int id);
}
