/*
 * Tests DevicesActivity's list, rename and delete against the server by clicking row buttons and
 * dialog buttons. Devices are created and removed outside the screen through web-service actions
 * 11 and 13 via Harness.runAction. Every step that waits on a server answer polls rows() through
 * Harness.waitFor. rows() returns null until the list is laid out and every row shows its edit
 * button, so an assertion only matches a settled list.
 */
package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.domain.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {

    @Before
    public void setUp() {
        Environment.clear();
        // Called for its side effect of starting the server the screens talk to.
        Harness.context();
    }

    @Test
    public void listShowsDevicesOrEmptyStateOrTheServersError() {
        // No user is stored yet, so the list request goes out without a cpf and the snackbar shows
        // the server's own error text.
        DevicesActivity screen = open();
        Harness.waitFor(() -> "Parâmetro obrigatório ausente: cpf".equals(Harness.snackbar(screen)));

        Harness.registerUser();
        // A new screen is opened after registering, because the earlier one already showed its
        // error and does not reload.
        View noContent = open().findViewById(R.id.view_no_content);
        Harness.waitFor(() -> noContent.getVisibility() == View.VISIBLE);

        addDevice("AA:BB:CC:00:00:01", "Notebook");
        // A device with a null nickname is listed under the label "Sem nome".
        addDevice("AA:BB:CC:00:00:02", null);
        RecyclerView list = open().findViewById(R.id.rcv_devices);
        Harness.waitFor(() -> Arrays.asList("Notebook AA:BB:CC:00:00:01", "Sem nome AA:BB:CC:00:00:02")
                .equals(rows(list)));
    }

    @Test
    public void renameShowsTheNewNameAndRestoresTheOldOneWhenRefused() {
        Harness.registerUser();
        Device device = addDevice("AA:BB:CC:00:00:03", "Notebook");
        DevicesActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.rcv_devices);
        Harness.waitFor(() -> Arrays.asList("Notebook AA:BB:CC:00:00:03").equals(rows(list)));

        // After the server accepts the rename, the row shows the new name.
        rename(list, "Tablet");
        Harness.waitFor(() -> Arrays.asList("Tablet AA:BB:CC:00:00:03").equals(rows(list)));

        // Removed behind the screen's back, so the server refuses the next rename.
        Bundle args = new Bundle();
        args.putLong("device", device.getId());
        // Action 13 deletes the device by id behind the screen's back; arg1 == 1 confirms the
        // server accepted it.
        assertEquals(1, Harness.runAction(13, args).arg1);
        rename(list, "Phone");
        // The snackbar names the attempted name and appends the server's reason.
        Harness.waitFor(() -> "Não foi possível renomear Phone: Dispositivo inexistente para este usuário"
                .equals(Harness.snackbar(screen)));
        // The row falls back to "Tablet", the last name the server accepted, not the refused
        // "Phone".
        Harness.waitFor(() -> Arrays.asList("Tablet AA:BB:CC:00:00:03").equals(rows(list)));
    }

    @Test
    public void deleteRemovesRowsOneAtATimeUntilTheEmptyState() {
        Harness.registerUser();
        addDevice("AA:BB:CC:00:00:04", "Notebook");
        addDevice("AA:BB:CC:00:00:05", "Tablet");
        DevicesActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.rcv_devices);
        Harness.waitFor(() -> rows(list) != null && rows(list).size() == 2);

        row(list, 0).findViewById(R.id.imv_btn_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // A second delete while the first confirmation is pending is rejected with a toast. The
        // assertSame below proves that no second dialog opened.
        row(list, 1).findViewById(R.id.imv_btn_delete).performClick();
        assertEquals("Aguarde: um dispositivo já está sendo excluído.", ShadowToast.getTextOfLatestToast());
        assertSame(confirm, ShadowDialog.getLatestDialog());

        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming removes only the Notebook row, leaving a single-row list.
        Harness.waitFor(() -> Arrays.asList("Tablet AA:BB:CC:00:00:05").equals(rows(list)));
        Harness.waitFor(() -> "Dispositivo Notebook excluído.".equals(Harness.snackbar(screen)));

        row(list, 0).findViewById(R.id.imv_btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View noContent = screen.findViewById(R.id.view_no_content);
        // Once the last device is deleted, the adapter holds zero items and the empty-state view
        // is shown instead of the list.
        Harness.waitFor(() -> noContent.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 0);
    }

    /**
     * Each call builds a new activity through its full startup, so it loads the device list from
     * the server again.
     */
    private static DevicesActivity open() {
        return Robolectric.buildActivity(DevicesActivity.class).setup().get();
    }

    /**
     * Always edits row 0; the edit button opens an AlertDialog whose edt_input field holds the new
     * name.
     */
    private static void rename(RecyclerView list, String name) {
        row(list, 0).findViewById(R.id.imv_btn_edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_input)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Adds a device for the stored user through action 11. */
    static Device addDevice(String mac, String name) {
        Bundle args = new Bundle();
        args.putString("mac", mac);
        args.putString("nickname", name);
        // The created device comes back as the "item" parcelable; the tests use its id to delete
        // it directly.
        return Harness.runAction(11, args).getData().getParcelable("item");
    }

    static View row(RecyclerView list, int position) {
        // Assumes the row is bound; a position without a view holder would throw a
        // NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The rows as "name MAC" once the list is laid out, null before that or while a row waits on
     * the server.
     */
    static List<String> rows(RecyclerView list) {
        // While adapter updates are pending or a layout is requested, the view holders may not
        // match the adapter yet.
        if (list.hasPendingAdapterUpdates() || list.isLayoutRequested()) {
            return null;
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A missing holder also yields null, so waitFor keeps idling until every position is
            // bound.
            if (holder == null || holder.itemView.findViewById(R.id.imv_btn_edit).getVisibility() != View.VISIBLE) {
                return null;
            }
            // For example, "Notebook AA:BB:CC:00:00:01" for the name view followed by the MAC
            // view.
            rows.add(((TextView) holder.itemView.findViewById(R.id.txv_name)).getText() + " "
                    + ((TextView) holder.itemView.findViewById(R.id.txv_mac)).getText());
        }
        return rows;
    }
}
