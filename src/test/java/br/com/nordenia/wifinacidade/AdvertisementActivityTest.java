/*
 * Robolectric tests of the ad screen, each opening AdvertisementActivity with a token in
 * EXTRA_TOKEN and waiting until it finishes. Valid tokens come from web-service action 17, run for
 * a newly registered user against the server that Harness.context() starts. The tests then check
 * what the finished screen left behind: the link it started, the latest toast, or a snackbar. The
 * second test also counts requests after a pause and resume, to show that a refused report is not
 * sent again.
 */
package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import br.com.nordenia.wifinacidade.context.Environment;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementActivityTest {

    @Before
    public void setUp() throws Exception {
        Environment.clear();
        // Without an activity that accepts https ACTION_VIEW, the screen would have nothing to
        // open the campaign link with, and no started intent would be recorded.
        Harness.installBrowser(Harness.context());
    }

    /**
     * Builds the activity with the token and runs it through setup (create, start, resume). It
     * then idles the main looper until the activity calls finish, so callers see its final state.
     */
    private static AdvertisementActivity watch(String token) {
        Intent intent = new Intent(Harness.context(), AdvertisementActivity.class)
                .putExtra(AdvertisementActivity.EXTRA_TOKEN, token);
        AdvertisementActivity activity = Robolectric.buildActivity(AdvertisementActivity.class, intent).setup().get();
        Harness.waitFor(activity::isFinishing);
        return activity;
    }

    @Test
    public void aWatchedAdOpensTheLinkTheServerReturns() {
        Harness.registerUser();
        // Action 17 reports success as arg1 == 1 and puts the ad token under "item".
        Message check = Harness.runAction(17, null);
        assertEquals(1, check.arg1);

        AdvertisementActivity activity = watch(check.getData().getString("item"));

        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString(), link.getDataString().matches("https://web\\.hotspot\\.example/campanha/\\d+"));
        assertEquals(activity.getString(R.string.wc_msg_ads_display_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedReportShowsTheScreenAgainAndIsNotResentOnResume() {
        Harness.registerUser();
        String token = Harness.runAction(17, null).getData().getString("item");
        // The first viewing reports the token, so the server refuses the same token on the second
        // screen below.
        watch(token);

        Intent intent = new Intent(Harness.context(), AdvertisementActivity.class)
                .putExtra(AdvertisementActivity.EXTRA_TOKEN, token);
        ActivityController<AdvertisementActivity> again = Robolectric.buildActivity(AdvertisementActivity.class, intent).setup();
        AdvertisementActivity activity = again.get();
        // The refusal arrives from a background task, so the looper is idled until the snackbar
        // appears.
        Harness.waitFor(() -> Harness.snackbar(activity) != null);
        assertEquals("Erro: anúncio já registrado", Harness.snackbar(activity));
        assertEquals(View.GONE, activity.mLoadingImageView.getVisibility());

        // The counter is installed only after the refusal, so it counts just the requests the
        // pause and resume might trigger.
        AtomicInteger sent = Harness.countRequests();
        again.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, sent.get());
    }

    @Test
    public void aBadTokenMakesThePlayerFailAndClose() {
        // No user is registered and the token is not one the server issued, so playback fails. The
        // screen shows the error toast and starts no link.
        AdvertisementActivity activity = watch("invalido");

        assertEquals(activity.getString(R.string.wc_error_display_ads), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
