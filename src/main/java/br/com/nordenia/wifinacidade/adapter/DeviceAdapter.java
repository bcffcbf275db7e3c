/*
 * Lists the user's devices in a RecyclerView and lets each row be renamed or deleted through the
 * web service. A tap on a row's edit or delete button opens a confirmation dialog. Confirming
 * marks the device as processing, which swaps its buttons for a progress view, and starts a
 * WebServiceTask. The result comes back through onFinish, which routes on msg.what to onEdited or
 * onDeleted. Those methods find the row again by device id, apply or undo the change, and clear
 * the processing flag. Started tasks are kept by device id so destroy() can cancel them.
 */
package br.com.nordenia.wifinacidade.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.nordenia.androidframework.app.MessageListener;
import br.com.nordenia.androidframework.dao.WebService;
import br.com.nordenia.androidframework.dao.WebServiceTask;
import br.com.nordenia.androidframework.widget.GenericHolder;
import br.com.nordenia.androidframework.widget.OnItemClickListener;
import br.com.nordenia.wifinacidade.R;
import br.com.nordenia.wifinacidade.dao.WCWebService;
import br.com.nordenia.wifinacidade.domain.Device;
import br.com.nordenia.wifinacidade.util.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Holders report button taps here as OnItemClickListener, and each started WebServiceTask reports
 * its result here as ResultListener.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder>
        implements OnItemClickListener, WebServiceTask.ResultListener {

    /**
     * Stored by reference, not copied, and may be null; getItemCount treats null as empty, and
     * addDevice creates a list on first use.
     */
    private List<Device> mDevices;
    private DeviceMessageListener mMsgListener;
    /**
     * Every task started by edit or delete, keyed by device id, so destroy() can reach them all.
     */
    private LongSparseArray<WebServiceTask> mTaskById;
    /**
     * The name a device had before an edit was sent, keyed by id. onEdited restores it on failure
     * and then drops the entry.
     */
    private LongSparseArray<String> mOlderNameById;
    /**
     * Set as soon as a delete dialog opens. It is cleared by the negative button, by cancelling
     * the dialog, or by onDeleted, so only one delete is pending at a time.
     */
    private boolean mDeleting;

    public DeviceAdapter(ArrayList<Device> devices, DeviceMessageListener msgListener) {
        mDevices = devices;
        mMsgListener = msgListener;
        mTaskById = new LongSparseArray<>();
        mOlderNameById = new LongSparseArray<>();
        mDeleting = false;
    }

    @NonNull
    @Override
    public DeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.wc_item_device, parent, false);

        return new DeviceHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceHolder holder, int position) {
        Device item = mDevices.get(position);

        // An empty or null name shows the placeholder string instead of a blank row.
        if (TextUtils.isEmpty(item.getName()))
            holder.mNameView.setText(R.string.wc_device_no_name);
        else
            holder.mNameView.setText(item.getName());

        holder.mMacView.setText(item.getMac());

        // While a request runs, the buttons are hidden but keep their space (INVISIBLE), so the
        // row does not shift. When idle, the progress view is removed from layout (GONE).
        if (item.isProcessing()) {
            holder.mEditView.setVisibility(View.INVISIBLE);
            holder.mDeleteView.setVisibility(View.INVISIBLE);
            holder.mProgressView.setVisibility(View.VISIBLE);
        } else {
            holder.mEditView.setVisibility(View.VISIBLE);
            holder.mDeleteView.setVisibility(View.VISIBLE);
            holder.mProgressView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return mDevices != null ? mDevices.size() : 0;
    }

    @Override
    public void onClick(View view, int position) {
        // Only the edit and delete button ids act; taps on any other view id are ignored.
        switch (view.getId()) {
            case R.id.imv_btn_edit:
                edit(view.getContext(), position);
                break;
            case R.id.imv_btn_delete:
                delete(view.getContext(), position);
                break;
        }
    }

    @Override
    public void onFinish(Message msg) {
        // msg.what carries the action code passed to WebServiceTask.start, which is how edit and
        // delete results are told apart.
        switch (msg.what) {
            case Common.ACTION_DEVICE_EDT:
                onEdited(msg);
                break;
            case Common.ACTION_DEVICE_RM:
                onDeleted(msg);
                break;
        }
    }

    /**
     * Replaces the list wholesale and redraws every row.
     */
    public void setDevices(List<Device> devices) {
        mDevices = devices;
        notifyDataSetChanged();
    }

    public void addDevice(Device device) {
        if (mDevices == null) {
            mDevices = new ArrayList<>();
        }

        // New devices go to the top, and only that one insertion is signalled. This shifts the
        // position of every existing row by one.
        mDevices.add(0, device);

        notifyItemInserted(0);
    }

    private void edit(Context context, int position) {
        final Device device = mDevices.get(position);
        // The dialog title falls back to the MAC when the device has no name.
        String name = TextUtils.isEmpty(device.getName()) ? device.getMac() : device.getName();

        // The task and the title string get the application context rather than the dialog's
        // context.
        final Context appContext = context.getApplicationContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.wc_view_edit_for_dialog, null, false);
        final EditText nameView = view.findViewById(R.id.edt_input);
        nameView.setHint(R.string.wc_prompt_new_device_name);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(appContext.getString(R.string.wc_dialog_edit_title, name))
                .setNegativeButton(R.string.wc_label_cancel, null)
                .setPositiveButton(R.string.wc_label_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the current name before it is overwritten, so a failed request can
                        // put it back.
                        mOlderNameById.append(device.getId(), device.getName());

                        // The new name is shown right away, before the server answers. The row is
                        // looked up by id, because addDevice may have shifted positions while the
                        // dialog was open.
                        device.setProcessing(true);
                        device.setName(nameView.getText().toString());
                        notifyItemChanged(getPositionById(device.getId()));

                        // The request carries the device id and the new nickname.
                        Bundle args = new Bundle();
                        args.putLong(WCWebService.EXTRA_DEVICE, device.getId());
                        args.putString(WCWebService.EXTRA_NICKNAME, device.getName());

                        WebServiceTask task = WebServiceTask.start(appContext,
                                Common.ACTION_DEVICE_EDT,
                                new WCWebService(), DeviceAdapter.this,
                                args);
                        // Kept so destroy() can cancel it.
                        mTaskById.append(device.getId(), task);
                    }
                });

        dialog.show();
    }

    /**
     * Applies an edit result: FAIL means failure, which restores the saved name and reports the
     * error; any other value keeps the new name.
     */
    private void onEdited(Message msg) {
        // The result is matched to a row by the id echoed in EXTRA_RESULT_ITEM, not by position,
        // since rows may have moved since the request.
        long deviceId = msg.getData().getLong(WebService.EXTRA_RESULT_ITEM);

        int pos = getPositionById(deviceId);
        Device device = mDevices.get(pos);

        if (msg.arg1 == WebService.FAIL) {
            // The error message uses the rejected name, read before the old one is restored. For
            // example, a rename from "Sala" to "Quarto" that fails reports "Quarto" and shows
            // "Sala" again.
            String name = TextUtils.isEmpty(device.getName()) ? device.getMac() : device.getName();

            device.setName(mOlderNameById.get(device.getId()));

            mMsgListener.showMessage(R.string.wc_msg_error_edit_device,
                    MessageListener.TYPE_ERROR,
                    name, WebService.getMessage(msg));
        }

        // Runs on success and on failure alike, so the buttons come back and the saved old name is
        // dropped either way.
        device.setProcessing(false);
        notifyItemChanged(pos);
        mOlderNameById.remove(device.getId());
    }

    private void delete(Context context, int position) {
        // A second delete while one is pending only shows a toast.
        if (mDeleting) {
            Toast.makeText(context, R.string.wc_msg_deleting_device, Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the dialog is shown. Each way the dialog can end (confirm, negative, cancel)
        // later clears it, directly or through onDeleted.
        mDeleting = true;

        final Device device = mDevices.get(position);
        final String name = TextUtils.isEmpty(device.getName()) ? device.getMac() : device.getName();

        final Context appContext = context.getApplicationContext();
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons; which tells them apart.
                        if (which == AlertDialog.BUTTON_POSITIVE) {
                            device.setProcessing(true);
                            notifyItemChanged(getPositionById(device.getId()));

                            Bundle args = new Bundle();
                            args.putLong(WCWebService.EXTRA_DEVICE, device.getId());

                            WebServiceTask task = WebServiceTask.start(appContext,
                                    Common.ACTION_DEVICE_RM,
                                    new WCWebService(),
                                    DeviceAdapter.this,
                                    args);
                            mTaskById.append(device.getId(), task);
                        } else {
                            // The negative button ends the delete without a request, so the guard
                            // is released here.
                            mDeleting = false;
                        }
                    }
                };

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.wc_dialog_del_title)
                .setMessage(appContext.getString(R.string.wc_dialog_del_msg, name))
                .setNegativeButton(R.string.wc_label_cancel, onClickListener)
                .setPositiveButton(R.string.wc_label_confirm, onClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog by back or an outside touch fires this cancel
                        // listener instead of a button listener, so the guard must also be
                        // released here.
                        mDeleting = false;
                    }
                });

        dialog.show();
    }

    /**
     * Applies a delete result: SUCCESS removes the row and notifies the listener when the list
     * becomes empty; anything else restores the buttons and shows the error.
     */
    private void onDeleted(Message msg) {
        long deviceId = msg.getData().getLong(WebService.EXTRA_RESULT_ITEM);

        int pos = getPositionById(deviceId);
        Device device = mDevices.get(pos);
        // The display name is taken before the row may be removed, because the success message
        // needs it.
        String name = TextUtils.isEmpty(device.getName()) ? device.getMac() : device.getName();

        if (msg.arg1 == WebService.SUCCESS) {
            // The row is removed from the list first, then the same position is signalled as
            // removed.
            mDevices.remove(pos);
            notifyItemRemoved(pos);

            mMsgListener.showMessage(R.string.wc_msg_delete_device,
                    MessageListener.TYPE_SUCCESS,
                    name);

            // Tells the listener once the last device is gone.
            if (mDevices.size() == 0)
                mMsgListener.onZeroDevice();
        } else {
            device.setProcessing(false);
            notifyItemChanged(pos);

            mMsgListener.showMessage(R.string.wc_msg_error_delete_device,
                    MessageListener.TYPE_ERROR,
                    name,
                    WebService.getMessage(msg));
        }

        // Cleared on both outcomes, which allows the next delete.
        mDeleting = false;
    }

    /**
     * Linear scan by id. Returns -1 when no device has that id.
     */
    private int getPositionById(long deviceId) {
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getId() == deviceId)
                return i;
        }
        return -1;
    }

    /**
     * Both buttons use the holder itself as click listener. The adapter is passed to GenericHolder
     * as the OnItemClickListener whose onClick(View, int) switches on these button ids.
     */
    static class DeviceHolder extends GenericHolder {

        TextView mNameView;
        TextView mMacView;
        ImageView mEditView;
        ImageView mDeleteView;
        View mProgressView;

        DeviceHolder(View view, OnItemClickListener listener) {
            super(view, listener);
            mNameView = view.findViewById(R.id.txv_name);
            mMacView = view.findViewById(R.id.txv_mac);
            mEditView = view.findViewById(R.id.imv_btn_edit);
            mEditView.setOnClickListener(this);
            mDeleteView = view.findViewById(R.id.imv_btn_delete);
            mDeleteView.setOnClickListener(this);
            mProgressView = view.findViewById(R.id.view_progress);
        }
    }

    /**
     * Cancels every task recorded in mTaskById by edit or delete.
     */
    public void destroy() {
        for (int i = 0; i < mTaskById.size(); i++) {
            WebServiceTask task = mTaskById.valueAt(i);
            task.cancel();
        }
    }

    /**
     * Adds a callback, fired after a delete empties the list, to the showMessage reporting
     * inherited from MessageListener.
     */
    public interface DeviceMessageListener extends MessageListener {

        void onZeroDevice();
    }
}
