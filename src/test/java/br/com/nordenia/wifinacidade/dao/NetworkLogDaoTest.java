/*
 * Checks the offline queue for network logs. While StandInServer is stopped, sendLog and the error
 * report both fail and their logs are kept, one of each type. After the restart, a successful
 * sendLog also carries the queued type-1 log but leaves the type-2 one. That type-2 log goes out
 * with the next error report.
 */
package br.com.nordenia.wifinacidade.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Message;

import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.wifinacidade.Harness;
import br.com.nordenia.wifinacidade.context.Environment;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkLogDaoTest {

    private Context context;

    @Before
    public void setUp() {
        Environment.clear();
        context = Harness.context();
    }

    @Test
    public void logsUnsentWhileOfflineAreSentByTypeWithTheNextOne() throws Exception {
        ScanResult network = new ScanResult();
        // The SSID keeps its surrounding quotes, which is how Android reports named networks.
        network.SSID = "\"Praca\"";
        network.BSSID = "aa:bb:cc:dd:ee:01";
        List<ScanResult> scan = Collections.singletonList(network);
        WCWebService service = new WCWebService();
        StandInServer.stop();
        // The finally block restarts the server even if an assertion fails, so later tests are not
        // left offline.
        try {
            assertNull(WCWebService.sendLog(new Connection(), new JSONObject().put("n", 1)));
            assertEquals(0, service.actionSendErrorReport(context, new Connection(), scan, 0).arg1);
        } finally {
            StandInServer.start();
        }
        // queuedLogs counts stored entries by type: the failed sendLog queued type 1, and the
        // failed report queued type 2.
        assertEquals(1, Harness.queuedLogs(1));
        assertEquals(1, Harness.queuedLogs(2));

        String body = WCWebService.sendLog(new Connection(), new JSONObject().put("n", 2));
        // The server reports 2 records, the one queued while offline plus the new one; the body is
        // used as the failure message.
        assertTrue(body, body.contains("Recebemos 2 registro(s)"));
        assertEquals(0, Harness.queuedLogs(1));
        assertEquals(1, Harness.queuedLogs(2));

        // The scan list is null here, yet the report still succeeds and clears the queued type-2
        // entry.
        Message report = service.actionSendErrorReport(context, new Connection(), null, 0);
        assertEquals(1, report.arg1);
        assertEquals("Relatório enviado com sucesso.", WCWebService.getMessage(report).toString());
        assertEquals(0, Harness.queuedLogs(2));
    }
}
