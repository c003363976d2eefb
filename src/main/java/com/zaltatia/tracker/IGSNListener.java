/*
 * Callback given each non-empty install source as the game passed it, before pipes are stripped.
 */
package com.zaltatia.tracker;

public interface IGSNListener {
    void onInstallReferrer(String source);
}
