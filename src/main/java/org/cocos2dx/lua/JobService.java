/*
 * Job service that accepts no work: onStartJob returns false, so the system treats each job as
 * already finished.
 */
package org.cocos2dx.lua;

import android.app.job.JobParameters;

public class JobService extends android.app.job.JobService {

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    return false;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false;
  }
}
