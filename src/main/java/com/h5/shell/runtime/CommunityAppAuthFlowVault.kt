/*
 * Keeps in-progress partner auth flows as encrypted records, one per mode and intent id, under
 * keys of the form "flow:<wireValue>:<intentId>". persist stores a flow, restore and
 * restoreFromBridge read it back, captureCallback attaches a grant code from an app link, and
 * latestPendingCallback picks the newest record holding a captured grant. Every read goes through
 * read(), which decrypts and decodes and removes the entry on any failure. Callers then check each
 * record against the clock and against the mode and intent id in its key, and remove it when a
 * check fails.
 */
package com.h5.shell.runtime

import android.content.Context
import java.nio.charset.StandardCharsets

private const val PREFERENCES_NAME = "community_app_auth_flow_v1"

private const val STORAGE_PREFIX = "flow:"

/**
 * Limit applied by prune, which runs after each successful persist.
 */
private const val MAX_RECORDS = 8

internal const val ENVELOPE_VERSION = "v1"

internal const val ANDROID_KEYSTORE = "AndroidKeyStore"

internal const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"

internal const val GCM_TAG_BITS = 128

/**
 * With a 128-bit tag this is 128 / 8 = 16 bytes.
 */
internal const val GCM_TAG_BYTES = GCM_TAG_BITS / Byte.SIZE_BITS

internal const val GCM_IV_BYTES = 12

