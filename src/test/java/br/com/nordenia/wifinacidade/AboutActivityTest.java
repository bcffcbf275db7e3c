/*
 * Builds AboutActivity under Robolectric for a registered user and checks the version text and the
 * intent each of four tappable views starts. A browser and the system chooser are registered first
 * so the implicit intents have an activity to resolve to.
 */
package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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
    public void showsTheVersionAndOpensSupportNetworkInfoTheWebsiteAndTheLogoLink() throws Exception {
        // registerUser returns the CPF that is later expected in the support email's body.
        Harness.installBrowser(Harness.context());
        String cpf = Harness.registerUser();
        // The system's chooser, which a device always has
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        // The chooser and a filter for ACTION_CHOOSER with CATEGORY_DEFAULT are added so the
        // chooser intent of the support email resolves.
        shadowOf(Harness.context().getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Harness.context().getPackageManager()).addIntentFilterForActivity(chooser, choose);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // The string is formatted with the build's version name and code, so this assertion has to
        // change with every version bump.
        assertEquals(activity.getString(R.string.wc_app_version, "1.1.8", 18),
                ((TextView) activity.findViewById(R.id.txv_version)).getText().toString());
        View support = activity.findViewById(R.id.txv_support);
        assertEquals(View.VISIBLE, support.getVisibility());
        support.performClick();
        // The started intent is a chooser; the real ACTION_SENDTO intent is read from its
        // EXTRA_INTENT.
        Intent email = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"suporte@hotspot.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.wc_app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only checks that the CPF appears in the body, not the exact text.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(cpf));

        activity.findViewById(R.id.txv_network_info).performClick();
        // getNextStartedActivity takes the oldest unread start, so each click is checked against
        // its own intent.
        assertEquals(NetworkInfoActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.txv_website).performClick();
        Intent website = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(activity.getString(R.string.vendor_website), website.getDataString());

        activity.findViewById(R.id.imv_logo_nordenia).performClick();
        // The logo opens a different link resource from the website text.
        assertEquals(activity.getString(R.string.wc_link_website_nordenia), shadow.getNextStartedActivity().getDataString());
    }
}
