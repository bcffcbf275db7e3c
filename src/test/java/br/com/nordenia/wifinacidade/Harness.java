package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.wifinacidade.dao.NetworkLogDao;
import br.com.nordenia.wifinacidade.dao.WCWebService;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/**
 * Shared by the tests: the stand-in servers of stubs/, waiting on the app's background tasks and
 * a user registered through the app's own web service.
 */
public final class Harness {

    private static final Random RANDOM = new Random();

    private Harness() {
    }

    public static Context context() {
        // The server is started first, so every test that takes the context reaches StandInServer.
        StandInServer.start();
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Background tasks run on real threads and post to the paused main looper, so it is idled
     * until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Fails after 30 s instead of hanging; each round idles the main looper 10 ms and sleeps
        // 10 ms so worker threads can post.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A valid CPF: a random nine-digit base followed by its two check digits.
     */
    public static String newCpf() {
        // The base runs from 100000000 to 899999999, always nine digits. Example: base 111444777
        // gives check digits 3 and 5, so 11144477735.
        StringBuilder cpf = new StringBuilder(String.valueOf(100000000 + RANDOM.nextInt(800000000)));
        // Weights run 10..2 over nine digits for the first check digit, then 11..2 over ten digits
        // for the second.
        for (int weight = 10; weight <= 11; weight++) {
            int sum = 0;
            for (int i = 0; i < cpf.length(); i++) {
                sum += (weight - i) * (cpf.charAt(i) - '0');
            }
            int rest = sum % 11;
            // Rest 0 or 1 gives digit 0, otherwise 11 minus rest; for the first digit above, sum
            // 162, rest 8, digit 3.
            cpf.append(rest < 2 ? 0 : 11 - rest);
        }
        return cpf.toString();
    }

    /**
     * Runs a web-service action the way the screens do and returns a copy of its result.
     */
    public static Message runAction(int action, Bundle extras) {
        AtomicReference<Message> result = new AtomicReference<>();
        // The message is copied inside the callback because it is read later on the test thread.
        WebServiceTask.start(context(), action, new WCWebService(), msg -> result.set(Message.obtain(msg)), extras);
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /**
     * Registers a new user (action 8), which stores its CPF like the registration screen does.
     */
    public static String registerUser() {
        // A fresh random CPF per call gives each test a new user; the other fields are fixed.
        String cpf = newCpf();
        Bundle args = new Bundle();
        args.putString("cpf", cpf);
        args.putString("phone", "11987654321");
        args.putString("birthday", "1990-05-20");
        args.putString("nickname", "Maria");
        // Runs synchronously on the test thread, not through WebServiceTask.
        Message msg = new WCWebService().run(context(), new Connection(), 8, args);
        // On failure the server's message becomes the assertion text.
        assertEquals(String.valueOf(WCWebService.getMessage(msg)), 1, msg.arg1);
        return cpf;
    }

    /**
     * How many logs of the type wait in the app's queue.
     */
    public static long queuedLogs(int type) {
        NetworkLogDao dao = new NetworkLogDao().open();
        try {
            return dao.findAll().stream().filter(log -> log.getType() == type).count();
        } finally {
            dao.close();
        }
    }

    /**
     * The text of the snackbar shown in the activity's window, null when none.
     */
    public static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Makes ACTION_VIEW of https links resolve, as with a browser installed.
     */
    public static void installBrowser(Context context) {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity resolves only to activities whose filter has CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        try {
            packageManager.addIntentFilterForActivity(browser, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Counts the background tasks started from now on (the web-service calls), which still run.
     */
    public static AtomicInteger countRequests() {
        AtomicInteger sent = new AtomicInteger();
        // Every task still runs on the thread pool, so counting leaves the screens' behaviour
        // unchanged.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            sent.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        return sent;
    }
}
