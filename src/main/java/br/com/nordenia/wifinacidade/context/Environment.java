/*
 * Holds process-wide mutable state as public static fields that any code can read or write.
 * clear() resets the strings and boxed values to null and the int ids to -1, the value they hold
 * after a reset. isWiFinaCidade depends only on ip being non-empty.
 */
package br.com.nordenia.wifinacidade.context;

import android.text.TextUtils;

public final class Environment {

    public static String recharge;
    public static String server;
    public static String mac;
    public static String ip;

    public static int serverId;
    public static int serverType;

    public static int ipsId;
    public static int mikrotikId;
    public static Boolean hasPaidRecharge;
    public static Integer statusCpf;

    public static void clear() {
        recharge = null;
        server = null;
        mac = null;
        ip = null;

        serverId = -1;
        serverType = -1;
        ipsId = -1;
        mikrotikId = -1;

        hasPaidRecharge = null;

        statusCpf = null;
    }

    public static boolean isWiFinaCidade() {
        return !TextUtils.isEmpty(ip);
    }
}
