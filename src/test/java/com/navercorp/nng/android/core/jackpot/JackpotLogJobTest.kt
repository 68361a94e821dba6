/*
 * Checks that JackpotLogStorage's queue is sent by JackpotLogCollectJobService when it runs as the
 * scheduled job. The tests rely on storage.add leaving a job pending under
 * JackpotLogStorage.JOB_ID. runScheduledJob finds that job, starts the service with hand-made
 * JobParameters, and waits until the service reports it has finished. Sent logs are read from
 * standIns.lounge, which is stopped after each test.
 */
package com.navercorp.nng.android.core.jackpot

import android.app.job.JobParameters
import android.app.job.JobScheduler
import app.api.LoungeStandIns
import app.api.LoungeStandIns.Companion.await
import com.navercorp.nng.android.core.api.entity.JackpotBody
import nng.sdk.android.core.internal.jackpot.JackpotLogStorage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JackpotLogJobTest {
    private val standIns = LoungeStandIns()
    /**
     * The storage is a single shared instance whose contents outlive each test. Every test
     * therefore leaves the queue empty, either by sending its logs or by removing them.
     */
    private val storage = JackpotLogStorage.getInstance()

    @After
    fun stop() = standIns.stop()

    /** Runs the job the scheduler holds, as the system would, until it reports finished. */
    private fun runScheduledJob(): Boolean {
        val scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)!!
        // The !! fails the test if nothing was scheduled under JOB_ID.
        val job = scheduler.getPendingJob(JackpotLogStorage.JOB_ID)!!
        assertEquals(JackpotLogCollectJobService::class.java.name, job.service.className)
        // JobParameters has no public constructor, so the one with 13 parameters is chosen by
        // reflection and given only the job id. single throws unless exactly one such constructor
        // exists.
        val params = JobParameters::class.java.declaredConstructors.single { it.parameterCount == 13 }
            .newInstance(null, null, job.id, null, null, null, 0, false, false, false, null, null, null) as JobParameters
        val service = Robolectric.buildService(JackpotLogCollectJobService::class.java).create().get()
        // A true result means the work goes on in the background. The await below waits until the
        // service calls jobFinished, which the shadow records.
        val continues = service.onStartJob(params)
        await { shadowOf(service).isJobFinished }
        return continues
    }

    @Test
    fun storedLogsAreSentByTheScheduledJob() {
        storage.add(JackpotBody("init", mapOf("count" to 1)))
        storage.add(JackpotBody("login", mapOf("lounge_id" to "lounge-7")))
        assertTrue(runScheduledJob())
        val sent = standIns.lounge.jackpotLogs
        assertEquals(listOf("init", "login"), sent.map { it.get("eventName").asString })
        // toString on the JSON number gives "1". A string value would give "\"1\"", so this shows
        // the count was sent as a number.
        assertEquals("1", sent[0].getAsJsonObject("params").get("count").toString())
        assertEquals("/jackpotlog/v1/logs", standIns.lounge.takeRequest().path)
        // Logs that were sent have been removed from the queue.
        assertTrue(storage.peek(10).isEmpty())
    }

    @Test
    fun emptyQueueFinishesWithoutSending() {
        storage.add(JackpotBody("init", emptyMap()))
        // peek returns pairs whose first value is the id that remove takes. Adding and then
        // removing leaves a job scheduled over an empty queue.
        storage.remove(storage.peek(10).map { it.first })
        runScheduledJob()
        assertEquals(0, standIns.lounge.jackpotLogs.size)
    }

    @Test
    fun failedSendKeepsTheLogs() {
        storage.add(JackpotBody("init", emptyMap()))
        // With the lounge shut down the send fails, and the single log must stay queued.
        standIns.lounge.shutdown()
        runScheduledJob()
        assertEquals(1, storage.peek(10).size)
        // Clears the kept log, because the storage is shared with the other tests.
        storage.remove(storage.peek(10).map { it.first })
    }
}
