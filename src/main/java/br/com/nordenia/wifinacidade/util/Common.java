/*
 * Gathers static helpers for the app: CPF and MAC validation, sharing and browsing, sign-out,
 * snackbars, file logging, and building a JSON diagnostic log of the current network and location.
 * The log path starts in startLogCollection, which asks for GPS if it is off, then starts a Wi-Fi
 * scan and hands a LogCollectorAsync the scan outcome. collectLog does the actual gathering: it
 * picks a network, adds location from getUserLocation and getMunicipioEstadoPorLocalizacao, adds
 * DHCP and scan details, and then queries two remote endpoints. Several helpers read the shared
 * static Environment fields (ip, mac, server) and the CPF held by Preferences.
 */
package br.com.nordenia.wifinacidade.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.ColorRes;
import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import br.com.nordenia.androidframework.app.App;
import br.com.nordenia.androidframework.app.MessageListener;
import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.androidframework.util.AndroidUtil;
import br.com.nordenia.androidframework.util.DateUtil;
import br.com.nordenia.androidframework.util.Util;
import br.com.nordenia.wifinacidade.MainActivity;
import br.com.nordenia.wifinacidade.R;
import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.dao.Preferences;
import br.com.nordenia.wifinacidade.dao.Settings;
import br.com.nordenia.wifinacidade.interfaces.OnCompleteListener;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Common {

    public static final String LOG_TAG_DEV = "WCDev";
    public static final String LOG_TAG = "WnC";

    /**
     * Log type codes written under the log_tipo key; TYPE_LOG_MANUAL also changes collectLog's
     * behaviour, which drops mobile networks and adds the CPF.
     */
    public static final int TYPE_LOG_ROUTINE = 1;
    public static final int TYPE_LOG_WEBSERVICE = 2;
    static final int TYPE_LOG_MANUAL = 3;

    /**
     * Server category codes; nothing in this class reads them.
     */
    public static final int TYPE_SERVER_DEFAULT = 0;
    public static final int TYPE_SERVER_BUSINESS = 1;
    public static final int TYPE_SERVER_FREE = 2;

    /**
     * Numeric action codes shared with other classes; nothing in this class branches on them.
     */
    public static final int ACTION_AUTHENTICATE = 1;
    public static final int ACTION_UPDATE_ENVIRONMENT = 2;
    public static final int ACTION_UPDATE_USER = 3;
    public static final int ACTION_KEEPING_UPDATED = 4;
    public static final int ACTION_CONNECT = 5;

    public static final int ACTION_CONNECT_SCRATCH = 6;
    public static final int ACTION_UPDATE_BIRTHDAY = 7;
    public static final int ACTION_REGISTER = 8;
    public static final int ACTION_CONNECT_PC = 9;
    public static final int ACTION_GET_IDENTITY = 10;
    public static final int ACTION_DEVICE_ADD = 11;
    public static final int ACTION_DEVICE_EDT = 12;
    public static final int ACTION_DEVICE_RM = 13;
    public static final int ACTION_DEVICE_LS = 14;
    public static final int ACTION_SEND_LOG = 15;
    public static final int ACTION_CONN_TEST = 16;
    public static final int ACTION_ADS_CHECK = 17;
    public static final int ACTION_ADS_DISPLAYED = 18;
    public static final int ACTION_SEND_ERROR_REPORT = 19;
    public static final int ACTION_CHECK_RECHARGE_BY_CARD = 20;
    public static final int CPF_STATUS_ACTIVATED = 2;
    public static final int COD_RECHARGE_PAID = 1;
    /**
     * Values written under status_localizacao: granted permission with a fix, granted permission
     * with no fix, or fine-location permission not granted.
     */
    private static final String LOC_STATUS_FAIL = "FALHA";
    private static final String LOC_STATUS_SUCCESS = "SUCCESS";
    private static final String LOC_STATUS_DENIED = "DENIED";
    /**
     * JSON keys of the log object, which are also used for each nearby-network entry; the public
     * ones are shared with other classes.
     */
    public static final String LOG_AP_MAC = "mac_ap";
    public static final String LOG_USER_MAC = "mac_user";

    public static final String LOG_DHCP = "dhcp";
    public static final String LOG_DNS = "dns";
    public static final String LOG_GATEWAY = "gateway";
    public static final String LOG_IP = "ip_usuario";
    public static final String LOG_MASK = "mascara";
    public static final String LOG_SSID = "ssid";
    private static final String LOG_SIGNAL = "sinal";
    private static final String LOG_FREQUENCY = "frequencia";
    private static final String LOG_WC_SERVER = "server";
    private static final String LOG_LAT = "lat";
    private static final String LOG_LONG = "long";
    private static final String LOG_LOC = "status_localizacao";
    private static final String LOG_CONNECTION = "tipo_conexao";
    private static final String LOG_WC = "wc";
    private static final String LOG_TYPE = "log_tipo";
    private static final String LOG_DATE = "data";
    private static final String LOG_CPF = "user_cpf";
    private static final String LOG_STATUS_SCAN = "status_scan";

    /**
     * Validates an 11-character CPF by recomputing its two check digits from the first nine and
     * comparing them with the last two. Example "52998224725": d1 is 295 and 295 % 11 is 9, giving
     * digit 11-9=2; d2 is 343+2*2=347 and 347 % 11 is 6, giving 5; "25" matches, so the result is
     * true. A non-digit in the first nine positions makes Integer.valueOf throw
     * NumberFormatException instead of returning false.
     */
    public static boolean isValidCPF(String strCpf) {
        int d1, d2;
        int digito1, digito2, resto;
        int digitoCPF;
        String nDigResult;

        d1 = d2 = 0;
        digito1 = digito2 = resto = 0;

        // Rejects null, empty and wrong-length input before any substring call, plus the two
        // listed all-equal sequences.
        if (TextUtils.isEmpty(strCpf) || strCpf.length() != 11
                || "00000000000".equals(strCpf) || "11111111111".equals(strCpf)) {
            return false;
        }

        // Runs nCount 1..9 and reads only the first nine digits. d1 weights them 10 down to 2, and
        // d2 weights them 11 down to 3, leaving the last weight of 2 for the first check digit.
        for (int nCount = 1; nCount < strCpf.length() - 1; nCount++) {
            digitoCPF = Integer.valueOf(strCpf.substring(nCount - 1, nCount));
            //multiplique a ultima casa por 2 a seguinte por 3 a seguinte por 4 e assim por diante.
            d1 = d1 + (11 - nCount) * digitoCPF;
            d2 = d2 + (12 - nCount) * digitoCPF;
        }

        //Primeiro resto da divisão por 11.
        resto = (d1 % 11);

        // Remainders 0 and 1 map to digit 0, so the computed digit always stays in 0..9.
        if (resto < 2) {
            digito1 = 0;
        } else {
            digito1 = 11 - resto;
        }

        // The second check digit includes the first one with weight 2, so digito1 must be computed
        // before this step.
        d2 += 2 * digito1;

        resto = (d2 % 11);
        if (resto < 2) {
            digito2 = 0;
        } else {
            digito2 = 11 - resto;
        }

        String nDigVerific;
        nDigVerific = strCpf.substring(strCpf.length() - 2, strCpf.length());
        // Concatenates the two digits as text, e.g. 2 and 5 give "25", to compare with the last
        // two characters.
        nDigResult = String.valueOf(digito1) + String.valueOf(digito2);

        return nDigVerific.equals(nDigResult);
    }

    /**
     * Validate a mac address.
     *
     * @param mac The mac address.
     * @return <code>true</code> in case of an empty or invalid mac address,
     * <code>false</code> otherwise.
     */
    public static boolean isNotValidMAC(String mac) {
        // Accepts only six hex pairs separated by colons, in either case. "aa:BB:01:23:45:6f"
        // passes, while dashes or dots as separators fail.
        return TextUtils.isEmpty(mac) || !mac.matches("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$");
    }

    /**
     * Initiate the action to share the application.
     */
    public static void share(Context context) {
        // Builds a plain-text send intent from the share subject and message strings, and hands it
        // to AndroidUtil to start.
        Intent i = new Intent(Intent.ACTION_SEND);
        // Chooses the flag by API level because FLAG_ACTIVITY_NEW_DOCUMENT exists only from API
        // 21.
        if (Build.VERSION.SDK_INT < 21) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.wc_share_title));
        i.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.wc_share_msg));
        AndroidUtil.startImplicitIntent(context, i);
    }

    /**
     * Abre a URL no navegador instalado no dispositivo.
     */
    @MainThread
    public static void goTo(Context context, String url) {
        // Shows a short toast and opens nothing when there is neither a connection nor the app's
        // own network.
        if (notConnected()) {
            Toast.makeText(context, R.string.wc_error_no_connection, Toast.LENGTH_SHORT).show();
        } else {
            try {
                // Always adds cliente=app_client, then appends the cpf, ip_user, mac and server
                // parameters only when they are set. Only the MAC is URL-encoded, so "AA:BB:..."
                // becomes "AA%3ABB%3A...", and the other values are appended as they are.
                String acessURL = url + "?" + "cliente=app_client";
                String cpf = Preferences.getCPF(context);
                if (!TextUtils.isEmpty(cpf)) {
                    acessURL += "&" + "cpf=" + cpf;
                }
                if (Environment.ip != null) {
                    acessURL += "&" + "ip_user=" + Environment.ip;
                }
                if (Environment.mac != null) {
                    acessURL += "&" + "mac=" + URLEncoder.encode(Environment.mac, "UTF-8");
                }
                if (Environment.server != null) {
                    acessURL += "&" + "server=" + Environment.server;
                }

                AndroidUtil.browseIn(context, acessURL);
            } catch (Exception e) {
                // Any failure while building the URL or opening the browser is only logged, and no
                // page opens.
                Log.e(Common.LOG_TAG, "erro encode em Goto", e);
            }
        }
    }

    /**
     * Close the WiNaCidade service and connection.
     */
    @SuppressLint("ApplySharedPref")
    public static void disconnect(Context context) {
        //Cleaning the settings.
        Settings.getSettings(context).edit().clear().apply();

        //Removing references to the WiNaCidade network and the user.
        Preferences.getSharedPreferences(context).edit().clear().commit();

        //Go to main activity.
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * @return <code>true</code> when there is no connection and the device is not
     * on the WiNaCidade network, <code>false</code> otherwise.
     */
    public static boolean notConnected() {
        // True only when AndroidUtil reports no connection and Environment does not report the
        // app's network. Either one being true counts as connected.
        return !AndroidUtil.isConnected() && !Environment.isWiFinaCidade();
    }

    /**
     * Converts a DhcpInfo-style int, with its least significant byte as the first octet, into an
     * IPv4 address. Example: 0x0100A8C0 gives bytes C0, A8, 00, 01, which is 192.168.0.1.
     */
    private static InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = {(byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))};

        try {
            // getByAddress throws only for an illegal array length, and four bytes is always
            // legal, so the catch cannot be reached in practice.
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            throw new AssertionError();
        }
    }

    /**
     * Returns the dotted-decimal text of a packed IPv4 int, as used for the mask, IP, gateway,
     * DHCP and DNS fields.
     */
    private static String formatAddress(int i) {
        InetAddress hostAddress = intToInetAddress(i);
        return hostAddress.getHostAddress();
    }

    /**
     * @return MAC address of network interface
     */
    public static String getMacAddr() {
        // From API 23 the MAC is read from the network interface named wlan0. If no such interface
        // exists or enumeration fails, the result is the default "02:00:00:00:00:00".
        if (Build.VERSION.SDK_INT >= 23) {
            String macAddress = "02:00:00:00:00:00";
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

                for (NetworkInterface nif : all) {
                    if (!nif.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }

                    byte[] macBytes = nif.getHardwareAddress();
                    // A wlan0 interface with no hardware address yields an empty string, not the
                    // default.
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        // Formats each byte as two uppercase hex digits followed by a colon. For a
                        // Byte argument %X uses the unsigned value, so -1 prints as FF.
                        mac.append(String.format("%02X:", b));
                    }

                    if (mac.length() > 0) {
                        // Strips the trailing colon, giving e.g. "AA:BB:CC:DD:EE:FF".
                        mac.deleteCharAt(mac.length() - 1);
                    }

                    macAddress = mac.toString();
                }
            } catch (Exception e) {
                Log.e(Common.class.getSimpleName(), "error getting mac in android 6 or later", e);
            }
            return macAddress.toUpperCase();
        } else {
            // Before API 23 the MAC comes from WifiInfo, and this branch can return null when no
            // address is reported.
            WifiManager wifiMan = (WifiManager) App.getContext().getSystemService(
                    Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();

            String macAddress = wifiInfo.getMacAddress();
            if (macAddress != null) {
                return macAddress.toUpperCase();
            } else {
                return null;
            }
        }
    }

    @MainThread
    public static void askActivateGps(Context context, @Nullable final Activity caller) {
        // Uses the application context so the toast and the settings launch do not depend on the
        // dialog's context. That is also why the intent needs FLAG_ACTIVITY_NEW_TASK.
        final Context applicationContext = context.getApplicationContext();
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Toast.makeText(applicationContext, R.string.wc_msg_active_loc, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    applicationContext.startActivity(intent);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Toast.makeText(applicationContext, R.string.wc_msg_perm_loc_denied, Toast.LENGTH_LONG).show();
                    break;
            }
            // Runs after either button, so the caller activity is finished whether the user went
            // to settings or cancelled.
            if (caller != null) {
                caller.finish();
            }
        };
        // The dialog is not cancelable, so only its two buttons can dismiss it and the listener
        // always runs.
        new AlertDialog.Builder(context).setMessage(R.string.wc_msg_enable_gps)
                .setNegativeButton(R.string.wc_label_cancel, listener)
                .setPositiveButton(R.string.wc_label_active, listener)
                .setCancelable(false).show();
    }

    /**
     * Starts a Wi-Fi scan and runs a LogCollectorAsync once results arrive or the scan fails to
     * start. It returns null after showing the GPS prompt when the GPS provider is off. A returned
     * collector may already be executing, so its listener and context are set before the scan
     * starts.
     */
    @MainThread
    @Nullable
    public static LogCollectorAsync startLogCollection(
            Context context, OnCompleteListener<JSONObject> listener,
            @Nullable final Activity caller) {
        final Context applicationContext = context.getApplicationContext();

        LocationManager locationManager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsStatus) {
            askActivateGps(context, caller);

            return null;
        }

        final LogCollectorAsync logCollector = new LogCollectorAsync();
        logCollector.setListener(listener);
        logCollector.setContext(applicationContext);

        final WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(
                Context.WIFI_SERVICE);

        // Unregisters itself on the first scan broadcast, so the collector runs at most once from
        // this receiver. It passes EXTRA_RESULTS_UPDATED, which is false when the system delivered
        // older cached results.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    applicationContext.unregisterReceiver(this);
                    logCollector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
                } catch (Exception e) {
                    Log.e(Common.LOG_TAG, "Erro ao iniciar coleta de log apos o scaneamento", e);
                }
            }
        };

        // The receiver is registered before startScan so a fast scan result is not missed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        applicationContext.registerReceiver(receiver, filter);

        // When startScan is refused, the receiver is removed right away and the collector runs
        // immediately with false, since no broadcast will come.
        if (!wifiManager.startScan()) {
            applicationContext.unregisterReceiver(receiver);
            logCollector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        }

        return logCollector;
    }

    /**
     * Coleta várias informações sobre a rede para serem inseridas
     * no objeto de log do usuário.
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public static JSONObject collectLog(Context context, int typeLog, boolean liberaLimiteLog) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;

        // Prefers the first Wi-Fi network among all networks. Until one is found it falls back to
        // the active network, and with an empty network list the value stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    activeNetwork = info;
                    break;
                } else if (activeNetwork == null) {
                    activeNetwork = connectivityManager.getActiveNetworkInfo();
                }
            }
        } else {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }

        if (activeNetwork == null) {
            return null;
        }

        // A manual log on mobile data is dropped before any location work is done.
        if (typeLog == TYPE_LOG_MANUAL && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return null;
        } else {
            try {
                JSONObject log = new JSONObject();

                String locStatus;
                // Verifica a permissao de localizacao
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    Location userLocation = getUserLocation(context);
                    if (userLocation != null) {
                        locStatus = LOC_STATUS_SUCCESS;

                        log.put(LOG_LAT, userLocation.getLatitude());
                        log.put(LOG_LONG, userLocation.getLongitude());

                        String[] municipioEstado = getMunicipioEstadoPorLocalizacao(userLocation.getLatitude(), userLocation.getLongitude(), context);
                        // municipio and uf are added only when the geocoder returned both values.
                        if (municipioEstado != null && municipioEstado.length == 2) {
                            log.put("municipio", municipioEstado[0]);
                            log.put("uf", municipioEstado[1]);
                        }
                    } else {
                        locStatus = LOC_STATUS_FAIL;
                    }
                } else {
                    locStatus = LOC_STATUS_DENIED;
                }
                log.put(LOG_LOC, locStatus);
                log.put(LOG_TYPE, typeLog);
                // Timestamps with the device clock shifted by the stored server offset, not with
                // the raw device time.
                log.put(LOG_DATE, getServerEstimatedTime(context));

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // A mobile-data log is kept only when it carries coordinates. Without a fix
                    // the whole log is discarded.
                    if (locStatus.equals(LOC_STATUS_SUCCESS)) {
                        log.put(LOG_CONNECTION, "MOBILE");
                        log.put(LOG_WC, false);
                    } else {
                        return null;
                    }
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    log.put(LOG_CONNECTION, "WIFI");

                    WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    if (manager == null) {
                        return null;
                    }
                    DhcpInfo dhcp = manager.getDhcpInfo();
                    WifiInfo wifiInfo = manager.getConnectionInfo();

                    // Without DHCP or connection info there is nothing useful to report for Wi-Fi,
                    // so the log is discarded.
                    if (dhcp == null || wifiInfo == null) {
                        return null;
                    }

                    log.put(LOG_WC, Environment.isWiFinaCidade());
                    log.put(LOG_MASK, formatAddress(dhcp.netmask));
                    log.put(LOG_IP, formatAddress(dhcp.ipAddress));
                    log.put(LOG_GATEWAY, formatAddress(dhcp.gateway));
                    log.put(LOG_DHCP, formatAddress(dhcp.serverAddress));
                    // Both DNS servers go into one field, separated by a newline.
                    log.put(LOG_DNS, formatAddress(dhcp.dns1) + "\n" + formatAddress(dhcp.dns2));
                    log.put(LOG_USER_MAC, getMacAddr());
                    log.put(LOG_SIGNAL, wifiInfo.getRssi());

                    if (Environment.isWiFinaCidade()) {
                        log.put(LOG_WC_SERVER, Environment.server);
                    }

                    if (TextUtils.isEmpty(wifiInfo.getSSID())) {
                        log.put(LOG_SSID, context.getString(R.string.wc_net_value_no_value));
                    } else {
                        // Strips the double quotes that the platform wraps around SSIDs, e.g.
                        // "\"Cafe\"" becomes "Cafe"; an empty SSID is replaced by the placeholder
                        // string.
                        log.put(LOG_SSID, wifiInfo.getSSID().replaceAll("[\"]", ""));
                    }

                    if (TextUtils.isEmpty(wifiInfo.getBSSID())) {
                        log.put(LOG_AP_MAC, context.getString(R.string.wc_net_value_no_value));
                    } else {
                        log.put(LOG_AP_MAC, wifiInfo.getBSSID().toUpperCase());
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        log.put(LOG_FREQUENCY, wifiInfo.getFrequency());
                    }

                    // Only manual logs carry the user's CPF.
                    if (typeLog == TYPE_LOG_MANUAL) {
                        String cpf = Preferences.getCPF(context);
                        if (!TextUtils.isEmpty(cpf)) {
                            log.put(LOG_CPF, cpf);
                        }
                    }

                    boolean status = true;
                    try {
                        // Lists every visible access point as its own JSON entry under
                        // redes_proximas. When the list is empty the key is omitted, but the scan
                        // still counts as successful.
                        List<ScanResult> scanResults = manager.getScanResults();
                        if (!Util.isEmpty(scanResults)) {
                            JSONArray redes = new JSONArray();
                            for (ScanResult s : scanResults) {
                                JSONObject rede = new JSONObject();

                                if (TextUtils.isEmpty(s.SSID)) {
                                    rede.put(LOG_SSID, context.getString(R.string.wc_net_value_no_value));
                                } else {
                                    rede.put(LOG_SSID, s.SSID.replaceAll("[\"]", ""));
                                }

                                if (TextUtils.isEmpty(s.BSSID)) {
                                    rede.put(LOG_AP_MAC, context.getString(R.string.wc_net_value_no_value));
                                } else {
                                    rede.put(LOG_AP_MAC, s.BSSID.toUpperCase());
                                }

                                rede.put(LOG_SIGNAL, s.level);
                                rede.put(LOG_FREQUENCY, s.frequency);
                                redes.put(rede);
                            }
                            log.put("redes_proximas", redes);
                        }
                    } catch (Exception e) {
                        //NÃO PODE IMPEDIR DE SALVAR O LOG
                        status = false;
                    }
                    // Scan status is 1 when results were read and liberaLimiteLog is false, 2 when
                    // liberaLimiteLog is true, and 3 when reading the scan results threw.
                    log.put(LOG_STATUS_SCAN, status ? (liberaLimiteLog ? 2 : 1) : 3);

                    // Queries two remote endpoints and stores each response as its own field. Each
                    // request's failure is logged and skipped, so the log is still returned
                    // without that field.
                    Connection connection = new Connection();
                    try {
                        String response = connection.request("http://central.operadora-alfa.example/meuip.php", 15000, 15000, null, false);
                        log.put("ip_remoto_vidatel", response);
                    } catch (Exception e) {
                        Log.d(Common.LOG_TAG_DEV, "Erro no ping para a central da Operadora Alfa", e);
                    }
                    try {
                        String response = connection.request("https://web.portal-beta.example/web_service/meuip.php", 15000, 15000, null, false);
                        log.put("ip_remoto_wc", response);
                    } catch (Exception e) {
                        Log.d(LOG_TAG_DEV, "Erro no ping para o WiFi na Cidade", e);
                    }
                } else {
                    return null;
                }

                return log;
            } catch (JSONException e) {
                Log.e(Common.LOG_TAG, "Erro coletando o Log", e);
            }
        }

        return null;
    }

    /**
     * Masks the stored CPF, keeping its sixth to eleventh digits. Example: "52998224725" becomes
     * "xxx.xx2.247-25". The stored value must be at least 11 characters long, or substring throws.
     */
    public static String getMaskedCpf(Context context) {
        String cpf = Preferences.getCPF(context);
        return "xxx.xx" + cpf.substring(5, 6) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9, 11);
    }

    public static void setButtonColor(Context context, Button button, @ColorRes int color) {
        // Resolves the color resource as a state list so that pressed and disabled states keep
        // their colors. ViewCompat applies the tint on every API level.
        ColorStateList csl = AppCompatResources.getColorStateList(context, color);
        ViewCompat.setBackgroundTintList(button, csl);
    }

    public static Snackbar getSnackMessage(View view, CharSequence message, int type) {
        // Action text is forced to white so it stays readable on the colored backgrounds set
        // below.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        snackbar.setActionTextColor(Color.WHITE);

        snackbar.setDuration(Snackbar.LENGTH_LONG);

        // TYPE_SUCCESS paints the success color and TYPE_ERROR the danger color; any other type
        // keeps the default background.
        switch (type) {
            case MessageListener.TYPE_SUCCESS:
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorSuccess));
                break;
            case MessageListener.TYPE_ERROR:
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorDanger));
                break;
        }

        return snackbar;
    }

    public static void showSnackMessage(View view, CharSequence message, int type) {
        // Builds the snackbar with the same type-based coloring and shows it immediately.
        Snackbar snackbar = getSnackMessage(view, message, type);
        snackbar.show();
    }

    public static String getServerEstimatedTime(Context context) {
        // Adds Preferences' stored millisecond difference to the current time. For example, an
        // offset of 5000 yields a time 5 seconds ahead of the device clock.
        return DateUtil.getTimestampAsString(new Date(new Date().getTime() + Preferences.getDiffTimestampServer(context)), false);
    }

    public static void writeFile(Context context, String filename, String data) {
        // Appends one line, "yyyy-MM-dd HH:mm:ss - data", to a file in the app's private files
        // directory. Any I/O failure is swallowed, so callers never see an error.
        File logFile = new File(context.getFilesDir() + "/" + filename);

        try {
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            //BufferedWriter for performance, true to set append to file flag
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Util.getBRLocale());
                buf.write(sdf.format(new Date()) + " - " + data);
                buf.write("\n");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Verifica a ultima localizacao, tanto pelo GPS (caso tenha ativo), como pela rede, e usa a melhor.
     *
     * @return Location // NULL CASO NAO EXISTA A ULTIMA LOCALIZACAO
     */
    @RequiresPermission(anyOf = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    public static Location getUserLocation(Context c) {
        // Compares the last known GPS and network fixes. When only one exists it is returned, and
        // when neither exists the result is null.
        LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        Location finalLoc = null;
        Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location netWorkLoc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (netWorkLoc == null && gpsLoc == null) {
            return null;
        }
        if (gpsLoc == null) {
            return netWorkLoc;
        }
        if (netWorkLoc == null) {
            return gpsLoc;
        }
        // Looks like we got a good fix, so we compare them both
        long timeDelta = gpsLoc.getTime() - netWorkLoc.getTime();
        // Two minutes is 120000 ms. A GPS fix more than that newer wins outright, and one more
        // than that older loses outright.
        boolean isSignificantlyNewer = timeDelta > 1000 * 60 * 2;
        boolean isSignificantlyOlder = timeDelta < -(1000 * 60 * 2);
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            finalLoc = gpsLoc;
        } else if (isSignificantlyOlder) {
            finalLoc = netWorkLoc;
        } else {
            // Within the two-minute window the lower accuracy radius wins. The int cast truncates
            // the difference, so 10.4 m against 10.0 m counts as equal, and the newer GPS fix then
            // wins. On equal accuracy with an equal or older time, the network fix is used.
            int accuracyDelta = (int) (gpsLoc.getAccuracy() - netWorkLoc.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;

            if (isMoreAccurate) {
                finalLoc = gpsLoc;
            } else if (isNewer && !isLessAccurate) {
                finalLoc = gpsLoc;
            } else {
                finalLoc = netWorkLoc;
            }
        }

        return finalLoc;
    }

    @Nullable
    public static String[] getMunicipioEstadoPorLocalizacao(double lat, double lon, Context context) {
        String cidade = null;
        String uf = null;
        // Looks up a single address for the coordinates with the Brazilian locale. It returns
        // {city, state abbreviation} only when both are found, and null otherwise, including when
        // the geocoder throws IOException.
        Geocoder gc = new Geocoder(context, Util.getBRLocale());
        try {
            List<Address> addressList = gc.getFromLocation(lat, lon, 1);
            if (!Util.isEmpty(addressList)) {
                cidade = addressList.get(0).getSubAdminArea();
                String ufTemp = addressList.get(0).getAdminArea();

                if (!TextUtils.isEmpty(ufTemp)) {
                    // The admin area is lowercased and compared with the part before the hyphen in
                    // each wc_ufs entry. The part after the hyphen becomes uf, so the entries'
                    // first parts must be lowercase to match.
                    ufTemp = ufTemp.toLowerCase();

                    for (String ufSplit : context.getResources().getStringArray(R.array.wc_ufs)) {
                        String[] splitUfs = ufSplit.split("[-]");
                        if (ufTemp.equals(splitUfs[0])) {
                            uf = splitUfs[1];
                            break;
                        }
                    }
                }

                // Fallback when the city or state is still missing: the second address line is
                // used if it splits on " - " into exactly two parts, city then state, and those
                // replace both values.
                if ((TextUtils.isEmpty(cidade) || TextUtils.isEmpty(uf)) && !TextUtils.isEmpty(addressList.get(0).getAddressLine(1)) && addressList.get(0).getAddressLine(1).split(" - ").length == 2) {
                    String[] split = addressList.get(0).getAddressLine(1).split(" - ");
                    cidade = split[0];
                    uf = split[1];
                }

                if (!TextUtils.isEmpty(cidade) && !TextUtils.isEmpty(uf)) {
                    return new String[]{cidade, uf};
                }
            }
        } catch (IOException e) {
            Log.e(Common.LOG_TAG, "Erro ao buscar a cidade e o estado", e);
        }

        return null;
    }
}
