package com.beetle.im;

/**
 * Stand-in for the com.beetle.im IM client library: stores the sync key that comes with each
 * delivered message, so the next start resumes from it.
 */
public interface SyncKeyHandler {
    boolean saveSyncKey(long syncKey);

    boolean saveGroupSyncKey(long groupId, long syncKey);
}
