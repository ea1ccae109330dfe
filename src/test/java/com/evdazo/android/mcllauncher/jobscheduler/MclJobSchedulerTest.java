package com.evdazo.android.mcllauncher.jobscheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.agent.BackgroundEngineHelper;
import com.evdazo.android.agent.BackgroundEngineService;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.intent.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task parameters from the system .dpf file become JobScheduler jobs for the engine's job service.
 */
@RunWith(RobolectricTestRunner.class)
public class MclJobSchedulerTest {

    private Application app;
    private JobScheduler jobScheduler;
    private ComponentName jobService;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        jobScheduler = app.getSystemService(JobScheduler.class);
        FileUtils.clearSavedLocation();
        // a new process: the engine and the scheduler start again
        Field started = BackgroundEngineHelper.class.getDeclaredField("ENGINE_STARTED");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(null)).set(false);
        Field scheduler = MclJobScheduler.class.getDeclaredField("mclJobScheduler");
        scheduler.setAccessible(true);
        scheduler.set(null, null);
        // The engine's job service exists only once a test registers it, which stands for the
        // engine being installed.
        jobService = new ComponentName(Const.getEnginePackageName(), "com.evdazo.android.jobscheduler.MclJobEngineService");
        File system = new File(FileUtils.getMCLRootDirectory(), "system");
        system.mkdirs();
        // interval counts minutes: 30 gives 30 * 60000 ms. SYNC has no interval and gets 60
        // minutes. backoffPolicy L gives linear back-off.
        Files.write(new File(system, "_.dpf").toPath(), ("[TASK]\nappCode=INV, SYNC\n"
                + "[TASKPARAM.INV]\ninterval=30\nnetworkType=UNMETERED\ncharging=Y\nbackoffDelay=60000\nbackoffPolicy=L\nSkipTaskWhenAppRunning=Y\n"
                + "[TASKPARAM.SYNC]\nappsdir=sysapps/sync\ndeviceIdle=Y\nbackoffDelay=60000\n").getBytes(StandardCharsets.UTF_8));
    }

    private void startService() {
        Robolectric.buildService(BackgroundEngineService.class).create();
        // Scheduling runs on the main looper after create, so the looper is idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void taskParametersBecomeScheduledJobsWithTheirConstraints() {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(jobService);
        startService();

        assertEquals(2, jobScheduler.getAllPendingJobs().size());
        // Job ids follow the appCode order: INV is 0 and SYNC is 1.
        JobInfo inventory = jobScheduler.getPendingJob(0);
        assertEquals(jobService, inventory.getService());
        assertEquals("INV", inventory.getExtras().getString("app_code"));
        // INV has no appsdir and gets the apps directory. SYNC's appsdir is resolved against the
        // root directory.
        assertEquals(FileUtils.getMclAppsDirectory().getAbsolutePath(), inventory.getExtras().getString("apps_dir"));
        assertEquals("Y", inventory.getExtras().getString("SkipTaskWhenAppRunning"));
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, inventory.getNetworkType());
        assertTrue(inventory.isRequireCharging());
        assertEquals(30 * 60000L, inventory.getIntervalMillis());
        assertEquals(JobInfo.BACKOFF_POLICY_LINEAR, inventory.getBackoffPolicy());
        assertEquals(60000L, inventory.getInitialBackoffMillis());

        JobInfo sync = jobScheduler.getPendingJob(1);
        assertEquals("SYNC", sync.getExtras().getString("app_code"));
        assertEquals(new File(FileUtils.getMCLRootDirectory(), "sysapps/sync").getAbsolutePath(), sync.getExtras().getString("apps_dir"));
        assertTrue(sync.isRequireDeviceIdle());
        // Without networkType, the job needs no network.
        assertEquals(JobInfo.NETWORK_TYPE_NONE, sync.getNetworkType());
        assertEquals(60 * 60000L, sync.getIntervalMillis());
        // JobInfo.Builder refuses back-off criteria on a device-idle job, so SYNC's backoffDelay
        // is not applied.
        assertFalse("an idle job has no back-off", sync.getInitialBackoffMillis() == 60000L);
    }

    @Test
    public void theJobsAreScheduledWhenTheEngineIsInstalledLater() {
        startService();
        // Without the engine's job service, nothing is scheduled.
        assertEquals(0, jobScheduler.getAllPendingJobs().size());

        shadowOf(app.getPackageManager()).addServiceIfNotPresent(jobService);
        // ACTION_PACKAGE_ADDED for the engine package triggers the scheduling.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Const.getEnginePackageName())));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, jobScheduler.getAllPendingJobs().size());
    }

    @Test
    public void unchangedParametersDoNotRescheduleChangedOnesDo() {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(jobService);
        startService();
        JobInfo scheduled = jobScheduler.getPendingJob(0);

        // the service starts again in the same process
        startService();
        // The same JobInfo object means the job was not scheduled again.
        assertSame(scheduled, jobScheduler.getPendingJob(0));

        // A changed parameter reschedules the job with its new value: 120 minutes is 120 * 60000
        // ms.
        MclEngineProxy.GetParameterService().Set("TASKPARAM.INV.interval", "120");
        startService();
        assertNotSame(scheduled, jobScheduler.getPendingJob(0));
        assertEquals(120 * 60000L, jobScheduler.getPendingJob(0).getIntervalMillis());
    }
}
