/*
 * Runs a periodic background routine: schedule sets an inexact repeating alarm, whose broadcast
 * reaches ScheduleReceiver, which enqueues the work to onHandleWork. When connected, each pass
 * refreshes the server time difference and checks local information. If that succeeds, it tries an
 * automatic WiFi connection. It then collects and sends a location log about once per
 * LOG_COLLECTION_INTERVAL and sends error reports. Progress is written to main_routine.log.
 */
package br.com.nordenia.wifinacidade.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;

import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.dao.Preferences;
import br.com.nordenia.wifinacidade.dao.Settings;
import br.com.nordenia.wifinacidade.dao.WCWebService;
import br.com.nordenia.wifinacidade.util.Common;

import org.json.JSONObject;

public class MainRoutine extends JobIntentService {
    /**
     * Thirty minutes in milliseconds. It is both the alarm period when automatic connection is off
     * and the divisor for the log-collection throttle.
     */
    private static long LOG_COLLECTION_INTERVAL = 1800000L;
    static final int JOB_ID = 1;

    public static void schedule(Context context) {
        // Automatic connection shortens the period to 10 minutes (600000 ms); otherwise 1800000 ms
        // is used.
        long interval = Settings.isAutomaticConnection(context) ?
                DateUtils.MINUTE_IN_MILLIS * 10 :
                LOG_COLLECTION_INTERVAL;

        AlarmManager manager = ((AlarmManager)(context.getSystemService(Context.ALARM_SERVICE)));
        // Request code 0 with the same receiver intent gives a matching PendingIntent, so calling
        // schedule again replaces the existing alarm instead of adding a second one.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, MainRoutine.ScheduleReceiver.class), 0);

        // ELAPSED_REALTIME does not wake the device, and the first firing comes one full interval
        // after scheduling.
        manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + interval,
                interval,
                pending);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Context context = getApplicationContext();

        log(context, "Iniciando rotina principal");

        //Se tivermos conexao, dai sim podemos consultar coisas
        if (!Common.notConnected()) {
            WCWebService.updateTimestampDiff(context, new Connection());

            WCWebService webService = new WCWebService();

            Message message = webService.actionCheckLocalInformation(new Connection());
            // Only SUCCESS counts as a successful environment update; a null message is treated
            // as a failure.
            if(message != null && message.arg1 == WebService.SUCCESS) {
                //conecta no wifi na cidade
                connect(context);
            } else {
                log(context, "Erro ao atualizar ambiente");
            }

            //informa a conexao
            collectLog(getApplicationContext());

            //envia error report
            try {
                // Any exception is caught and logged, so a failing report send ends the pass
                // quietly instead of failing the job.
                webService.actionSendErrorReport(getApplicationContext(), new Connection(), null, 0);
            } catch (Exception e) {
                Log.e(Common.LOG_TAG, "Erro enviando reports", e);
            }
        }
    }

    public static final class ScheduleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hands the alarm's intent to JobIntentService, which runs onHandleWork off the main
            // thread under JOB_ID.
            enqueueWork(context, MainRoutine.class, JOB_ID, intent);
        }
    }

    //
    // Support
    //

    private void connect(Context context) {
        log(context, "Conectando o usuario ao WiFi na Cidade");

        ConnectivityManager connManager = ((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));

        boolean autoEnabled = Settings.isAutomaticConnection(context);
        // Automatic connection only proceeds when an active network exists and it is WiFi.
        boolean onWifi = connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
        boolean hasRecharge = !TextUtils.isEmpty(Environment.recharge);

        // All three must hold: the setting is enabled, the device is on WiFi, and
        // Environment.recharge is empty; otherwise nothing is attempted.
        if (autoEnabled && onWifi && !hasRecharge) {
            //conecta no wifi na cidade
            Message message = new WCWebService().actionConnect(context, new Connection(), null, null, null);

            if (message != null) {
                if (message.arg1 == WebService.SUCCESS) {
                    Log.i(Common.LOG_TAG, "Conexao automatica realizada com sucesso");
                    log(context, "Conexao automatica realizada com sucesso");
                } else {
                    String msg = "Ocorreu um erro ao realizar a conexao automatica: " + WebService.getMessage(message);
                    Log.i(Common.LOG_TAG, msg);
                    log(context, msg);
                }

                // Returns the Message to the pool, so it must not be read after this call.
                message.recycle();
            }
        }
    }

    private void collectLog(Context context) {
        final long last = Preferences.getLastLogCollected(context);
        // Fraction of the interval elapsed since the last collection. For example, a log taken
        // 1620000 ms ago gives 1620000 / 1800000 = 0.9, which is enough to collect.
        final float percentage = (float) (System.currentTimeMillis() - last) / LOG_COLLECTION_INTERVAL;

        //Com 90% do intervalo decorrido ja pode coletar novamente
        if (percentage >= 0.9 && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            final JSONObject log = Common.collectLog(context, Common.TYPE_LOG_ROUTINE, false);

            if (log != null) {
                // The timestamp is stored only when a log was built, so a null log retries on the
                // next pass. It is stored before sending, so a failed send still waits out the
                // interval.
                Preferences.storeLastLogCollected(context, System.currentTimeMillis());
                WCWebService.sendLog(new Connection(), log);
            }
        }
    }

    /**
     * Writes routine progress through Common.writeFile to the main_routine.log file.
     */
    private void log(Context context, String message){
        Common.writeFile(context, "main_routine.log", message);
    }
}
