/*
 * Keeps a sync failure streak in the credential store: its count, its start time and the time of
 * the last notification. It decides from these whether a sync error notification is due. Callers
 * record each failure, call markNotified after showing an error, and reset the streak with
 * recordSuccess.
 */
package de.ixdevo.x.mail.work

import de.ixdevo.x.mail.data.SecureCredentialStore

object SyncFailureTracker {
    private const val MIN_FAILURES_BEFORE_NOTIFY = 2
    private const val MIN_NOTIFICATION_GAP_MS = 30 * 60_000L
    private const val MIN_OFFLINE_MS = 10 * 60_000L

    fun recordSuccess(store: SecureCredentialStore) {
        store.setSyncFailureCount(0)
        store.setFirstSyncFailureMs(0L)
    }

    fun recordFailure(store: SecureCredentialStore, nowMs: Long = System.currentTimeMillis()) {
        // Only the first failure of a streak sets its start time, which recordSuccess clears to 0.
        if (store.syncFailureCount() == 0) {
            store.setFirstSyncFailureMs(nowMs)
        }
        store.setSyncFailureCount(store.syncFailureCount() + 1)
    }

    fun shouldNotifySyncFailure(store: SecureCredentialStore, nowMs: Long = System.currentTimeMillis()): Boolean {
        if (store.syncFailureCount() < MIN_FAILURES_BEFORE_NOTIFY) return false
        val lastSuccess = store.lastSyncTimeMs()
        // With no prior successful sync, or one less than ten minutes ago, no notification is
        // sent.
        if (lastSuccess <= 0L || nowMs - lastSuccess < MIN_OFFLINE_MS) return false
        val firstFailure = store.firstSyncFailureMs()
        // Example: two failures, last sync 15 minutes ago, first failure 5 minutes ago gives
        // false.
        if (firstFailure > 0L && nowMs - firstFailure < MIN_OFFLINE_MS) return false
        val lastNotified = store.lastSyncErrorNotificationMs()
        if (lastNotified > 0L && nowMs - lastNotified < MIN_NOTIFICATION_GAP_MS) return false
        return true
    }

    fun markNotified(store: SecureCredentialStore, nowMs: Long = System.currentTimeMillis()) {
        store.setLastSyncErrorNotificationMs(nowMs)
    }
}
