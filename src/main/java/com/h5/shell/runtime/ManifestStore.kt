/*
 * Keeps the app's current domain manifest in private SharedPreferences and keeps a signed
 * community response, with its rollback state, in a size-capped AtomicFile; older installs may
 * still hold that state in preference keys. Signed reads and all writes hold one process-wide
 * lock. A signed write first asks CommunitySignedCachePolicy whether the candidate may be stored,
 * then writes the disk record and republishes the manifest to preferences. When the record file
 * exists but cannot be read or validated, reads return no response and a maximal floor, and the
 * legacy keys are ignored. Observers hear only about manifest changes.
 */
package com.h5.shell.runtime

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import com.h5.shell.protocol.AppDomainsResponse
import com.h5.shell.protocol.CommunityStrictJsonWire
import com.h5.shell.protocol.DomainManifest
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import kotlinx.serialization.json.Json

class ManifestStore(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Holds the published manifest and the legacy signed keys; only KEY_MANIFEST changes reach
     * observe().
     */
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * noBackupFilesDir keeps the signed record out of automatic backups.
     */
    private val signedRecordFile = File(appContext.noBackupFilesDir, SIGNED_RECORD_FILE)
    private val signedAtomicFile = AtomicFile(signedRecordFile)
    /**
     * Lenient decoder for the published manifest only, so extra fields in stored JSON do not make
     * get() return null.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Signed data is encoded and decoded with this strict instance, and every response digest is
     * taken over its encoding, so changing its settings changes all digests and makes stored
     * records fail isValidSignedDiskRecord.
     */
    private val strictCommunityJson = Json { ignoreUnknownKeys = false }

    /**
     * Not synchronized; a missing or unparsable value yields null.
     */
    fun get(): DomainManifest? = prefs.getString(KEY_MANIFEST, null)?.let {
        runCatching { json.decodeFromString(DomainManifest.serializer(), it) }.getOrNull()
    }

    /**
     * A valid disk record wins even when its response was cleared to null; a record file that is
     * present but invalid also gives null rather than falling back to the legacy preference.
     */
    fun getSignedResponse(): AppDomainsResponse? = synchronized(CACHE_WRITE_LOCK) {
        val record = readSignedDiskRecord()
        if (record != null) return@synchronized record.response
        if (signedRecordExistsNoFollow()) return@synchronized null
        readLegacySignedResponse()
    }

    fun put(manifest: DomainManifest) {
        synchronized(CACHE_WRITE_LOCK) {
            putUnchecked(manifest)
        }
    }

    /**
     * With no readable current manifest the candidate is stored; otherwise it must have the same
     * siteKey and a strictly higher version, e.g. current version 4 accepts 5 but rejects 4 or 3.
     */
    fun putIfNewer(manifest: DomainManifest): Boolean = synchronized(CACHE_WRITE_LOCK) {
        val current = get()
        if (current != null) {
            if (current.siteKey != manifest.siteKey || current.version >= manifest.version) return false
        }
        putUnchecked(manifest)
        true
    }

    /**
     * Nested calls from other locked methods are fine because synchronized is reentrant.
     */
    internal fun signedDurableState(
        authorityId: String,
        trustBundleSha256: String,
    ): CommunitySignedDurableState = synchronized(CACHE_WRITE_LOCK) {
        val record = readSignedDiskRecord()
        // A record for another authority or trust bundle imposes no constraints, so EMPTY is
        // returned.
        if (record != null) {
            return@synchronized if (
                record.authorityId == authorityId &&
                record.trustBundleSha256 == trustBundleSha256
            ) {
                record.toDurableState()
            } else {
                CommunitySignedDurableState.EMPTY
            }
        }
        // The file exists but could not be read or validated: the floor is set to Int.MAX_VALUE
        // instead of EMPTY, and the legacy keys are not consulted.
        if (signedRecordExistsNoFollow()) {
            return@synchronized CommunitySignedDurableState(
                floorVersion = Int.MAX_VALUE,
                revokedKeyVersions = null,
                minimumManifestVersion = null,
                responseSha256 = null,
            )
        }
        legacySignedDurableState(
            authorityId = authorityId,
            trustBundleSha256 = trustBundleSha256,
        )
    }

    private fun legacySignedDurableState(
        authorityId: String,
        trustBundleSha256: String,
    ): CommunitySignedDurableState {
        if (prefs.getString(KEY_SIGNED_FLOOR_AUTHORITY, null) != authorityId ||
            prefs.getString(KEY_SIGNED_FLOOR_TRUST_DIGEST, null) != trustBundleSha256
        ) {
            return CommunitySignedDurableState.EMPTY
        }
        // getInt throws if the key holds another type; that case gets the same Int.MAX_VALUE floor
        // as an unreadable disk record. Negative values are lifted to 0, and 0 means no floor.
        val rawFloor = runCatching { prefs.getInt(KEY_SIGNED_FLOOR, 0) }
            .getOrElse {
                return CommunitySignedDurableState(
                    floorVersion = Int.MAX_VALUE,
                    revokedKeyVersions = null,
                    minimumManifestVersion = null,
                    responseSha256 = null,
                )
            }
            .coerceAtLeast(0)
        if (rawFloor <= 0) return CommunitySignedDurableState.EMPTY
        // A malformed list becomes null rather than empty; an empty string means no revocations.
        val revocations = prefs.getString(KEY_SIGNED_REVOKED_VERSIONS, null)
            ?.let(::parseRevocations)
        // An absent key or a value of the wrong type gives null.
        val minimum = if (prefs.contains(KEY_SIGNED_MINIMUM_VERSION)) {
            runCatching { prefs.getInt(KEY_SIGNED_MINIMUM_VERSION, 0) }.getOrNull()
        } else {
            null
        }
        val responseDigest = prefs.getString(KEY_SIGNED_RESPONSE_SHA256, null)
        return CommunitySignedDurableState(
            floorVersion = rawFloor,
            revokedKeyVersions = revocations,
            minimumManifestVersion = minimum,
            responseSha256 = responseDigest,
        )
    }

    fun putSignedIfNewer(
        response: AppDomainsResponse,
        manifest: DomainManifest,
        verifiedBaselineVersion: Int,
    ): Boolean = synchronized(CACHE_WRITE_LOCK) {
        // Only manifests carrying a community authority can be stored as signed.
        val authority = manifest.communityAuthority ?: return false
        val encodedResponse = strictCommunityJson.encodeToString(
            AppDomainsResponse.serializer(),
            response,
        )
        // The digest covers the strict re-encoding of the response, not the bytes it arrived as,
        // so the same digest is recomputed in isValidSignedDiskRecord.
        val responseDigest = sha256(encodedResponse)
        val state = signedDurableState(authority.authorityId, authority.trustBundleSha256)
        if (!CommunitySignedCachePolicy.mayStore(
            responseVersion = response.manifestVersion,
            manifestVersion = manifest.version,
            verifiedBaselineVersion = verifiedBaselineVersion,
            candidateRevokedKeyVersions = authority.revokedKeyVersions,
            candidateMinimumManifestVersion = authority.minimumManifestVersion,
            candidateResponseSha256 = responseDigest,
            durableState = state,
        )) return false
        // The floor becomes the manifest version, which isValidSignedDiskRecord requires to equal
        // the response's manifestVersion and the projection's version.
        val record = CommunitySignedDiskRecord(
            response = response,
            projection = manifest,
            authorityId = authority.authorityId,
            trustBundleSha256 = authority.trustBundleSha256,
            floorVersion = manifest.version,
            revokedKeyVersions = authority.revokedKeyVersions,
            minimumManifestVersion = authority.minimumManifestVersion,
            responseSha256 = responseDigest,
        )
        return CommunitySignedCachePolicy.commit(
            writeDurably = { writeSignedDiskRecord(record) },
            publishProjection = { publishSignedProjection(manifest) },
        )
    }

    /**
     * Runs the same storage check as putSignedIfNewer against the current durable state, but
     * writes nothing.
     */
    fun canStoreSignedCandidate(
        response: AppDomainsResponse,
        manifest: DomainManifest,
        verifiedBaselineVersion: Int,
    ): Boolean = synchronized(CACHE_WRITE_LOCK) {
        val authority = manifest.communityAuthority ?: return false
        val encodedResponse = strictCommunityJson.encodeToString(
            AppDomainsResponse.serializer(),
            response,
        )
        CommunitySignedCachePolicy.mayStore(
            responseVersion = response.manifestVersion,
            manifestVersion = manifest.version,
            verifiedBaselineVersion = verifiedBaselineVersion,
            candidateRevokedKeyVersions = authority.revokedKeyVersions,
            candidateMinimumManifestVersion = authority.minimumManifestVersion,
            candidateResponseSha256 = sha256(encodedResponse),
            durableState = signedDurableState(
                authorityId = authority.authorityId,
                trustBundleSha256 = authority.trustBundleSha256,
            ),
        )
    }

    /**
     * Compares the response's version and strict-encoding digest with the durable state for the
     * given authority and trust bundle.
     */
    fun isExactDurableSignedResponse(
        response: AppDomainsResponse,
        authorityId: String,
        trustBundleSha256: String,
    ): Boolean = synchronized(CACHE_WRITE_LOCK) {
        val encodedResponse = strictCommunityJson.encodeToString(
            AppDomainsResponse.serializer(),
            response,
        )
        CommunitySignedCachePolicy.isExactDurableResponse(
            responseVersion = response.manifestVersion,
            responseSha256 = sha256(encodedResponse),
            durableState = signedDurableState(
                authorityId = authorityId,
                trustBundleSha256 = trustBundleSha256,
            ),
        )
    }

    /**
     * Like putSignedIfNewer, but gated by mayRestore, which takes no verified baseline version.
     */
    fun commitRevalidatedSignedResponse(
        response: AppDomainsResponse,
        manifest: DomainManifest,
    ): Boolean = synchronized(CACHE_WRITE_LOCK) {
        val authority = manifest.communityAuthority ?: return false
        val encodedResponse = strictCommunityJson.encodeToString(
            AppDomainsResponse.serializer(),
            response,
        )
        val responseDigest = sha256(encodedResponse)
        if (!CommunitySignedCachePolicy.mayRestore(
            responseVersion = response.manifestVersion,
            manifestVersion = manifest.version,
            candidateRevokedKeyVersions = authority.revokedKeyVersions,
            candidateMinimumManifestVersion = authority.minimumManifestVersion,
            candidateResponseSha256 = responseDigest,
            durableState = signedDurableState(
                authorityId = authority.authorityId,
                trustBundleSha256 = authority.trustBundleSha256,
            ),
        )) return false
        val record = CommunitySignedDiskRecord(
            response = response,
            projection = manifest,
            authorityId = authority.authorityId,
            trustBundleSha256 = authority.trustBundleSha256,
            floorVersion = manifest.version,
            revokedKeyVersions = authority.revokedKeyVersions,
            minimumManifestVersion = authority.minimumManifestVersion,
            responseSha256 = responseDigest,
        )
        // The same signed state is already on disk; only the projection is republished.
        val current = readSignedDiskRecord()
        // Projection and schemaVersion are not compared; the manifest republished below is the
        // caller's.
        if (current != null &&
            current.response == record.response &&
            current.authorityId == record.authorityId &&
            current.trustBundleSha256 == record.trustBundleSha256 &&
            current.floorVersion == record.floorVersion &&
            current.revokedKeyVersions == record.revokedKeyVersions &&
            current.minimumManifestVersion == record.minimumManifestVersion &&
            current.responseSha256 == record.responseSha256
        ) {
            // A failed publish is ignored and the call still reports success, because the durable
            // record already matches.
            runCatching { publishSignedProjection(manifest) }
            return true
        }
        return CommunitySignedCachePolicy.commit(
            writeDurably = { writeSignedDiskRecord(record) },
            publishProjection = { publishSignedProjection(manifest) },
        )
    }

    /**
     * Drops the response and projection but keeps floor, revocations, minimum and digest, so the
     * rollback state survives; a record with both null still passes isValidSignedDiskRecord.
     */
    fun clearInvalidSignedResponse(): Boolean = synchronized(CACHE_WRITE_LOCK) {
        val current = readSignedDiskRecord()
        if (current != null) {
            val untrusted = current.copy(
                response = null,
                projection = null,
            )
            return@synchronized CommunitySignedCachePolicy.commit(
                writeDurably = { writeSignedDiskRecord(untrusted) },
                publishProjection = {
                    prefs.edit().remove(KEY_MANIFEST).apply()
                },
            )
        }
        // An unreadable record file is left untouched and reported as failure.
        if (signedRecordExistsNoFollow()) return@synchronized false
        // Legacy path: commit() runs synchronously and returns whether the removal was written;
        // the legacy floor keys stay in place.
        CommunitySignedCachePolicy.commit(
            writeDurably = {
                prefs.edit().remove(KEY_SIGNED_RESPONSE).commit()
            },
        )
    }

    /**
     * Besides publishing the manifest, removes every legacy signed key, so after a disk write the
     * legacy state no longer exists. apply() is asynchronous and reports no error.
     */
    private fun publishSignedProjection(manifest: DomainManifest) {
        prefs.edit()
            .putString(KEY_MANIFEST, json.encodeToString(DomainManifest.serializer(), manifest))
            .remove(KEY_SIGNED_RESPONSE)
            .remove(KEY_SIGNED_FLOOR)
            .remove(KEY_SIGNED_FLOOR_AUTHORITY)
            .remove(KEY_SIGNED_FLOOR_TRUST_DIGEST)
            .remove(KEY_SIGNED_REVOKED_VERSIONS)
            .remove(KEY_SIGNED_MINIMUM_VERSION)
            .remove(KEY_SIGNED_RESPONSE_SHA256)
            .apply()
    }

    private fun readLegacySignedResponse(): AppDomainsResponse? =
        prefs.getString(KEY_SIGNED_RESPONSE, null)?.let {
            runCatching {
                // Returns from readLegacySignedResponse directly when the stored text fails the
                // wire check.
                val strict = CommunityStrictJsonWire.decodeText(it) ?: return null
                strictCommunityJson.decodeFromString(AppDomainsResponse.serializer(), strict)
            }.getOrNull()
        }

    /**
     * Reads in DEFAULT_BUFFER_SIZE chunks and gives up as soon as the running total passes the
     * cap: 524288 bytes are accepted, 524289 give null. The total stops at one chunk past the cap,
     * so it cannot overflow.
     */
    private fun readCapped(input: java.io.InputStream): ByteArray? {
        val output = ByteArrayOutputStream(DEFAULT_BUFFER_SIZE * 2)
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var total = 0
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return output.toByteArray()
            total += read
            if (total > MAX_SIGNED_RECORD_BYTES) return null
            output.write(buffer, 0, read)
        }
    }

    private fun readSignedDiskRecord(): CommunitySignedDiskRecord? {
        // A missing file, an I/O error or an oversized file all end as null.
        val bytes = runCatching {
            signedAtomicFile.openRead().use(::readCapped)
        }.getOrNull() ?: return null
        val text = CommunityStrictJsonWire.decode(bytes) ?: return null
        return runCatching {
            strictCommunityJson.decodeFromString(CommunitySignedDiskRecord.serializer(), text)
        }.getOrNull()?.takeIf(::isValidSignedDiskRecord)
    }

    /**
     * NOFOLLOW_LINKS makes a symbolic link count as present even when its target is missing, so it
     * is treated as an unreadable record.
     */
    private fun signedRecordExistsNoFollow(): Boolean =
        Files.exists(signedRecordFile.toPath(), LinkOption.NOFOLLOW_LINKS)

    /**
     * Revocations must be positive and strictly ascending. The minimum version must lie in
     * 2..floorVersion, so a record with floor 1 is never valid. Response and projection are either
     * both null or both present; when present, both must carry the floor version and the same
     * authority fields as the record, and the response must re-hash to responseSha256.
     */
    private fun isValidSignedDiskRecord(record: CommunitySignedDiskRecord): Boolean =
        record.schemaVersion == SIGNED_RECORD_SCHEMA_VERSION &&
            record.floorVersion > 0 &&
            AUTHORITY_ID.matches(record.authorityId) &&
            SHA256.matches(record.trustBundleSha256) &&
            SHA256.matches(record.responseSha256) &&
            record.revokedKeyVersions.none { it <= 0 } &&
            record.revokedKeyVersions.toSet().size == record.revokedKeyVersions.size &&
            record.revokedKeyVersions.zipWithNext().all { (left, right) -> right > left } &&
            record.minimumManifestVersion in 2..record.floorVersion &&
            (record.response == null) == (record.projection == null) &&
            (
                record.response == null ||
                    record.projection != null &&
                    record.projection.communityAuthority != null &&
                    record.response.manifestVersion == record.floorVersion &&
                    record.projection.version == record.floorVersion &&
                    record.projection.communityAuthority.authorityId == record.authorityId &&
                    record.projection.communityAuthority.trustBundleSha256 == record.trustBundleSha256 &&
                    record.projection.communityAuthority.revokedKeyVersions == record.revokedKeyVersions &&
                    record.projection.communityAuthority.minimumManifestVersion == record.minimumManifestVersion &&
                    sha256(strictCommunityJson.encodeToString(AppDomainsResponse.serializer(), record.response)) ==
                    record.responseSha256
                )

    private fun writeSignedDiskRecord(record: CommunitySignedDiskRecord): Boolean {
        val bytes = strictCommunityJson
            .encodeToString(CommunitySignedDiskRecord.serializer(), record)
            .toByteArray(Charsets.UTF_8)
        // Uses the same cap as readCapped, so any record written can be read back.
        if (bytes.isEmpty() || bytes.size > MAX_SIGNED_RECORD_BYTES) return false
        signedRecordFile.parentFile?.mkdirs()
        // If the write cannot be started, no temporary file needs cleanup.
        val output = runCatching { signedAtomicFile.startWrite() }.getOrElse { return false }
        return runCatching {
            output.write(bytes)
            output.flush()
            // Syncs the descriptor so the bytes reach storage before finishWrite replaces the old
            // file.
            output.fd.sync()
            signedAtomicFile.finishWrite(output)
            true
        }.getOrElse {
            // failWrite discards the partial file and leaves the previous record in place; its own
            // failure is ignored.
            runCatching { signedAtomicFile.failWrite(output) }
            false
        }
    }

    /**
     * Callers must hold CACHE_WRITE_LOCK; apply() is asynchronous.
     */
    private fun putUnchecked(manifest: DomainManifest) {
        prefs.edit()
            .putString(KEY_MANIFEST, json.encodeToString(DomainManifest.serializer(), manifest))
            .apply()
    }

    /**
     * "3,7,12" gives [3, 7, 12]; "7,3", "3,3", "03" or "1,,2" give null. A ten-digit value such as
     * 9999999999 passes the regex but overflows toIntOrNull, which also gives null.
     */
    private fun parseRevocations(raw: String): List<Int>? {
        if (raw.isEmpty()) return emptyList()
        val parsed = raw.split(',').map {
            // These returns leave parseRevocations itself because map is inline.
            if (!POSITIVE_INT.matches(it)) return null
            it.toIntOrNull() ?: return null
        }
        if (parsed.toSet().size != parsed.size ||
            parsed.zipWithNext().any { (left, right) -> right <= left }
        ) return null
        return parsed
    }

    /**
     * Produces 64 lowercase hex characters, the form the SHA256 regex checks.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * SharedPreferences keeps listeners only weakly, so the listener stays registered only while
     * the caller holds the returned unsubscribe function, which captures it.
     */
    fun observe(onManifestChanged: () -> Unit): () -> Unit {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                KEY_MANIFEST -> onManifestChanged()
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    companion object {
        private const val PREFS = "h5_shell_manifest"
        private const val KEY_MANIFEST = "manifest_json"
        private const val KEY_SIGNED_RESPONSE = "community_signed_response_json"
        private const val KEY_SIGNED_FLOOR = "community_signed_manifest_floor"
        private const val KEY_SIGNED_FLOOR_AUTHORITY = "community_signed_floor_authority"
        private const val KEY_SIGNED_FLOOR_TRUST_DIGEST = "community_signed_floor_trust_digest"
        private const val KEY_SIGNED_REVOKED_VERSIONS = "community_signed_revoked_versions"
        private const val KEY_SIGNED_MINIMUM_VERSION = "community_signed_minimum_manifest_version"
        private const val KEY_SIGNED_RESPONSE_SHA256 = "community_signed_response_sha256"
        private const val SIGNED_RECORD_FILE = "community_signed_cache_v1.json"
        /**
         * 512 KiB, i.e. 524288 bytes, for both reading and writing the record file.
         */
        private const val MAX_SIGNED_RECORD_BYTES = 512 * 1024
        private const val SIGNED_RECORD_SCHEMA_VERSION = 1
        private val POSITIVE_INT = Regex("^[1-9][0-9]{0,9}$")
        private val AUTHORITY_ID = Regex("""^community\.shell\.[a-z0-9][a-z0-9._-]*\.v[1-9][0-9]*$""")
        private val SHA256 = Regex("^[a-f0-9]{64}$")
        /**
         * Lives in the companion, so every ManifestStore in the process shares it.
         */
        private val CACHE_WRITE_LOCK = Any()
    }
}
