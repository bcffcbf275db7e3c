/*
 * Checks Common's helpers. These cover CPF check-digit validation, the MAC address format, the
 * choice between the GPS and network last known locations, and masking the stored CPF.
 */
package br.com.nordenia.wifinacidade.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import br.com.nordenia.wifinacidade.dao.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void isValidCPFChecksDigitsLengthAndRefusedSequences() {
        // 12345678909 has valid check digits and 12345678910 does not. Ten digits fail on length.
        // All-equal sequences are refused even though their check digits compute correctly.
        assertTrue(Common.isValidCPF("12345678909"));
        assertFalse(Common.isValidCPF("12345678910"));
        assertFalse(Common.isValidCPF("1234567890"));
        assertFalse(Common.isValidCPF("00000000000"));
        assertFalse(Common.isValidCPF("11111111111"));
    }

    @Test
    public void isNotValidMACAcceptsOnlyColonSeparatedHexPairs() {
        // Case is ignored. The method returns true for rejected input, so an empty string and
        // hyphen separators both give true.
        assertFalse(Common.isNotValidMAC("aa:BB:cc:00:11:9F"));
        assertTrue(Common.isNotValidMAC(""));
        assertTrue(Common.isNotValidMAC("AA-BB-CC-00-11-9F"));
    }

    @Test
    public void getUserLocationPrefersTheMoreAccurateOrNewerFixWithinTwoMinutes() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // The network fix stays at 50 m accuracy with the current time, as the baseline for each
        // comparison.
        Location network = fix(LocationManager.NETWORK_PROVIDER, now, 50);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, network);

        Location preciseGps = fix(LocationManager.GPS_PROVIDER, now, 5);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, preciseGps);
        // With equal times, GPS at 5 m beats network at 50 m on accuracy.
        assertEquals(LocationManager.GPS_PROVIDER, Common.getUserLocation(context).getProvider());

        Location newerGps = fix(LocationManager.GPS_PROVIDER, now + 60000, 50);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, newerGps);
        // With equal accuracy of 50 m, the GPS fix 60 seconds newer is chosen.
        assertEquals(LocationManager.GPS_PROVIDER, Common.getUserLocation(context).getProvider());

        Location coarseGps = fix(LocationManager.GPS_PROVIDER, now, 500);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, coarseGps);
        // With equal times, a 500 m GPS fix loses to the 50 m network fix.
        assertEquals(LocationManager.NETWORK_PROVIDER, Common.getUserLocation(context).getProvider());
    }

    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void getMaskedCpfShowsOnlyTheLastSixDigits() {
        Context context = RuntimeEnvironment.getApplication();
        // The arguments are an empty password, user id 1 and a birthday; only the CPF matters for
        // masking.
        Preferences.storeUserInformation(context, "12345678909", "", 1, "1990-05-20", true);

        // The first five digits become x and the separators are added: 12345678909 becomes
        // xxx.xx6.789-09.
        assertEquals("xxx.xx6.789-09", Common.getMaskedCpf(context));
    }
}