internal class CommunityAppAuthFlowVault internal constructor(
    private val store: CommunityAppAuthVaultStore,
    private val cryptor: CommunityAppAuthVaultCryptor,
) {
    /**
     * Uses applicationContext for both the preferences and the package name, so for package
     * com.example the cryptor receives "com.example.community-auth-flow.v1".
     */
    internal constructor(context: Context) : this(
        store = SharedPreferencesCommunityAppAuthVaultStore(
            context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE),
        ),
        cryptor = AndroidKeystoreCommunityAppAuthVaultCryptor(
            "${context.applicationContext.packageName}.community-auth-flow.v1",
        ),
    )

    /**
     * Returns true only when a new record is written, or when a still-valid record for the same
     * key matches exactly; a null sourceOrigin is allowed, but a non-null one must be an exact
     * https origin.
     */
    fun persist(
        flow: CommunityAppAuthFlow,
        nowEpochMs: Long,
        sourceOrigin: String? = null,
    ): Boolean {
        if (!CommunityAppAuthProtocol.isValidFlow(flow, nowEpochMs)) {
            return false
        }
        if (sourceOrigin != null && !CommunityBridgeOriginPolicy.isExactHttpsOrigin(sourceOrigin)) {
            return false
        }
        val mode = CommunityAppAuthMode.fromWire(flow.mode) ?: return false
        val key = storageKey(mode, flow.intentId)
        val existing = read(key)
        if (existing != null) {
            // A stale or mismatched record is removed before overwriting, and persist gives up if
            // that removal fails; a valid record that already holds a grant makes persist return
            // false and leaves it untouched.
            if (
                !CommunityAppAuthProtocol.isValidPersisted(existing, nowEpochMs) ||
                existing.flow.mode != mode.wireValue ||
                existing.flow.intentId != flow.intentId
            ) {
                if (!store.remove(key)) return false
            } else {
                // A still-valid record only counts as persisted when nothing about it has changed.
                return existing.callbackGrantCode == null &&
                    existing.callbackCapturedAtEpochMs == null &&
                    existing.flow == flow &&
                    existing.sourceOrigin == sourceOrigin
            }
        }
        // Pruning runs only after a successful write, and its outcome does not change the returned
        // value.
        return write(
            key,
            PersistedCommunityAppAuthFlow(
                flow = flow,
                persistedAtEpochMs = nowEpochMs,
                sourceOrigin = sourceOrigin,
            ),
        ).also { saved ->
            if (saved) prune(nowEpochMs)
        }
    }

    /**
     * An id that fails isId returns null without touching the store, while a stored record that is
     * invalid or mismatched is removed.
     */
    fun restore(
        mode: CommunityAppAuthMode,
        intentId: String,
        nowEpochMs: Long,
    ): PersistedCommunityAppAuthFlow? {
        if (!CommunityAppAuthProtocol.isId(intentId)) return null
        val key = storageKey(mode, intentId)
        val record = read(key) ?: return null
        if (!CommunityAppAuthProtocol.isValidPersisted(record, nowEpochMs) || record.flow.mode != mode.wireValue || record.flow.intentId != intentId) {
            store.remove(key)
            return null
        }
        return record
    }

    fun restoreFromBridge(
        mode: CommunityAppAuthMode,
        intentId: String,
        nowEpochMs: Long,
        verifiedSourceOrigin: String,
    ): PersistedCommunityAppAuthFlow? {
        if (!CommunityBridgeOriginPolicy.isExactHttpsOrigin(verifiedSourceOrigin)) return null
        // A record saved with a different or null sourceOrigin yields null here but stays in the
        // store.
        return restore(mode, intentId, nowEpochMs)?.takeIf { it.sourceOrigin == verifiedSourceOrigin }
    }

    /**
     * RestartRequired carries the stored partnerId only when it passes isId, and carries null when
     * no record exists.
     */
    fun captureCallback(callback: CommunityAppLinkPolicy.Callback, nowEpochMs: Long): CaptureResult {
        val key = storageKey(callback.mode, callback.intentId)
        val existing = read(key) ?: return CaptureResult.RestartRequired(partnerId = null)
        val partnerId = existing.flow.partnerId.takeIf(CommunityAppAuthProtocol::isId)
        if (
            !CommunityAppAuthProtocol.isValidPersisted(existing, nowEpochMs) ||
            existing.flow.mode != callback.mode.wireValue ||
            existing.flow.intentId != callback.intentId
        ) {
            store.remove(key)
            return CaptureResult.RestartRequired(partnerId = partnerId)
        }
        val captured = CommunityAppAuthProtocol.attachCallbackGrant(
            record = existing,
            grantCode = callback.grantCode,
            nowEpochMs = nowEpochMs,
        ) ?: return CaptureResult.RestartRequired(partnerId = partnerId)
        // The same instance coming back means nothing changed, so the write is skipped.
        if (captured === existing) return CaptureResult.Accepted(existing)
        return if (write(key, captured)) {
            CaptureResult.Accepted(captured)
        } else {
            CaptureResult.StorageUnavailable
        }
    }

    /**
     * Returns false for an id that fails isId or when the store reports a failed removal.
     */
    fun delete(mode: CommunityAppAuthMode, intentId: String): Boolean =
        CommunityAppAuthProtocol.isId(intentId) && store.remove(storageKey(mode, intentId))

    fun deleteFromBridge(
        mode: CommunityAppAuthMode,
        intentId: String,
        nowEpochMs: Long,
        verifiedSourceOrigin: String,
    ): Boolean {
        if (!CommunityBridgeOriginPolicy.isExactHttpsOrigin(verifiedSourceOrigin)) return false
        // Going through restore means an expired or mismatched record is removed even though this
        // call then returns false.
        val record = restore(mode, intentId, nowEpochMs) ?: return false
        if (record.sourceOrigin != verifiedSourceOrigin) return false
        return delete(mode, intentId)
    }

    /**
     * Every prefixed entry is checked, and entries are removed if unreadable, invalid, or stored
     * under a key that does not match their own contents (a record for intent "b" under
     * "flow:login:a"). Ties on capture time go to the greater intentId, and the non-null assertion
     * relies on the filter just before it.
     */
    fun latestPendingCallback(nowEpochMs: Long): PersistedCommunityAppAuthFlow? =
        store.keys()
            .filter { it.startsWith(STORAGE_PREFIX) }
            .mapNotNull { key ->
                val record = read(key)
                val mode = record?.flow?.mode?.let(CommunityAppAuthMode::fromWire)
                if (
                    record == null ||
                    mode == null ||
                    key != storageKey(mode, record.flow.intentId) ||
                    !CommunityAppAuthProtocol.isValidPersisted(record, nowEpochMs)
                ) {
                    store.remove(key)
                    null
                } else record
            }
            .filter { it.callbackGrantCode != null && it.callbackCapturedAtEpochMs != null }
            .maxWithOrNull(
                compareBy<PersistedCommunityAppAuthFlow> { it.callbackCapturedAtEpochMs!! }
                    .thenBy { it.flow.intentId },
            )

    /**
     * Only structural checks apply, with no clock check, so an expired record can still yield its
     * partnerId; nothing is removed here.
     */
    fun partnerIdForRecovery(mode: CommunityAppAuthMode, intentId: String): String? {
        if (!CommunityAppAuthProtocol.isId(intentId)) return null
        val record = read(storageKey(mode, intentId)) ?: return null
        return record.flow
            .takeIf {
                CommunityAppAuthProtocol.isStructurallyValidFlow(it) &&
                    it.mode == mode.wireValue &&
                    it.intentId == intentId
            }
            ?.partnerId
    }

    // Drops invalid records and keeps only the newest MAX_RECORDS.
    private fun prune(nowEpochMs: Long) {
        // With ten valid records, sorting newest first and dropping eight leaves the two oldest,
        // which are removed.
        store.keys()
            .filter { it.startsWith(STORAGE_PREFIX) }
            .mapNotNull { key ->
                val record = read(key)
                if (record != null && CommunityAppAuthProtocol.isValidPersisted(record, nowEpochMs)) {
                    key to record
                } else {
                    store.remove(key)
                    null
                }
            }
            .sortedByDescending { (_, record) -> record.persistedAtEpochMs }
            .drop(MAX_RECORDS)
            .forEach { (key, _) -> store.remove(key) }
    }

    private fun write(key: String, record: PersistedCommunityAppAuthFlow): Boolean {
        // An encoding failure returns false before anything is encrypted or stored.
        val plainBytes = runCatching {
            CommunityAppAuthProtocol.encodePersisted(record).toByteArray(StandardCharsets.UTF_8)
        }.getOrElse { return false }
        return try {
            // The storage key's UTF-8 bytes are the cryptor's second argument, and read passes the
            // same bytes for the same key.
            store.put(key, cryptor.encrypt(plainBytes, key.toByteArray(StandardCharsets.UTF_8)))
        } catch (_: Throwable) {
            false
        } finally {
            // The plaintext is zeroed whether put succeeded, returned false or threw.
            plainBytes.fill(0)
        }
    }

    // Unreadable records are removed; decrypted bytes are wiped after use.
    private fun read(key: String): PersistedCommunityAppAuthFlow? {
        val sealed = store.get(key) ?: return null
        // Declared outside try so that finally can zero it after a decode failure as well.
        var plainBytes: ByteArray? = null
        return try {
            plainBytes = cryptor.decrypt(sealed, key.toByteArray(StandardCharsets.UTF_8))
            CommunityAppAuthProtocol.decodePersisted(String(plainBytes, StandardCharsets.UTF_8))
        } catch (_: Throwable) {
            store.remove(key)
            null
        } finally {
            plainBytes?.fill(0)
        }
    }

    /**
     * LINK with intent id "abc" gives "flow:link:abc".
     */
    private fun storageKey(mode: CommunityAppAuthMode, intentId: String): String =
        "$STORAGE_PREFIX${mode.wireValue}:$intentId"

    /**
     * Accepted holds the record now stored, and StorageUnavailable means the grant was valid but
     * could not be written.
     */
    internal sealed interface CaptureResult {
        data class Accepted(val record: PersistedCommunityAppAuthFlow) : CaptureResult
        data class RestartRequired(val partnerId: String?) : CaptureResult
        data object StorageUnavailable : CaptureResult
    }
}
