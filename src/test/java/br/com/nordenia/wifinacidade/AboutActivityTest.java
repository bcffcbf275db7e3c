package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** Makes ACTION_VIEW of https links resolve, as with a browser installed. */
    static void installBrowser(Context context) throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void showsTheVersionAndOpensNetworkInfoTheWebsiteAndTheLogoLink() throws Exception {
        installBrowser(Harness.context());
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        assertEquals(activity.getString(R.string.wc_app_version, "1.1.8", 18),
                ((TextView) activity.findViewById(R.id.txv_version)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txv_support).getVisibility());

        activity.findViewById(R.id.txv_network_info).performClick();
        assertEquals(NetworkInfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.txv_website).performClick();
        Intent website = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(activity.getString(R.string.vendor_website), website.getDataString());

        activity.findViewById(R.id.imv_logo_nordenia).performClick();
        assertEquals(activity.getString(R.string.wc_link_website_nordenia), shadow.getNextStartedActivity().getDataString());
    }
}
