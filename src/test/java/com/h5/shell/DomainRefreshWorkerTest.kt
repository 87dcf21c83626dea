/*
 * Runs DomainRefreshWorker through TestListenableWorkerBuilder against CommunitySite three times
 * and checks each Result. The first run succeeds once an envelope is fetched and judged. The
 * second retries when the domains path fails. The third retries again after both origins fail and
 * the rally host is asked.
 */
package com.h5.shell

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import com.h5.shell.host.CommunitySite
import com.h5.shell.runtime.DomainRefreshWorker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The background refresh, run as WorkManager runs a worker, against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
class DomainRefreshWorkerTest {
    /**
     * Builds a new worker on each call and blocks on startWork's future, so the runs are
     * sequential and share only the site's state.
     */
    private fun runWorker(): Result =
        TestListenableWorkerBuilder<DomainRefreshWorker>(RuntimeEnvironment.getApplication()).build().startWork().get()

    @Test
    fun succeedsOnAJudgedEnvelopeAndRetriesWhenNothingCameBack() {
        CommunitySite.start().use { site ->
            // The envelope verifies and is judged (ManifestCodec refuses it, as the blanked authority
            // literals make it): the work is done until next period.
            assertEquals(Result.success(), runWorker())
            assertEquals(1, site.domainFetches("app-links.example"))
            // With the domains path answering 500, no envelope comes back, and the worker reports
            // retry instead of success.
            site.answer("app-links.example", 500, "/app/v1/domains")
            assertEquals(Result.retry(), runWorker())
            site.answer("app-links.example", 503)
            site.answer("mirror.example", 503)
            assertEquals(Result.retry(), runWorker())
            // Across all three runs there is one rally fetch in total, made after both origin
            // hosts answer 503.
            assertEquals(1, site.domainFetches("rally.example"))
        }
    }
}
