/*
 * Client for the hotspot service's web API. run() maps an action id and a Bundle of EXTRA_ values
 * to one action method. That method builds the parameters, calls request() or the Connection
 * directly, and returns an Android Message: arg1 holds SUCCESS or FAIL, and the data Bundle holds
 * EXTRA_MESSAGE text and sometimes EXTRA_RESULT_ITEM or EXTRA_RESULT_LIST. A null return marks a
 * stopped request, an EOFException or an unknown action. Most actions sign their parameters with a
 * hash of the estimated server time, so the clock offset that updateTimestampDiff stores must be
 * current. The static Environment fields are shared state: actionCheckLocalInformation and
 * actionKeepingUpdated write them, while getDefaultParameters and the ads actions read them.
 */
package br.com.nordenia.wifinacidade.dao;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.androidframework.util.AndroidUtil;
import br.com.nordenia.androidframework.util.Util;
import br.com.nordenia.wifinacidade.R;
import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.domain.Device;
import br.com.nordenia.wifinacidade.domain.NetworkLog;
import br.com.nordenia.wifinacidade.util.Common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the framework WebService, whose SUCCESS, FAIL, EXTRA_MESSAGE, EXTRA_RESULT_ITEM,
 * EXTRA_RESULT_LIST, EXTRA_SERVER_RESPONSE, isStop, getResponse, setMessage and getString this
 * class relies on; run is the entry point it overrides.
 */
public class WCWebService extends WebService {

    /**
     * Every service and ads path in this class is built on this base; actionCheckLocalInformation
     * alone uses a separate host.
     */
    private static final String WNC_URL = "https://web.hotspot.example";
    /**
     * Prefix of the JSON services, whose replies carry a numeric cod and an HTML msg that
     * request() reads.
     */
    private static final String URL = WNC_URL + "/web_service/";
    /**
     * Prefix of the ads endpoints, which answer with plain text instead of the cod/msg JSON, so
     * the ads actions read the Connection directly.
     */
    public static final String ADS_URL = WNC_URL + "/ads/";

    /*
     * Constantes de status dos ERROS que os webservices podem retornar
     */
    public static final int ERROR_INEXISTENTE_ITEM = 0;                                                     // Item inexistente
    /**
     * Both error constants are cases in request()'s code switch, where each turns the result into
     * FAIL while keeping the server's msg text.
     */
    public static final int ERROR_USER_AUTH = 80;                                                           // Erro na autenticação do Usuário

    /*
     * Constantes auxiliares para indicar o status de alguma ação
     */
    private static final int RESPONSE_SUCCESS = 2;                                                            // Conexão foi realizada com sucesso

    /**
     * Bundle keys that run() uses to pull each action's arguments out of the extras. EXTRA_DEVICE
     * holds a long id and EXTRA_SCAN_RESULTS a parcelable ScanResult list. EXTRA_SERVER holds an
     * int for ACTION_CHECK_RECHARGE_BY_CARD but a String for ACTION_CONNECT_PC.
     */
    public static final String EXTRA_CPF = "cpf";
    public static final String EXTRA_PASSWORD = "pass";
    public static final String EXTRA_PHONE = "phone";
    public static final String EXTRA_BIRTHDAY = "birthday";
    public static final String EXTRA_NICKNAME = "nickname";
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_MAC = "mac";
    public static final String EXTRA_IP = "ip";
    public static final String EXTRA_SERVER = "server";
    public static final String EXTRA_DEVICE = "device";
    public static final String EXTRA_TOKEN = "token";
    /**
     * Holds a JSON object as text; actionSendLog parses it and fails with the unexpected-error
     * text when it is not valid JSON.
     */
    public static final String EXTRA_LOG = "log";
    public static final String EXTRA_SCAN_RESULTS = "scan_results";
    /**
     * Index into the EXTRA_SCAN_RESULTS list of the network the user picked, read as an int.
     */
    public static final String EXTRA_WHICH = "which";

    /***
     * Ações disponíveis na classe. Use um desses valores ao chamar um método da classe
     */
    private static final int ACTION_AUTHENTICATION = 1;
    /**
     * Action ids matched in run(); any value not listed there makes run return null.
     */
    private static final int ACTION_CHECK_LOCAL_INFORMATION = 2;
    private static final int ACTION_UPDATE_USER = 3;
    private static final int ACTION_KEEPING_UPDATED = 4;
    /**
     * ACTION_CONNECT and ACTION_CONNECT_PC both reach actionConnect; only ACTION_CONNECT_PC passes
     * the ip, mac and server taken from the extras.
     */
    private static final int ACTION_CONNECT = 5;
    private static final int ACTION_CONNECT_SCRATCH = 6;
    private static final int ACTION_UPDATE_BIRTHDAY = 7;
    private static final int ACTION_REGISTER = 8;
    private static final int ACTION_CONNECT_PC = 9;
    private static final int ACTION_GET_TEMP_IDENTITY = 10;
    private static final int ACTION_DEVICE_ADD = 11;
    private static final int ACTION_DEVICE_EDIT = 12;
    private static final int ACTION_DEVICE_REMOVE = 13;
    private static final int ACTION_DEVICE_LIST = 14;
    private static final int ACTION_SEND_LOG = 15;
    private static final int ACTION_CONN_TEST = 16;
    private static final int ACTION_ADS_CHECK = 17;
    private static final int ACTION_ADS_DISPLAYED = 18;
    /**
     * Dispatched to actionSendErrorReport, which talks to the Connection and the log store
     * directly rather than through request().
     */
    private static final int ACTION_SEND_ERROR_REPORT = 19;
    private static final int ACTION_CHECK_RECHARGE_BY_CARD = 20;

