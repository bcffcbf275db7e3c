/*
 * Runs MainRoutine's work under Robolectric with a registered user, fine location permission and a
 * DhcpInfo set on WifiManager. It then reads back the lines the routine wrote to main_routine.log.
 * The first test follows the routine from scheduling onward. schedule sets an alarm, and firing it
 * leaves a pending JobScheduler job for MainRoutine. The work then refreshes the clock offset,
 * fills Environment's server and MAC, connects automatically, records the log time and sends
 * queued logs of both types. The second test shows the automatic connection needs both an active
 * WiFi network and the setting turned on.
 */
package br.com.nordenia.wifinacidade.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import br.com.nordenia.wifinacidade.Harness;
import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.dao.NetworkLogDao;
import br.com.nordenia.wifinacidade.dao.Preferences;
import br.com.nordenia.wifinacidade.dao.Settings;
import br.com.nordenia.wifinacidade.domain.NetworkLog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainRoutineTest {

    private Application app;

    @Before
    public void setUp() {
        Environment.clear();
        app = (Application) Harness.context();
        Harness.registerUser();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
    }

    /**
     * Each call replaces the active network, which lets one test switch from WiFi to mobile
     * between runs.
     */
    private void onNetwork(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the routine's work and returns the lines it wrote to main_routine.log. */
    private String runRoutine() throws Exception {
        File log = new File(app.getFilesDir(), "main_routine.log");
        // The old log is deleted so the returned text comes only from this run; readAllBytes
        // throws if the routine writes nothing.
        log.delete();
        // onHandleWork is called right after create(), so the work runs synchronously on the test
        // thread.
        Robolectric.buildService(MainRoutine.class).create().get().onHandleWork(new Intent());
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }
    @Test
    public void alarmEnqueuesTheRoutineWhichSyncsConnectsAndSendsTheLogs() throws Exception {
        MainRoutine.schedule(app);
        // Fires the alarm's PendingIntent; idling the main looper lets the resulting broadcast run
        // and enqueue the job.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(MainRoutine.JOB_ID);
        assertEquals(MainRoutine.class.getName(), job.getService().getClassName());

        onNetwork(ConnectivityManager.TYPE_WIFI);
        // An offset of one hour: ending below 61 seconds shows the routine refreshed it from the
        // server.
        Preferences.getSharedPreferences(app).edit().putLong("DIFF_TIMESTAMP_SERVER", 3600000L).commit();
        NetworkLogDao dao = new NetworkLogDao().open();
        // One log of each type is queued so that both sending paths must run for the counts to
        // reach zero.
        dao.insert(new NetworkLog("{\"log_tipo\":1}", 1));
        dao.insert(new NetworkLog("{\"networks\":[]}", 2));
        dao.close();

        String lines = runRoutine();

        assertTrue(Math.abs(Preferences.getDiffTimestampServer(app)) < 61000);
        assertEquals("srv01", Environment.server);
        assertTrue(Environment.mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(Environment.isWiFinaCidade());
        assertTrue(lines, lines.contains("Iniciando rotina principal"));
        assertTrue(lines, lines.contains("Conexao automatica realizada com sucesso"));
        assertTrue(Preferences.getLastLogCollected(app) > 1);
        assertEquals(0, Harness.queuedLogs(1));
        assertEquals(0, Harness.queuedLogs(2));
    }

    @Test
    public void connectsAutomaticallyOnlyOnWifiWithTheSettingOn() throws Exception {
        onNetwork(ConnectivityManager.TYPE_WIFI);
        // With WiFi active but the setting off, the routine still logs its connection step but no
        // automatic connection line; the mobile run gives the same result with the setting on.
        Settings.storeAutomaticConnection(app, false);
        String lines = runRoutine();
        assertTrue(lines, lines.contains("Conectando o usuario ao WiFi na Cidade"));
        assertFalse(lines, lines.contains("Conexao automatica"));

        onNetwork(ConnectivityManager.TYPE_MOBILE);
        Settings.storeAutomaticConnection(app, true);
        lines = runRoutine();
        assertTrue(lines, lines.contains("Conectando o usuario ao WiFi na Cidade"));
        assertFalse(lines, lines.contains("Conexao automatica"));
    }
}
