package telvoto.revival;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The job scheduler as Robolectric gives it, keeping each piece of work enqueued for a JobIntentService, so a test can
 * hand it to the service's onHandleWork as the system would (Robolectric runs no jobs). Add it to the test's @Config.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class EnqueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static final List<Intent> WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        WORK.add(work.getIntent());
        return super.enqueue(job, work);
    }
}