    /**
     * Envia os logs armazenados aguardando o envio
     * @param connection a conexão já preparada para uso
     * @param packet o pacote dos logs a ser enviado
     * @return a mensagem enviada pelo servidor ou {@code null} se nenhuma mensagem foi enviada
     * pelo servidor
     */
    @Nullable
    public static String sendLog(Connection connection, JSONObject packet) {
        // Pending packets of log type 1 are loaded first, so the new packet goes out in the same
        // array as everything queued before it.
        NetworkLogDao dao = new NetworkLogDao().open();
        JSONArray packets = dao.findAllAsJson(1);
        packets.put(packet);
        String message = null;

        try {
            // The array is posted as the request body. A network error, a reply that is not JSON
            // or a cod other than RESPONSE_SUCCESS all end in the catch below.
            String response = connection.request(URL + "log/logredeapp.php", null, null, packets.toString());
            JSONObject json = new JSONObject(response);

            if (json.getInt("cod") == RESPONSE_SUCCESS) {
                // The server took the whole batch, so every stored type-1 log is removed and the
                // body text becomes the return value.
                dao.deleteAll(1); message = json.getString("body");
            } else
                throw new Exception();
        } catch (Exception e) {
            // Only the new packet is stored here. The older ones were never deleted, so the next
            // call sends them all again, and message stays null.
            dao.insert(new NetworkLog(packet.toString(), 1));
        } finally {
            // The DAO is closed on both the success and the failure path.
            dao.close();
        }

        return message;
    }

    /**
     * Stores the offset between the server clock and the device clock, which is applied when the
     * estimated server time is read back. The reply is parsed to the minute: a reply of 10:05
     * against a local time of 10:03:30.000 stores a diff of 90000 ms. Only an EOFException returns
     * false, which request() treats like a stopped call.
     */
    public static boolean updateTimestampDiff(Context context, Connection connection) {
        try {
            String response = connection.request(URL + "timestamp.php");
            Date localDate = new Date();
            Date serverDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Util.getBRLocale()).parse(response);
            long diff = serverDate.getTime() - localDate.getTime(); // Diferença entre o timestamp do servidor e o local (da data do sistema) em milissegundos
            Preferences.storeDiffTimestampServer(context, diff);
        } catch (Exception e) {
            // Parse and network errors are only logged and leave the previously stored diff in
            // place, since the store call is never reached.
            Log.e(Common.LOG_TAG, e.getMessage(), e);

            if (e instanceof EOFException)
                return false;
        }

