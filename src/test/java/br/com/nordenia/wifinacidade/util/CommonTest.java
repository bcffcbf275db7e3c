package br.com.nordenia.wifinacidade.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.com.nordenia.wifinacidade.dao.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void isValidCPFChecksDigitsLengthAndRefusedSequences() {
        assertTrue(Common.isValidCPF("12345678909"));
        assertFalse(Common.isValidCPF("12345678910"));
        assertFalse(Common.isValidCPF("1234567890"));
        assertFalse(Common.isValidCPF("00000000000"));
        assertFalse(Common.isValidCPF("11111111111"));
    }

    @Test
    public void isNotValidMACAcceptsOnlyColonSeparatedHexPairs() {
        assertFalse(Common.isNotValidMAC("aa:BB:cc:00:11:9F"));
        assertTrue(Common.isNotValidMAC(""));
        assertTrue(Common.isNotValidMAC("AA-BB-CC-00-11-9F"));
    }

    @Test
    public void getMaskedCpfShowsOnlyTheLastSixDigits() {
        Context context = RuntimeEnvironment.getApplication();
        Preferences.storeUserInformation(context, "12345678909", "", 1, "1990-05-20", true);

        assertEquals("xxx.xx6.789-09", Common.getMaskedCpf(context));
    }
}
