/*
 * Drives the add-device flow between DevicesActivity and AddDeviceActivity. The first test shows
 * that a malformed MAC is rejected without a request, that a valid one sends exactly one request
 * and returns the new Device, and that feeding this result back to DevicesActivity puts it first
 * in the list. The second covers the QR path: the regex passed to the reader, the MAC taken from
 * its result, its error shown in a snackbar, and the reader failing at once under Robolectric.
 */
package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.nordenia.androidframework.app.BarCodeReaderActivity;
import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.domain.Device;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    @Before
    public void setUp() {
        Environment.clear();
        Harness.context();
    }

    @Test
    public void addDeviceChecksTheMacAndPutsTheNewDeviceOnTopOfTheList() {
        // Counts outgoing requests; read around each click to prove the invalid MAC sends nothing.
        AtomicInteger sent = Harness.countRequests();
        Harness.registerUser();
        DevicesActivityTest.addDevice("AA:BB:CC:00:01:01", "Notebook");
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        RecyclerView list = devices.findViewById(R.id.rcv_devices);
        // Waits until the list shows the single stored device, each row as name then MAC.
        Harness.waitFor(() -> Arrays.asList("Notebook AA:BB:CC:00:01:01").equals(DevicesActivityTest.rows(list)));
        devices.findViewById(R.id.fab_add_device).performClick();
        // The same request intent later builds AddDeviceActivity and carries the result back to
        // DevicesActivity.
        IntentForResult request = shadowOf(devices).getNextStartedActivityForResult();
        assertEquals(AddDeviceActivity.class.getName(), request.intent.getComponent().getClassName());

        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, request.intent).setup().get();
        EditText mac = add.findViewById(R.id.edt_mac);
        // Hyphens instead of colons must fail the format check.
        mac.setText("AA-BB-CC-00-01-02");
        int before = sent.get();
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("MAC inválido: use o formato AA:BB:CC:DD:EE:FF",
                String.valueOf(((TextInputLayout) add.findViewById(R.id.input_mac)).getError()));
        // Unchanged count: validation happens before any request is sent.
        assertEquals(before, sent.get());

        mac.setText("AA:BB:CC:00:01:02");
        ((EditText) add.findViewById(R.id.edt_device_nick)).setText("TV");
        add.findViewById(R.id.btn_add).performClick();
        // Exactly one request for the valid click.
        assertEquals(before + 1, sent.get());
        // The activity finishes only after the server answers, so the test waits for it.
        Harness.waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent result = shadowOf(add).getResultIntent();
        Device device = result.getParcelableExtra("device");
        assertEquals("TV AA:BB:CC:00:01:02", device.getName() + " " + device.getMac());

        // Delivering the result puts the new device above the one already listed.
        shadowOf(devices).receiveResult(request.intent, Activity.RESULT_OK, result);
        Harness.waitFor(() -> Arrays.asList("TV AA:BB:CC:00:01:02", "Notebook AA:BB:CC:00:01:01")
                .equals(DevicesActivityTest.rows(list)));
    }

    @Test
    public void qrCodeFillsTheMacOrShowsTheReadersError() {
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        add.findViewById(R.id.imv_btn_qr_code).performClick();
        Intent reader = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(BarCodeReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The regex accepts a MAC between @ signs, the shape of the reader's result used below.
        assertTrue("a@AA:BB:CC:DD:EE:FF@x".matches(reader.getStringExtra("regex")));

        shadowOf(add).receiveResult(reader, Activity.RESULT_OK,
                new Intent().putExtra("pc_info", "a@AA:BB:CC:DD:EE:FF@x"));
        // Only the MAC between the @ signs goes into the field.
        assertEquals("AA:BB:CC:DD:EE:FF", ((EditText) add.findViewById(R.id.edt_mac)).getText().toString());
        // Result code 999 with an "error" extra, the same pair the reader itself returns below, is
        // shown as a snackbar.
        shadowOf(add).receiveResult(reader, 999, new Intent().putExtra("error", "Código incorreto"));
        Harness.waitFor(() -> "Código incorreto".equals(Harness.snackbar(add)));

        // The barcode detector is never operational under Robolectric.
        Activity readerActivity = Robolectric.buildActivity(BarCodeReaderActivity.class, reader).setup().get();
        // The reader finishes in onCreate with that code and message instead of opening the camera
        // view.
        assertTrue(readerActivity.isFinishing());
        assertEquals(999, shadowOf(readerActivity).getResultCode());
        assertEquals("O leitor de QR code não está disponível neste dispositivo.",
                shadowOf(readerActivity).getResultIntent().getStringExtra("error"));
    }
}
