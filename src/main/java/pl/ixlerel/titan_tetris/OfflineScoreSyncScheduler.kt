/*
 * Registers a persisted JobScheduler job that runs OfflineScoreSyncService once any network is
 * available. A job that asks to be rescheduled is retried with exponential backoff starting at 30
 * seconds. Scheduling again with the same job ID replaces the pending job.
 */
package pl.ixlerel.titan_tetris

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object OfflineScoreSyncScheduler {
    private const val JOB_ID = 0x54_49_54_52

    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        val job = JobInfo.Builder(
            JOB_ID,
            ComponentName(context, OfflineScoreSyncService::class.java)
        )
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        scheduler.schedule(job)
    }
}
