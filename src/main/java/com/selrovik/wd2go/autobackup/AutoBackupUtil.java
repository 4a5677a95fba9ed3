/*
 * Registers and cancels the single auto-backup job, identified by AUTO_BACK_UP_ID, with the
 * platform JobScheduler. scheduleJob builds a job for AutoBackupJobSchedulerService that fires on
 * image or video media store changes, with its network requirement taken from AutoBackupManager.
 * It submits the job only when none with that id is pending. isJobServiceOn answers that question
 * and also refreshes the shared static scheduler, which stopJob then uses to cancel.
 */
package com.selrovik.wd2go.autobackup;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.provider.MediaStore;

import com.selrovik.wd2go.GlobalConstant;
import com.selrovik.wd2go.autobackup.service.AutoBackupJobSchedulerService;
import com.selrovik.wd2go.util.Log;

import java.util.List;

@TargetApi(Build.VERSION_CODES.N)
public class AutoBackupUtil {
	private final static String TAG = Log.getTag(AutoBackupUtil.class);
	private static JobScheduler scheduler = null;

	public static void scheduleJob(Context context, Intent intent) {
		Log.d(TAG, "AutoBackupUtil scheduleJob ");
		// The triggering intent's action reaches the service in the job extras under
		// JobSchedulerAction; a null intent sends an empty string.
		String intentAction = (intent != null) ? intent.getAction() : "";
		PersistableBundle persistableBundle = new PersistableBundle();
		persistableBundle.putString("JobSchedulerAction", intentAction);
		ComponentName componentName = new ComponentName(context,
				AutoBackupJobSchedulerService.class);
		JobInfo.Builder builder = new JobInfo.Builder(GlobalConstant.AutoBackup.AUTO_BACK_UP_ID, componentName); // The JobInfo Builder.
		builder.setMinimumLatency(GlobalConstant.AutoBackup.MIN_LATENCY);
        builder.setOverrideDeadline(GlobalConstant.AutoBackup.MAX_OVERIDE_DEADLINE_LIMIT);
		// Flag 1 is FLAG_NOTIFY_FOR_DESCENDANTS, so changes to items below each content URI also
		// trigger the job.
		builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
		builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1));
		builder.setExtras(persistableBundle);
		int backupNetWorkSetting = AutoBackupManager.getBackupNetWorkSetting(context);
		// Only WIFI_ONLY requires an unmetered network; MOBILE_DATA and any other stored value
		// allow any connection.
		if (backupNetWorkSetting == AutoBackupManager.WIFI_ONLY) {
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
		} else {
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		}

		// Schedule the job.
		scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// A pending job is left untouched, so a changed network setting only applies to a job
		// scheduled after the pending one is gone.
		if(!isJobServiceOn(context)){
			Log.d(TAG, "JobScheduler is not running so starting ");
			scheduler.schedule(builder.build());
		} else {
			Log.d(TAG, "JobScheduler is already running so not starting ");
		}
	}

	/**
	 * @return {@code true} if this service's job has been scheduled.
	 */
	public static boolean isJobServiceOn(Context context) {
		scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		boolean hasBeenScheduled = false ;
		if (scheduler != null) {
			List<JobInfo> allJobs = scheduler.getAllPendingJobs() ;
			if(allJobs != null){
				for ( JobInfo jobInfo : allJobs ) {
					if ( jobInfo.getId() == GlobalConstant.AutoBackup.AUTO_BACK_UP_ID ) {
						hasBeenScheduled = true ;
						break ;
					}
				}
			}
		}

		return hasBeenScheduled ;
	}

	public static void stopJob(Context context) {
		if (isJobServiceOn(context)) {
			// Relies on isJobServiceOn having just set scheduler; with no pending job nothing is
			// cancelled.
			scheduler.cancel(GlobalConstant.AutoBackup.AUTO_BACK_UP_ID);
			Log.d(TAG, "Stopping JobScheduler");
		}
	}
}
