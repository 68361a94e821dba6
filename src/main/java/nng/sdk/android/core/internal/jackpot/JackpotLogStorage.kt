/*
 * The log events waiting to be sent, kept in the app's private preferences in the order they were
 * added. Adding one schedules JackpotLogCollectJobService with the job scheduler, which sends them
 * once a network is there.
 */
package nng.sdk.android.core.internal.jackpot

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import app.api.gson.GsonHolder
import app.config.NngSdkConfig
import com.navercorp.nng.android.core.api.entity.JackpotBody
import com.navercorp.nng.android.core.jackpot.JackpotLogCollectJobService

class JackpotLogStorage private constructor() {

    private val preferences
        get() = NngSdkConfig.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun add(log: JackpotBody) {
        val next = preferences.getLong(KEY_NEXT, 0)
        preferences.edit()
            .putString(LOG_PREFIX + String.format("%019d", next), GsonHolder.feedGson.toJson(log))
            .putLong(KEY_NEXT, next + 1)
            .apply()
        schedule(NngSdkConfig.context)
    }

    /**
     * The oldest waiting events, at most limit of them, each with the key that removes it.
     */
    @Synchronized
    fun peek(limit: Int): List<Pair<String, JackpotBody>> {
        return preferences.all.keys.filter { it.startsWith(LOG_PREFIX) }.sorted().take(limit).map {
            it to GsonHolder.feedGson.fromJson(preferences.getString(it, null), JackpotBody::class.java)
        }
    }

    @Synchronized
    fun remove(keys: Collection<String>) {
        val editor = preferences.edit()
        keys.forEach { editor.remove(it) }
        editor.apply()
    }

    private fun schedule(context: Context) {
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, JackpotLogCollectJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }

    companion object {
        const val JOB_ID = 0x4e4e47
        private const val FILE_NAME = "nng_jackpot_log"
        private const val KEY_NEXT = "next"
        private const val LOG_PREFIX = "log_"

        private val instance = JackpotLogStorage()

        @JvmStatic
        fun getInstance(): JackpotLogStorage = instance
    }
}
