/*
 * Tests MainActivity both as the launcher entry and as the menu screen. With no stored user,
 * launching it finishes the screen, starts RegisterActivity and schedules an alarm for
 * MainRoutine.ScheduleReceiver. With a registered user, each menu button is checked by the intent
 * it starts. Because some buttons may start their activity only after a background call, the
 * helper open() waits for that.
 */
package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.service.MainRoutine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;

    @Before
    public void setUp() {
        Environment.clear();
        app = Harness.context();
    }

    @Test
    public void launcherSchedulesTheRoutineAndSendsANewUserToRegistration() {
        // Uses the same launch intent the home screen would use, so the launcher path is what gets
        // tested.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertTrue(main.isFinishing());
        assertEquals(RegisterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The alarm is identified by the component in its PendingIntent's saved intent, not by its
        // timing.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(MainRoutine.ScheduleReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mainScreenLeadsToDevicesSettingsAboutSharingAndTheAd() throws Exception {
        Harness.registerUser();
        // Registers a text/plain ACTION_SEND handler so the share intent resolves. Without it, no
        // handler would exist to receive the share.
        ComponentName sharer = new ComponentName("com.example.share", "com.example.share.Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sharer, filter);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(DevicesActivity.class.getName(), open(main, R.id.btn_devices).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), open(main, R.id.btn_settings).getComponent().getClassName());
        assertEquals(AboutActivity.class.getName(), open(main, R.id.btn_about).getComponent().getClassName());
        Intent share = open(main, R.id.btn_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.wc_share_msg), share.getStringExtra(Intent.EXTRA_TEXT));

        Intent ad = open(main, R.id.btn_ads);
        assertEquals(AdvertisementActivity.class.getName(), ad.getComponent().getClassName());
        // The ad button first fetches a token, whose value begins with "tk", and passes it to
        // AdvertisementActivity under "token".
        assertTrue(ad.getStringExtra("token").startsWith("tk"));
    }

    /** Clicks the button and returns the intent of the activity it starts. */
    private static Intent open(Activity main, int button) {
        main.findViewById(button).performClick();
        // peek leaves the intent in the queue while waiting, and get then removes it, so the next
        // open() sees only its own button's intent.
        Harness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }
}
