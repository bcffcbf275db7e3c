package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;

import br.com.nordenia.wifinacidade.context.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementActivityTest {

    @Before
    public void setUp() throws Exception {
        Environment.clear();
        Harness.installBrowser(Harness.context());
    }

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
        Message check = Harness.runAction(17, null);
        assertEquals(1, check.arg1);

        AdvertisementActivity activity = watch(check.getData().getString("item"));

        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString(), link.getDataString().matches("https://web\\.hotspot\\.example/campanha/\\d+"));
        assertEquals(activity.getString(R.string.wc_msg_ads_display_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBadTokenMakesThePlayerFailAndClose() {
        AdvertisementActivity activity = watch("invalido");

        assertEquals(activity.getString(R.string.wc_error_display_ads), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
