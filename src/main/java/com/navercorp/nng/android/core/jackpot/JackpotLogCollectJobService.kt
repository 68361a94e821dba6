/*
 * Runs as a JobScheduler job that sends stored log data by submitting SendTask runs to a
 * single-thread executor. A start that arrives while a task is in flight goes into sendWaitQueue
 * instead. On each onSendCompleted callback, one queued entry triggers another SendTask. An empty
 * queue shuts the executor down and calls jobFinished with the most recent parameters.
 */
package com.navercorp.nng.android.core.jackpot

import core.api.module.log.NngLogger
import nng.sdk.android.core.internal.jackpot.JackpotLogStorage
import nng.sdk.android.core.internal.jackpot.SendTask
import nng.sdk.android.core.internal.jackpot.SendTaskListener

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class JackpotLogCollectJobService: JobService(), SendTaskListener {

    private val logger = NngLogger.getLogger("JackpotLogCollectJobService")

    /**
     * Non-null while a send is in progress. onStartJob uses it to choose between starting a task
     * and queuing a marker.
     */
    private var sendTask: SendTask? = null
    private lateinit var  jobParameters : JobParameters

    private var workExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val sendWaitQueue = ConcurrentLinkedQueue<PendingSendItem>()

   /**
    * Holds no data. Each instance only counts one deferred start request.
    */
   inner class PendingSendItem()

    fun startSendTask(){
        logger.debug("JackpotLog start SendTask.")

        val taskKey = System.currentTimeMillis()
        val sendTask = SendTask(taskKey, JackpotLogStorage.getInstance(), this)

        // stopSendService and onStopJob shut the executor down, so a new one must be created
        // before submitting again.
        if (workExecutor.isShutdown || workExecutor.isTerminated) {
            workExecutor = Executors.newSingleThreadExecutor()
        }
        workExecutor.submit(sendTask)
        this.sendTask = sendTask
    }

    override fun onSendCompleted(taskKey: Long) {
        logger.debug("JackpotLog Send Completed. Task key=%s,SendWaitQueue Size=%s ", taskKey, sendWaitQueue.size)

        // Each completion removes one marker and starts one more task, so three deferred starts
        // give three more sends before the job finishes.
        if (sendWaitQueue.isEmpty() || sendWaitQueue.poll() == null) {
            stopSendService()
        } else {
            startSendTask()
        }
    }

    fun stopSendService() {
        logger.debug("JackpotLog stop SendService.")

        sendTask = null
        workExecutor.shutdown()
        // Uses the parameters saved by the latest onStartJob. Passing false asks for no
        // reschedule.
        jobFinished(jobParameters, false)
    }

    /**
     * The system has determined that this job needs to be run. Start it up.
     * @param params Parameters specifying info about this job, including the extras bundle you
     * optionally provided at job-creation time.
     * @return True if your service will continue running, using a separate thread
     */
    override fun onStartJob(params: JobParameters): Boolean {
        jobParameters = params
        if (sendTask == null) {
            startSendTask()
        } else {
            sendWaitQueue.add(PendingSendItem())
            logger.debug("JackpotLog add SendWaitQueue. size=%s", sendWaitQueue.size)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        logger.debug("JackpotLog stop by system.")
        // shutdown lets a task that is already running finish but accepts no new ones. Queued
        // markers stay in place.
        sendTask = null
        workExecutor.shutdown()
        return false
    }
}
