/*
 * Runs a WorkManager job that reads the realm, signing keys and current manifest, then passes
 * three callbacks to BackgroundDomainRefreshPolicy.dispatch: one that probes endpoints for a live
 * host, one that fetches and verifies a domain envelope from a base host, and one that falls back
 * to RallyRescue. Callbacks report their outcome as a WorkManager Result. A retry from doWork
 * triggers the configured backoff, while success or failure ends the run. Signed-community
 * candidates are stored through putSignedIfNewer, using the manifest version read at the start as
 * the baseline. Other realms use putIfNewer. enqueuePeriodic schedules the job every six hours.
 */
package com.h5.shell.runtime

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.h5.shell.protocol.ManifestCodec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Periodically re-dispatches the current manifest (only for realms that
 * [ShellRealmPolicy] allows a remote refresh) and verifies + persists any
 * newer manifest an endpoint or the rescue path offers.
 *
 * The task runs under the process-wide [ManifestRefreshCoordinator] mutex so
 * it is mutually exclusive with the in-process dispatch/refresh paths.
 */
class DomainRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Runs on the IO dispatcher because the store, config and network calls below may block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val realm = try {
            ShellRealm.requireKnown("community_signed")
        } catch (error: Throwable) {
            // Unlike retry, failure is not rerun with backoff, so a realm that requireKnown
            // rejects does not loop.
            return@withContext Result.failure()
        }
        if (!ShellRealmPolicy.supportsRemoteManifestRefresh(realm)) {
            // Realms without remote refresh report success, so the periodic schedule continues
            // without backoff.
            return@withContext Result.success()
        }
        // Store, keys and manifest are read only after the lock is held, so they reflect any
        // locked refresh that has already finished.
        ManifestRefreshCoordinator.mutex.withLock {
            val store = ManifestStore(applicationContext)
            val keys = ShellConfig.signingKeys(applicationContext)
            val manifest = ShellConfig.currentManifest(applicationContext)

            // The Result from dispatch becomes the Result of doWork, and fetchFrom and rescue each
            // return their own Result.
            BackgroundDomainRefreshPolicy.dispatch(
                current = manifest,
                firstAlive = { endpoint ->
                    DomainProber.firstAlive(
                        manifest = endpoint,
                        strictSiteKey = realm == ShellRealm.COMMUNITY_SIGNED,
                    )
                },
                fetchFrom = accept@{ base ->
                    val response = ShellHttp.fetchDomains(
                        host = base,
                        strictCommunity = realm == ShellRealm.COMMUNITY_SIGNED,
                    ) ?: return@accept Result.retry()
                    // A null fetch has already returned retry. accept is given the keys, the
                    // envelope, the start-of-run manifest and the reported manifestVersion, and
                    // only Accept and Rejected are handled.
                    when (
                        val result = ManifestCodec.accept(
                            keys, response.envelope, manifest, response.manifestVersion,
                        )
                    ) {
                        is ManifestCodec.Result.Accept -> {
                            if (realm == ShellRealm.COMMUNITY_SIGNED) {
                                if (
                                    !store.putSignedIfNewer(
                                        response = response,
                                        manifest = result.manifest,
                                        verifiedBaselineVersion = manifest.version,
                                    )
                                ) {
                                    // Not stored: succeed only if the live manifest already covers the candidate.
                                    val latest = ShellConfig.currentManifest(applicationContext)
                                    // Retry unless the live manifest has the same siteKey, a
                                    // non-null communityAuthority and a version at least as high
                                    // as the candidate's. For example, a candidate at 12 succeeds
                                    // against live 12 and retries against live 11.
                                    if (
                                        latest.siteKey != result.manifest.siteKey ||
                                        latest.communityAuthority == null ||
                                        latest.version < result.manifest.version
                                    ) {
                                        return@accept Result.retry()
                                    }
                                }
                            } else {
                                // The return value is ignored, so a manifest that is not newer
                                // still ends as success.
                                store.putIfNewer(result.manifest)
                            }
                            // A Rejected envelope also succeeds, so rejection is not retried.
                            Result.success()
                        }
                        is ManifestCodec.Result.Rejected -> Result.success()
                    }
                },
                rescue = {
                    RallyRescue.rescueVerified(keys, manifest) { candidate ->
                        if (realm != ShellRealm.COMMUNITY_SIGNED) {
                            // Outside the signed-community realm, every verified rescue candidate
                            // is acceptable.
                            true
                        } else {
                            // Signed storage needs the response, so candidates without one are
                            // refused.
                            val response = candidate.response ?: return@rescueVerified false
                            // Uses the same response, manifest and baseline as the
                            // putSignedIfNewer call below, so the filter matches the eventual
                            // write.
                            store.canStoreSignedCandidate(
                                response = response,
                                manifest = candidate.manifest,
                                verifiedBaselineVersion = manifest.version,
                            )
                        }
                    }?.let { accepted ->
                        val response = accepted.response
                        // A null from rescueVerified skips storing. Either way, rescue returns
                        // retry regardless of whether anything was stored.
                        if (realm == ShellRealm.COMMUNITY_SIGNED && response != null) {
                            store.putSignedIfNewer(response, accepted.manifest, manifest.version)
                        } else {
                            // Non-community realms, and rescued candidates without a response, use
                            // putIfNewer.
                            store.putIfNewer(accepted.manifest)
                        }
                    }
                    Result.retry()
                },
            )
        }
    }

    companion object {
        /**
         * Keys the unique periodic work, so changing it creates a second schedule instead of
         * matching the existing one.
         */
        private const val UNIQUE_NAME = "h5-shell-domain-refresh"

        fun enqueuePeriodic(context: Context) {
            // Runs every six hours, only when a network is connected. Retries back off
            // exponentially from 15 minutes, doubling to 30, then 60.
            val request = PeriodicWorkRequestBuilder<DomainRefreshWorker>(6, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an already scheduled job untouched, so repeated calls do not reset its
            // period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
