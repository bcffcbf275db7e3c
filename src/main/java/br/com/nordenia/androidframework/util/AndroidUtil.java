package br.com.nordenia.androidframework.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.StringRes;

import br.com.nordenia.androidframework.app.App;

/**
 * Android helpers; methods without a Context parameter use {@link App#getContext()}.
 */
public class AndroidUtil {

    /**
     * Formats the string resource with args (taken as is when there are none) and reads the
     * result as HTML.
     */
    public static Spanned fromHtml(@StringRes int res, int flags, Object... args) {
        Context context = App.getContext();
        // Without args the raw string is used, so a '%' in a resource that takes no arguments is
        // not parsed as a format.
        String text = (args == null || args.length == 0) ? context.getString(res) : context.getString(res, args);
        return fromHtml(text, flags);
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html, int flags) {
        // The two-argument fromHtml exists from API 24 (N); on older versions the flags are
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, flags);
        }
        return Html.fromHtml(html);
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        return Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Null if the package info cannot be read.
     */
    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : null;
    }

    /**
     * 0 if the package info cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // Reads the int versionCode, which is deprecated on newer APIs, hence the suppression.
        return info != null ? info.versionCode : 0;
    }

    private static PackageInfo getPackageInfo() {
        Context context = App.getContext();
        try {
            // Flags 0 return only the basic package fields, which include the version name and
            // code.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The version getters turn this null into null and 0.
            return null;
        }
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, usually the browser.
     */
    public static void browseIn(Context context, String url) {
        startImplicitIntent(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Starts the intent only when some activity resolves it, so a missing handler does nothing
     * instead of crashing.
     */
    public static void startImplicitIntent(Context context, Intent intent) {
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            if (!(context instanceof Activity)) {
                // A context that is not an activity has no task to start into, so startActivity
                // needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * True when the active network exists and is connected.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, for example in airplane
        // mode.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
