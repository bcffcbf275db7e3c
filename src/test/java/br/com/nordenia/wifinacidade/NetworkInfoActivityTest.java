/*
 * Tests NetworkInfoActivity with Wi-Fi state faked through Robolectric shadows: a connected Wi-Fi
 * network, an SSID and BSSID, and DHCP addresses. collected() grants location, opens the screen
 * and broadcasts SCAN_RESULTS_AVAILABLE_ACTION. It then waits for the loading image to be hidden,
 * which the tests treat as the end of any background step. clickOffline stops the server around a
 * click to reach the failure paths and restarts it in finally, so later steps and tests find it
 * running.
 */
package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.dao.NetworkLogDao;
import br.com.nordenia.wifinacidade.domain.NetworkLog;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoActivityTest {

    private Application app;

    @Before
    public void setUp() {
        Environment.clear();
        app = (Application) Harness.context();
        // Marks the active network as connected Wi-Fi, so the screen takes the Wi-Fi path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("WiFi na Cidade");
        // The BSSID is set in lower case; the screen shows it upper-cased, as asserted below.
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = address(1);
        dhcp.serverAddress = address(2);
        dhcp.ipAddress = address(37);
        // DhcpInfo holds addresses with the lowest byte first. 0x00ffffff therefore reads 255,
        // 255, 255, 0, which is 255.255.255.0.
        dhcp.netmask = 0x00ffffff;
        dhcp.dns1 = address(53);
        // All four bytes equal 8, so the byte order does not matter: 8.8.8.8.
        dhcp.dns2 = 0x08080808;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** 192.168.0.host, lowest byte first as DhcpInfo holds it. */
    private static int address(int host) {
        // For host 37: 192 | 0xA800 | 0x25000000 = 0x2500A8C0. Read lowest byte first, that is C0,
        // A8, 00, 25, which gives 192.168.0.37. The third octet is the zero byte left between the
        // shifts.
        return 192 | 168 << 8 | host << 24;
    }

    private NetworkInfoActivity startWithLocation(boolean gps) {
        // Permission is granted before the screen is built, so it never asks. The gps flag decides
        // whether the enable-GPS dialog appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        return Robolectric.buildActivity(NetworkInfoActivity.class).setup().get();
    }

    private NetworkInfoActivity collected() {
        NetworkInfoActivity activity = startWithLocation(true);
        // The scan-results broadcast is what starts the screen's collection.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Harness.waitFor(() -> activity.mLoadingImageView.getVisibility() == View.GONE);
        return activity;
    }

    private static String text(NetworkInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aWifiScanFillsTheNetworkDetails() {
        NetworkInfoActivity activity = collected();

        assertEquals("192.168.0.1", text(activity, R.id.txv_default_gateway));
        assertEquals("192.168.0.2", text(activity, R.id.txv_dhcp));
        assertEquals("192.168.0.37", text(activity, R.id.txv_ip));
        assertEquals("255.255.255.0", text(activity, R.id.txv_netmask));
        // Both DNS servers are shown in one view, separated by a newline.
        assertEquals("192.168.0.53\n8.8.8.8", text(activity, R.id.txv_dns));
        assertEquals("WiFi na Cidade", text(activity, R.id.txv_ssid));
        assertEquals("AA:BB:CC:DD:EE:01", text(activity, R.id.txv_mac_ap));
        // Only the MAC format is checked, because the device's own MAC is not set by the test.
        assertTrue(text(activity, R.id.txv_mac_user).matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
    }

    @Test
    public void aFailedCollectionStopsLoadingAndKeepsReportOff() {
        NetworkInfoActivity activity = startWithLocation(true);
        // What the log collector calls when collecting threw.
        activity.onError(new IllegalStateException());

        // After a failed collection, loading stops, fields keep their no-value text, and report
        // stays disabled since there is nothing to send.
        assertEquals(View.GONE, activity.mLoadingImageView.getVisibility());
        assertEquals(app.getString(R.string.wc_net_value_no_value), text(activity, R.id.txv_ip));
        assertFalse(activity.findViewById(R.id.btn_report).isEnabled());
    }

    @Test
    public void closesWithoutLocationPermissionAndAsksToEnableGps() {
        // Built without the permission, so the screen requests it. The test answers that request
        // as denied, using request code 1.
        NetworkInfoActivity denied = Robolectric.buildActivity(NetworkInfoActivity.class).setup().get();
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        denied.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.wc_msg_perm_loc_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        // With the permission granted but GPS off, the screen asks for GPS through an AlertDialog
        // instead of closing.
        startWithLocation(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.wc_msg_enable_gps), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void speedTestShowsTheRateOrTheErrorLabel() {
        NetworkInfoActivity activity = collected();
        activity.findViewById(R.id.btn_connection_test).performClick();
        Harness.waitFor(() -> activity.mLoadingImageView.getVisibility() == View.GONE);
        // Accepts either whole Kbps or Mbps with one or two decimals, for example "850 Kbps" or
        // "12.5 Mbps".
        assertTrue(text(activity, R.id.txv_tx_download).matches("\\d+ Kbps|\\d+\\.\\d{1,2} Mbps"));

        clickOffline(activity, R.id.btn_connection_test);
        // With the server stopped, the speed test ends with the error label in place of a rate.
        assertEquals(app.getString(R.string.wc_label_error), text(activity, R.id.txv_tx_download));
    }

    @Test
    public void reportShowsTheServerAnswerOrStaysQueued() {
        NetworkInfoActivity activity = collected();
        activity.findViewById(R.id.btn_report).performClick();
        Harness.waitFor(() -> activity.mLoadingImageView.getVisibility() == View.GONE);

        // The server's answer is shown by starting WebViewActivity with "title" and "content"
        // extras.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        String title = app.getString(R.string.wc_title_activity_analyze_wifi);
        assertEquals(title, shown.getStringExtra("title"));
        String content = shown.getCharSequenceExtra("content").toString();
        assertTrue(content, content.startsWith("<b>Obrigado!</b> Recebemos 1 registro(s)"));
        // The test builds that WebViewActivity from the same intent to check that it sets the
        // title and loads the content as HTML.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shown).setup().get();
        assertEquals(title, page.getTitle().toString());
        assertEquals(content, shadowOf((WebView) page.findViewById(R.id.wbv_content)).getLastLoadDataWithBaseURL().data);

        clickOffline(activity, R.id.btn_report);
        NetworkLogDao dao = new NetworkLogDao().open();
        List<NetworkLog> queued = dao.findAll();
        dao.close();
        // The assertion demands exactly one queued log, so the earlier successful report left
        // nothing behind. The offline one stays queued with type 1, and no answer page is started.
        assertEquals(1, queued.size());
        assertEquals(1, queued.get(0).getType());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Clicks with the stand-ins unreachable and waits for the screen to stop loading. */
    private static void clickOffline(NetworkInfoActivity activity, int button) {
        StandInServer.stop();
        try {
            activity.findViewById(button).performClick();
            Harness.waitFor(() -> activity.mLoadingImageView.getVisibility() == View.GONE);
        } finally {
            StandInServer.start();
        }
    }
}
