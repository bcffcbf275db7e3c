package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionAndOpensNetworkInfoTheWebsiteAndTheLogoLink() throws Exception {
        Harness.installBrowser(Harness.context());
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