        return true; // Retorna true até mesmo em caso de exception
    }

    /**
     * Builds the parameters shared by most actions. The hash is the SHA-1 of the estimated server
     * time, the AND-prefixed device id and a fixed suffix, written as 40 lowercase hex characters,
     * so it changes whenever the estimated time or the stored offset changes. password is added
     * only when non-empty. server, mac and ip_user are added only when the matching Environment
     * field is non-null.
     */
    private Map<String, String> getDefaultParameters(Context context, String cpf, String password) {
        Map<String, String> parameters = new HashMap<>();
        String deviceId = "AND" + AndroidUtil.getDeviceId();
        String hash = new String(Hex.encodeHex(DigestUtils.sha1(Common.getServerEstimatedTime(context) + deviceId + "HASH_SALT_PLACEHOLDER")));
        parameters.put("id_dispositivo", deviceId);
        parameters.put("login", "app_client");
        parameters.put("hash", hash);
        parameters.put("cpf", cpf);

        if (!TextUtils.isEmpty(password))
            parameters.put("senha", password);

        if (Environment.server != null)
            parameters.put("server", Environment.server);

        if (Environment.mac != null)
            parameters.put("mac", Environment.mac);

        if (Environment.ip != null)
            parameters.put("ip_user", Environment.ip);

        return parameters;
    }

    /**
     * Reads the stored CPF and password, so every action built on this overload acts for the saved
     * account.
     */
    private Map<String, String> getDefaultParameters(Context context) {
        return getDefaultParameters(context, Preferences.getCPF(context), Preferences.getPassword(context));
    }

    /**
     * Central request path for the JSON services. It sends the parameters with two 8000 ms limits
     * and parses the reply. It stores the raw text under EXTRA_SERVER_RESPONSE and the cod in
     * arg2, then maps that cod to SUCCESS or FAIL; arg2 stays -1 when no cod was read. It returns
     * null when isStop() is set, on an EOFException, or when the code-70 clock refresh ends with
     * an EOFException.
     */
    @Nullable
    private Message request(Context context, String url, Connection connection, @Nullable Map<String, String> parameters, boolean isPost, boolean sendLog, boolean calledTwice) {
        Message message = Message.obtain();
        message.arg2 = -1;
        Spanned msg;
        long responseTime = 0, startTime, endTime;

        try {
            // Checked before the network call, so a stopped service returns without sending
            // anything.
            if (isStop())
                return null;

            startTime = System.currentTimeMillis();
            // Every caller in this class passes isPost false.
            String response = connection.request(url, 8000, 8000, parameters, isPost);
            endTime = System.currentTimeMillis();
            JSONObject json = new JSONObject(response);
            message.arg1 = SUCCESS;
            message.arg2 = json.getInt("cod");
            message.getData().putString(EXTRA_SERVER_RESPONSE, response);

            // Code 70 leads to one clock-offset refresh and one retry. calledTwice blocks a second
            // retry, so a repeated 70 falls through to the switch below and ends as FAIL with the
            // server's text.
            if (message.arg2 == 70 && !calledTwice) {
                if (updateTimestampDiff(context, connection)) {
                    // The hash holds the estimated server time, so it is made again with the new offset.
                    if (parameters != null) parameters.put("hash", getDefaultParameters(context, null, null).get("hash"));
                    return request(context, url, connection, parameters, isPost, sendLog, true);
                }

                // The refresh ended with an EOFException, which gives the same null result as a
                // stopped request.
                return null;
            }

            // A reply without msg throws JSONException after arg2 is set, so the result is FAIL
            // with the wrong-format text while arg2 still carries the code.
            msg = AndroidUtil.fromHtml(json.getString("msg"), 0);
            // Timing is kept only for replies that parsed fully. JSON and unexpected failures
            // leave it at 0, so they are never logged below.
            responseTime = endTime - startTime;
        } catch (JSONException e) {
            msg = AndroidUtil.fromHtml(R.string.wc_error_wrong_format, 0); message.arg1 = FAIL;
        } catch (EOFException e) {
            // This catch must come before IOException, of which EOFException is a subclass; here
            // it returns null instead of a timeout message.
            return null;
        } catch (IOException e) {
            responseTime = -1; // -1 indica falha de conexão
            msg = AndroidUtil.fromHtml(R.string.wc_error_connection_timeout, 0); message.arg1 = FAIL;
        } catch (Exception e) {
            msg = AndroidUtil.fromHtml(R.string.wc_error_unexpected, 0); message.arg1 = FAIL;
        }

        // A webservice log entry of type 1 is queued only when the caller asked for logging and
        // Environment.isWiFinaCidade() is true. The call must also have taken over 6000 ms or
        // failed to connect: a reply after 7200 ms is logged with tempo_requisicao 7200, a
        // connection failure with -1. The entry goes out with the next sendLog batch.
        if (sendLog && (responseTime > 6000 || responseTime == -1) && Environment.isWiFinaCidade()) {
            NetworkLogDao dao = null;

            try {
                JSONObject requestDetails = new JSONObject();
                requestDetails.put("log_tipo", Common.TYPE_LOG_WEBSERVICE);
                requestDetails.put("api", url);
                requestDetails.put("tempo_requisicao", responseTime);
                requestDetails.put("server", Environment.server);
                // Without a WifiManager the AP BSSID and SSID are left out; the quotes Android
                // puts around SSIDs are stripped.
                WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                if (wManager != null) {
                    requestDetails.put("mac_ap", wManager.getConnectionInfo().getBSSID());
                    requestDetails.put("ssid", wManager.getConnectionInfo().getSSID().replaceAll("[\"]", ""));
                }

                requestDetails.put("data", Common.getServerEstimatedTime(context));
                dao = new NetworkLogDao().open();
                dao.insert(new NetworkLog(requestDetails.toString(), 1));
            } catch (Exception e) {
                Log.e(Common.LOG_TAG, "Error ao salvar log de webservice", e);
            } finally {
                if (null != dao)
                    dao.close();
            }
        }

        // Only replies that parsed as JSON reach this switch, and RESPONSE_SUCCESS is the single
        // code that keeps SUCCESS.
        if (message.arg1 == SUCCESS) {
            // Códigos de retorno conhecidos do servidor
            switch (message.arg2) {
                // Listed codes keep the server's msg as the message text; cod 80, for example,
                // yields FAIL with whatever msg the server sent.
                case ERROR_INEXISTENTE_ITEM:
                case 1:
                    message.arg1 = FAIL;
                    break;
                case RESPONSE_SUCCESS:
                    message.arg1 = SUCCESS;
                    break;
                case 7:
                case 56:
                case 63:
                case 65:
                case 70:
                case 72:
                case ERROR_USER_AUTH:
                case 82:
                case 88:
                case 99:
                case 85:
                case 86:
                    message.arg1 = FAIL;
                    break;
                default:
                    // A code not listed, say 42, yields FAIL and the unsupported-code text
                    // formatted with 42 in place of the server's text.
                    message.arg1 = FAIL; msg = AndroidUtil.fromHtml(R.string.wc_error_unsupported_code, 0, message.arg2);
                    break;
            }
        }

        // msg is assigned on every path that reaches here, so each returned Message carries
        // EXTRA_MESSAGE.
        message.getData().putCharSequence(EXTRA_MESSAGE, msg);
        return message;
    }

    /**
     * Two-step ads lookup. Only a reply of exactly "1" from the availability check leads to the
     * second call, whose raw text becomes EXTRA_RESULT_ITEM. Any other reply, including "1"
     * followed by a newline, yields FAIL with the no-recharge-or-ads text. The server type and id
     * come from Environment, which actionKeepingUpdated fills and sets to -1 when the server sent
     * null.
     */
    private Message actionAdsCheck(Context context, Connection connection) {
        // Resposta "1" indica que há campanha disponível
        String response;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("cliente_id_usuario", String.valueOf(Preferences.getUserId(context)));
        parameters.put("cliente_data_nascimento", Preferences.getBirthday(context));
        parameters.put("cliente_tipo_server", String.valueOf(Environment.serverType));
        parameters.put("cliente_id_server", String.valueOf(Environment.serverId));
        Message message = Message.obtain();

        try {
            // Both ads calls pass null timeouts and isPost false instead of request()'s fixed 8000
            // ms limits.
            response = connection.request(ADS_URL + "existecampanha.php", null, null, parameters, false);

            if ("1".equals(response)) {
                response = connection.request(ADS_URL + "api_inicio.php", null, null, parameters, false);
                message.arg1 = SUCCESS;
                message.getData().putString(EXTRA_RESULT_ITEM, response);
            } else {
                message.arg1 = FAIL;
                setMessage(message, getString(R.string.wc_msg_no_rechage_or_ads));
            }
        } catch (EOFException e) {
            // As in request(), EOFException is caught before IOException and gives null.
            return null;
        } catch (IOException e) {
            message.arg1 = FAIL;
            setMessage(message, AndroidUtil.fromHtml(R.string.wc_error_connection_timeout, 0));
        } catch (Exception e) {
            message.arg1 = FAIL;
            setMessage(message, AndroidUtil.fromHtml(R.string.wc_error_unexpected, 0));
        }

        return message;
    }

    /**
     * Reports that an ad was shown, sending the given token with the ids and addresses held in
     * Environment. An empty reply, or one starting with "Erro", is FAIL with that raw text as the
     * message; any other reply is SUCCESS with the text as EXTRA_RESULT_ITEM.
     */
    private Message actionAdsDisplayed(Connection connection, String tokenJWT) {
        String response;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("token", tokenJWT);
        parameters.put("mkt", String.valueOf(Environment.mikrotikId));
        parameters.put("provedor", String.valueOf(Environment.ipsId));
        parameters.put("server", String.valueOf(Environment.serverId));
        // ip and mac are put as they are, even when null, whereas getDefaultParameters skips null
        // Environment values.
        parameters.put("ip_user", Environment.ip);
        parameters.put("mac", Environment.mac);
        Message message = Message.obtain();

        try {
            response = connection.request(ADS_URL + "api_final.php", null, null, parameters, false);

            if (TextUtils.isEmpty(response) || response.startsWith("Erro")) {
                message.arg1 = FAIL;
                setMessage(message, response);
            } else {
                message.arg1 = SUCCESS;
                message.getData().putString(EXTRA_RESULT_ITEM, response);
            }
        } catch (EOFException e) {
            return null;
        } catch (IOException e) {
            message.arg1 = FAIL;
            setMessage(message, AndroidUtil.fromHtml(R.string.wc_error_connection_timeout, 0));
        } catch (Exception e) {
            message.arg1 = FAIL;
            setMessage(message, AndroidUtil.fromHtml(R.string.wc_error_unexpected, 0));
        }

        return message;
    }

    /**
     * Validates the given CPF and password rather than the stored ones, and never logs slow calls.
     */
    private Message actionAuthenticate(Context context, Connection connection, String cpf, @Nullable String password) {
        Map<String, String> parameters = getDefaultParameters(context, cpf, password);
        return request(context, URL + "usuario/valida_usuario.php", connection, parameters, false, false, false);
    }

    /**
     * Reads the local hotspot page with 15000 ms limits and splits it on '@' into recharge,
     * server, mac and ip, which are stored in Environment for later requests. A reply such as
     * "a@b@c@d" fills all four fields. A reply with fewer than four parts throws
     * ArrayIndexOutOfBoundsException, which the general catch turns into FAIL. Every failure
     * clears Environment, and an EOFException also returns null.
     */
    public Message actionCheckLocalInformation(Connection connection) {
        Message message = Message.obtain();

        try {
            String response = connection.request("http://hs.hotspot.example/consulta_chave.html",
                    15000, 15000,
                    null, false); String[] values = response.split("[@]");

            Environment.recharge = values[0];
            Environment.server = values[1];
            Environment.mac = values[2];
            Environment.ip = values[3];

            message.arg1 = SUCCESS;
        } catch (EOFException e) {
            Environment.clear();
            return null;
        } catch (Exception e) {
            Environment.clear();
            message.arg1 = FAIL; Log.e(Common.LOG_TAG, "Erro ao obter informações locais do ambiente", e);
        }

        return message;
    }

    /**
     * Asks for the server with the given id and reads recarga_cartao from the first entry of the
     * server array into EXTRA_RESULT_ITEM as an int. An empty array or a missing field is caught
     * by the general catch and becomes FAIL with the wrong-format text.
     */
    private Message actionCheckRechargeByCard(Context context, Connection connection, int idServer) {
        Map<String, String> parameters = getDefaultParameters(context);
        parameters.put("id_server", String.valueOf(idServer));
        Message message = request(context, URL + "provedor/lista_server.php", connection, parameters, false, true, false);

        if (message != null && message.arg1 == SUCCESS) {
            try {
                JSONObject json = new JSONObject(getResponse(message)); JSONArray serverList = json.getJSONArray("server");
                int rechargeByCard = serverList.getJSONObject(0).getInt("recarga_cartao");
                message.getData().putInt(EXTRA_RESULT_ITEM, rechargeByCard);
            } catch (Exception e) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_wrong_format));
            }
        }

        return message;
    }

    /**
     * Connects the stored account. When ip is empty, as with ACTION_CONNECT, the Environment
     * values from getDefaultParameters stay. A non-empty ip replaces server, mac and ip_user with
     * the three given values, even if mac or serverId is null. On success recarga_paga goes into
     * EXTRA_RESULT_ITEM, and a reply without it becomes FAIL.
     */
    public Message actionConnect(Context context, Connection conn, String ip, String mac, String serverId) {
        Map<String, String> parameters = getDefaultParameters(context);

        if (!TextUtils.isEmpty(ip)) {
            parameters.put("server", serverId);
            parameters.put("mac", mac);
            parameters.put("ip_user", ip);
        }

        Message message = request(context, URL + "conexao/conectar_usuario.php", conn, parameters, false, true, false);

        if (message != null && message.arg1 == SUCCESS) {
            try {
                JSONObject json = new JSONObject(getResponse(message));
                int hasPaidRecharge = json.getInt("recarga_paga");
                message.getData().putInt(EXTRA_RESULT_ITEM, hasPaidRecharge);
            } catch (JSONException e) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_wrong_format));
            }
        }

        return message;
    }

    /**
     * Same flow as actionConnect, with the scratch code sent as chave and no override of the
     * Environment values.
     */
    private Message actionConnectScratch(Context context, Connection connection, String code) {
        Map<String, String> parameters = getDefaultParameters(context);
        parameters.put("chave", code);
        Message message = request(context, URL + "conexao/conectar_recarga.php", connection, parameters, false, true, false);

        if (message != null && message.arg1 == SUCCESS) {
            try {
                JSONObject json = new JSONObject(getResponse(message));
                int hasPaidRecharge = json.getInt("recarga_paga");
                message.getData().putInt(EXTRA_RESULT_ITEM, hasPaidRecharge);
            } catch (JSONException e) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_wrong_format));
            }
        }

        return message;
    }

    /**
     * Speed test. The service reply names a file URL, which is downloaded in full through a plain
     * HttpURLConnection rather than the Connection. The timer starts before the connection opens,
     * so connection setup counts toward the measured speed.
     */
    private Message actionConnTest(Context context, Connection connection) {
        Message message = request(context, URL + "conexao/teste_conexao.php", connection, null, false, false, false); InputStream stream = null; HttpURLConnection urlConnection = null;

        if (message != null && message.arg1 == SUCCESS) {
            try {
                JSONObject json = new JSONObject(getResponse(message)); String url = json.getString("url");
                long startTime = System.nanoTime(), stopTime, loadedByte = 0; byte[] buffer = new byte[1024]; int numBytesRead;
                URL finalUrl = new URL(url); urlConnection = (HttpURLConnection) finalUrl.openConnection(); urlConnection.connect();
                stream = urlConnection.getInputStream();

                if (stream == null) throw new IOException("Server returned null");

                while ((numBytesRead = stream.read(buffer)) != -1)
                    loadedByte += numBytesRead;

                stopTime = System.nanoTime();
                // The rate uses 1024 as its step: 1048576 bytes in 2 s give 8388608 bits, 8192 kb
                // and 4096 kb/s, shown as "4.0 Mbps"; 51200 bytes in 1 s give 400 kb/s, shown as
                // "400 Kbps".
                Log.d(Common.LOG_TAG, "tempos - " + startTime + " - " + stopTime + " Amount " + loadedByte); double bitsLoadedKb = ((double) (loadedByte * 8) / 1024);
                double bitsPerSecond = bitsLoadedKb / ((stopTime - startTime) / 1e9); String strPerSeconds;

                if (bitsPerSecond > 1024) {
                    // Megabits are truncated to two decimals, so 3.456 shows as 3.45, while
                    // kilobits are rounded to the nearest whole number.
                    strPerSeconds = Math.floor(bitsPerSecond / 1024 * 100d) / 100d + " Mbps";
                } else strPerSeconds = (int) (bitsPerSecond + 0.5d) + " Kbps";

                message.getData().putString(EXTRA_RESULT_ITEM, strPerSeconds);
            } catch (JSONException e) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_wrong_format));
            } catch (Exception e) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_unexpected));
            } finally {
                // The stream and the connection are released whatever happened above; an error
                // while closing is only logged.
                try {
                    if (stream != null) stream.close();
                    if (urlConnection != null) urlConnection.disconnect();
                } catch (Exception e) {
                    Log.d(Common.LOG_TAG_DEV, "");
                }
            }
        }

        return message;
    }

    /**
     * Registers a device MAC for the account, sending the nickname only when non-empty. The
     * returned Device combines the server's new id with the local mac and nickname, which may be
     * null, and goes into EXTRA_RESULT_ITEM as a Parcelable.
     */
    private Message actionDeviceAdd(Context context, Connection conn, String mac, String nickname) {
        Map<String, String> parameters = getDefaultParameters(context);
        parameters.put("mac_dispositivo", mac);

        if (!TextUtils.isEmpty(nickname)) parameters.put("nome_dispositivo", nickname);

        Message message = request(context, URL + "dispositivo/inserir_dispositivo_usuario.php", conn, parameters, false, true, false);

        if (message != null && message.arg1 == SUCCESS) {
            try {
                Device device = new Device(); JSONObject json = new JSONObject(getResponse(message));
                device.setId(json.getLong("id_dispositivo"));
                device.setName(nickname);
                device.setMac(mac);
                message.getData().putParcelable(EXTRA_RESULT_ITEM, device);
            } catch (JSONException e) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_wrong_format));
            }
        }

        return message;
    }

    /**
     * Renames a device. deviceId is attached as EXTRA_RESULT_ITEM on success and failure alike,
     * which lets the caller match the answer to the device.
     */
    private Message actionDeviceEdit(Context context, Connection conn, long deviceId, String nickname) {
        Map<String, String> parameters = getDefaultParameters(context);
        parameters.put("nome_dispositivo", nickname);
        parameters.put("id_dispositivo_usuario", String.valueOf(deviceId));
        Message message = request(context, URL + "dispositivo/editar_dispositivo_usuario.php", conn, parameters, false, true, false);

        if (message != null)
            message.getData().putLong(EXTRA_RESULT_ITEM, deviceId);

        return message;
    }

    /**
     * Lists the account's devices, with the default mac parameter removed before sending. Entries
     * with a null nome_dispositivo keep an unset name. One malformed entry fails the whole list
     * with the wrong-format text.
     */
    private Message actionDeviceList(Context context, Connection connection) {
        Map<String, String> parameters = getDefaultParameters(context);
        parameters.remove("mac");
        Message message = request(context, URL + "dispositivo/lista_dispositivo_conexao_automatica.php", connection, parameters, false, true, false);

        if (message != null && message.arg1 == SUCCESS) {
            try {
                JSONObject json = new JSONObject(getResponse(message));
                JSONArray devices = json.getJSONArray("dispositivos");
                ArrayList<Device> deviceList = new ArrayList<>();

                for (int i = 0; i < devices.length(); i++) {
                    Device device = new Device();
                    device.setId(devices.getJSONObject(i).getLong("id_dispositivo"));
                    device.setMac(devices.getJSONObject(i).getString("mac_dispositivo"));

                    if (!devices.getJSONObject(i).isNull("nome_dispositivo"))
                        device.setName(devices.getJSONObject(i).getString("nome_dispositivo"));

                    deviceList.add(device);
                }
                message.getData().putParcelableArrayList(EXTRA_RESULT_LIST, deviceList);
            } catch (JSONException e) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_wrong_format));
            }
        }

        return message;
    }

    /**
     * Same flow as actionDeviceEdit: the id is attached whether or not the server accepted the
     * removal.
     */
    private Message actionDeviceRemove(Context context, Connection conn, long deviceId) {
        Map<String, String> parameters = getDefaultParameters(context);
        parameters.put("id_dispositivo_usuario", String.valueOf(deviceId));
        Message message = request(context, URL + "dispositivo/remover_dispositivo_usuario.php", conn, parameters, false, true, false);

        if (message != null)
            message.getData().putLong(EXTRA_RESULT_ITEM, deviceId);

        return message;
    }

    /**
     * On success identidade and validade are returned together as a serializable HashMap under
     * EXTRA_RESULT_ITEM.
     */
    private Message actionGetTempIdentity(Context context, Connection connection) {
        Message message = request(context, URL + "usuario/gerar_identidade.php", connection, getDefaultParameters(context), false, true, false);

        if (message != null && message.arg1 == SUCCESS) {
            try {
                JSONObject json = new JSONObject(getResponse(message));
                HashMap<String, Object> extra = new HashMap<>();
                extra.put("identidade", json.getString("identidade"));
                extra.put("validade", json.getInt("validade"));

                message.getData().putSerializable(EXTRA_RESULT_ITEM, extra);
            } catch (JSONException e) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_wrong_format));
            }
        }

        return message;
    }

    /**
     * Refreshes the local hotspot values first, because getDefaultParameters reads
     * Environment.server, mac and ip. The refresh's own Message is recycled, and its failure does
     * not stop the status call. The status reply then updates the stored name and phone and the
     * Environment flags and ids.
     */
    private Message actionKeepingUpdated(Context context, Connection connection) {
        Message message = actionCheckLocalInformation(connection);
        if (null != message) message.recycle();
        message = request(context, URL + "usuario/status_usuario.php", connection, getDefaultParameters(context), false, false, false);

        if (message != null && message.arg1 == SUCCESS) {
            try {
                JSONObject json = new JSONObject(getResponse(message));
                // A null telefone is passed on as null.
                String phone = json.isNull("telefone") ? null : json.getString("telefone");
                Settings.storeUserInformation(context, json.getString("nome"), phone);
                Environment.hasPaidRecharge = json.getInt("recarga_paga") == Common.COD_RECHARGE_PAID;
                Environment.statusCpf = json.getInt("status_cpf");
                // A null id is stored as -1, which actionAdsCheck and actionAdsDisplayed later
                // send as the text "-1".
                Environment.serverId = json.isNull("id_server") ? -1 : json.getInt("id_server");
                Environment.serverType = json.isNull("tipo_server") ? -1 : json.getInt("tipo_server");
                Environment.ipsId = json.isNull("id_provedor") ? -1 : json.getInt("id_provedor");
                Environment.mikrotikId = json.isNull("id_nas") ? -1 : json.getInt("id_nas");
            } catch (JSONException e) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_wrong_format));
            }
        }

        return message;
    }

    /**
     * Creates an account from the given CPF, phone, birthday and name, replacing the stored cpf in
     * the default parameters. On success it stores the name and phone, then the CPF with an empty
     * password, the server's id_usuario and whether status_cpf equals Common.CPF_STATUS_ACTIVATED.
     * If the reply lacks those fields, the account is still stored with id -1 and as not
     * activated, and the Message stays SUCCESS.
     */
    private Message actionRegister(Context context, Connection connection, String cpf, String phone, String birthday, String name) {
        Map<String, String> parameters = getDefaultParameters(context);
        parameters.put("cpf", cpf);
        parameters.put("data_nascimento", birthday);
        parameters.put("telefone", phone);
        parameters.put("nome", name);

        Message message = request(context, URL + "usuario/cadastrar_usuario.php", connection, parameters, false, false, false);

        if (message != null && message.arg1 == SUCCESS) {
            try {
                Settings.storeUserInformation(context, name, phone);
                JSONObject json = new JSONObject(getResponse(message));
                Preferences.storeUserInformation(context, cpf, "", json.getInt("id_usuario"), birthday, json.getInt("status_cpf") == Common.CPF_STATUS_ACTIVATED);
            } catch (JSONException e) {
                Preferences.storeUserInformation(context, cpf, "", -1, birthday, false);
            }
        }

        return message;
    }

    /**
     * Dispatches an action id to its method. Extras are read without null checks, so a missing
     * Bundle for an action that needs one throws. That exception, like any other, comes back as
     * FAIL with the unexpected-error text; an unknown id returns null.
     */
    @Override
    public Message run(Context context, Connection connection, int action, Bundle extras) {
        try {
            switch (action) {
                case ACTION_AUTHENTICATION:
                    return actionAuthenticate(context, connection, extras.getString(EXTRA_CPF), extras.getString(EXTRA_PASSWORD));
                case ACTION_CHECK_LOCAL_INFORMATION:
                    return actionCheckLocalInformation(connection);
                case ACTION_CONNECT:
                    // No ip is passed here, so actionConnect keeps the Environment values from the
                    // default parameters.
                    return actionConnect(context, connection, null, null, null);
                case ACTION_CONNECT_PC:
                    return actionConnect(context, connection, extras.getString(EXTRA_IP), extras.getString(EXTRA_MAC), extras.getString(EXTRA_SERVER));
                case ACTION_CONNECT_SCRATCH:
                    return actionConnectScratch(context, connection, extras.getString(EXTRA_CODE));
                case ACTION_CONN_TEST:
                    return actionConnTest(context, connection);
                case ACTION_SEND_ERROR_REPORT:
                    return actionSendErrorReport(context, connection, extras.getParcelableArrayList(EXTRA_SCAN_RESULTS), extras.getInt(EXTRA_WHICH));
                case ACTION_DEVICE_ADD:
                    return actionDeviceAdd(context, connection, extras.getString(EXTRA_MAC), extras.getString(EXTRA_NICKNAME));
                case ACTION_DEVICE_EDIT:
                    return actionDeviceEdit(context, connection, extras.getLong(EXTRA_DEVICE), extras.getString(EXTRA_NICKNAME));
                case ACTION_DEVICE_LIST:
                    return actionDeviceList(context, connection);
                case ACTION_DEVICE_REMOVE:
                    return actionDeviceRemove(context, connection, extras.getLong(EXTRA_DEVICE));
                case ACTION_GET_TEMP_IDENTITY:
                    return actionGetTempIdentity(context, connection);
                case ACTION_KEEPING_UPDATED:
                    return actionKeepingUpdated(context, connection);
                case ACTION_REGISTER:
                    return actionRegister(context, connection, extras.getString(EXTRA_CPF), extras.getString(EXTRA_PHONE), extras.getString(EXTRA_BIRTHDAY), extras.getString(EXTRA_NICKNAME));
                case ACTION_SEND_LOG:
                    return actionSendLog(connection, extras.getString(EXTRA_LOG));
                case ACTION_UPDATE_BIRTHDAY:
                    return actionUpdateBirthday(context, connection, extras.getString(EXTRA_BIRTHDAY));
                case ACTION_UPDATE_USER:
                    return actionUpdateUser(context, connection, extras.getString(EXTRA_NICKNAME), extras.getString(EXTRA_PASSWORD), extras.getString(EXTRA_PHONE));
                case ACTION_ADS_CHECK:
                    return actionAdsCheck(context, connection);
                case ACTION_ADS_DISPLAYED:
                    return actionAdsDisplayed(connection, extras.getString(EXTRA_TOKEN));
                case ACTION_CHECK_RECHARGE_BY_CARD:
                    return actionCheckRechargeByCard(context, connection, extras.getInt(EXTRA_SERVER));
                default:
                    return null;
            }
        } catch (Exception e) {
            Message error = Message.obtain();
            error.arg1 = FAIL;
            error.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_unexpected));
            return error;
        }
    }

    /**
     * Parses the log text into a packet and hands it to sendLog. A null or empty server body is
     * reported as FAIL with the send-log error text; a non-empty body becomes the message. Invalid
     * JSON in data yields FAIL with the unexpected-error text.
     */
    private Message actionSendLog(Connection connection, String data) {
        Message message = Message.obtain();

        try {
            JSONObject packet = new JSONObject(data);
            String result = sendLog(connection, packet);

            if (TextUtils.isEmpty(result)) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_msg_error_send_log));
            } else {
                message.arg1 = SUCCESS;
                message.getData().putCharSequence(EXTRA_MESSAGE, result);
            }
        } catch (JSONException e) {
            message.arg1 = FAIL;
            message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_unexpected));
        }

        return message;
    }

    /**
     * Sends the stored network error reports of log type 2 together with a new report built from
     * the scan results. The result starts as SUCCESS, so with no results and nothing stored,
     * nothing is sent and the Message has no text. index is a position in results, and that
     * network becomes mac_selecionado and ssid only if its SSID is non-empty.
     */
    public Message actionSendErrorReport(Context context, Connection conn, @Nullable List<ScanResult> results, int index) {
        Message message = Message.obtain();
        message.arg1 = SUCCESS;

        try {
            NetworkLogDao dao = new NetworkLogDao().open();
            JSONArray packets = dao.findAllAsJson(2);
            JSONObject errorPacket = null;

            if (!Util.isEmpty(results)) {
                errorPacket = new JSONObject();
                JSONArray networks = new JSONArray();
                errorPacket.put("coletado_em", Common.getServerEstimatedTime(context) + ":00");
                errorPacket.put("networks", networks);
                errorPacket.put("cpf", Preferences.getCPF(context));

                Location location = Common.getUserLocation(context);    // Posição atual do dispositivo

                if (null != location) {
                    errorPacket.put("lat", location.getLatitude());
                    errorPacket.put("long", location.getLongitude());

                    // municipio and up are added only when the lookup returns exactly two values.
                    String[] info = Common.getMunicipioEstadoPorLocalizacao(location.getLatitude(), location.getLongitude(), context);

                    if (null != info && info.length == 2) {
                        errorPacket.put("municipio", info[0]);
                        errorPacket.put("up", info[1]);
                    }
                }

                ScanResult result;

                for (int i = 0; i < results.size(); i++) {
                    result = results.get(i);

                    // Networks with an empty SSID are left out of networks and can never be the
                    // selected one.
                    if (!TextUtils.isEmpty(result.SSID)) {
                        JSONObject networkInfo = new JSONObject();
                        // Quotes are removed from the SSID, and the BSSID's hex letters are
                        // upper-cased before being stored.
                        String ssid = result.SSID.replaceAll("[\"]", ""); String mac = result.BSSID.toUpperCase();
                        networkInfo.put("ssid", ssid);
                        networkInfo.put("sinal", result.level);
                        networkInfo.put("frequencia", result.frequency);
                        networkInfo.put("mac", mac);

                        if (i == index) {
                            errorPacket.put("mac_selecionado", mac);
                            errorPacket.put("ssid", ssid);
                        }

                        networks.put(networkInfo);
                    }
                }

                packets.put(errorPacket);
            }

            if (packets.length() > 0) {
                try {
                    String response = conn.request(URL + "log/logerroredeapp.php", null, null, packets.toString());
                    JSONObject json = new JSONObject(response);

                    // On RESPONSE_SUCCESS every stored type-2 report is deleted, including those
                    // just sent in this batch.
                    if (json.getInt("cod") == RESPONSE_SUCCESS) {
                        dao.deleteAll(2); setMessage(message, getString(R.string.wc_msg_success_send_log));
                    } else
                        throw new Exception();
                } catch (Exception e) {
                    // Não conseguiu enviar, mas vamos guardar nossas redes encontradas
                    if (errorPacket != null)
                        dao.insert(new NetworkLog(errorPacket.toString(), 2));

                    // Only the new report was stored above; older reports remain from before, so
                    // they are sent again on the next call.
                    message.arg1 = FAIL;
                    setMessage(message, getString(R.string.wc_msg_error_send_log));
                }
            }

            // Closed only after sending, because both the success and the failure paths above
            // still use the DAO.
            dao.close();
        } catch (JSONException e) {
            message.arg1 = FAIL;
            setMessage(message, getString(R.string.wc_error_unexpected));
        }

        return message;
    }

    /**
     * Sends the new birthday and returns the resulting status_cpf as an int in EXTRA_RESULT_ITEM;
     * the birthday itself is not stored locally here.
     */
    private Message actionUpdateBirthday(Context context, Connection connection, String birthday) {
        Map<String, String> parameters = getDefaultParameters(context);
        parameters.put("data_nascimento", birthday);
        Message message = request(context, URL + "usuario/atualizar_data_nascimento.php", connection, parameters, false, true, false);

        if (message != null && message.arg1 == SUCCESS) {
            try {
                JSONObject json = new JSONObject(getResponse(message)); int status = json.getInt("status_cpf");
                message.getData().putInt(EXTRA_RESULT_ITEM, status);
            } catch (JSONException e) {
                message.arg1 = FAIL;
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_wrong_format));
            }
        }

        return message;
    }

    /**
     * Sends only the non-empty fields among name, password (as senha_user) and phone, while the
     * stored password still goes as senha from the defaults. After a success each sent field is
     * saved locally. A failure to store the password turns the result into FAIL with its own text,
     * even though the server accepted the change.
     */
    private Message actionUpdateUser(Context context, Connection connection, String name, String password, String phone) {
        Map<String, String> parameters = getDefaultParameters(context);

        if (!TextUtils.isEmpty(name))
            parameters.put("nome", name);

        if (!TextUtils.isEmpty(password))
            parameters.put("senha_user", password);

        if (!TextUtils.isEmpty(phone))
            parameters.put("telefone", phone);

        Message message = request(context, URL + "usuario/editar_usuario.php", connection, parameters, false, true, false);

        if (message != null && message.arg1 == SUCCESS) {
            if (!TextUtils.isEmpty(name))
                Settings.storeNickname(context, name);

            if (!TextUtils.isEmpty(password)) {
                try {
                    Preferences.storePassword(context, password);
                } catch (GeneralSecurityException e) {
                    message.arg1 = FAIL; message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_store_pass));
                }
            }

            if (!TextUtils.isEmpty(phone))
                Settings.storePhone(context, phone);
        } else if (message != null) {
            if (!TextUtils.isEmpty(name))
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_update_name));

            if (!TextUtils.isEmpty(password))
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_update_pass));

            if (!TextUtils.isEmpty(phone))
                message.getData().putCharSequence(EXTRA_MESSAGE, getString(R.string.wc_error_update_phone));
        }

        return message;
    }
}
