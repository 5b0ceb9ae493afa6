/*
 * Shows a list of DeviceRow values in a RecyclerView: setItems swaps the whole list and asks for a
 * full rebind, onCreateViewHolder inflates device_row and caches its six text views in a Holder,
 * and onBindViewHolder copies the six fields of the row at a position into them.
 */
package device;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.co.quaronia.android_pos.R;

public final class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.Holder> {
    private List<DeviceRow> items = new ArrayList<>();

    public final void setItems(List<DeviceRow> items) {
        // The caller's list is kept by reference, so later changes to it show only after the next
        // notify call.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached; RecyclerView attaches
        // the row itself.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.device_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DeviceRow row = this.items.get(position);
        holder.name.setText(row.name);
        holder.status.setText(row.status);
        holder.port.setText(row.port);
        holder.code.setText(row.code);
        holder.note.setText(row.note);
        holder.mode.setText(row.mode);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Keeps the row's text views so a recycled row is bound without repeating findViewById.
     */
    public static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;
        final TextView port;
        final TextView code;
        final TextView note;
        final TextView mode;

        Holder(View view) {
            super(view);
            this.name = view.findViewById(R.id.deviceName);
            this.status = view.findViewById(R.id.deviceStatus);
            this.port = view.findViewById(R.id.devicePort);
            this.code = view.findViewById(R.id.deviceCode);
            this.note = view.findViewById(R.id.deviceNote);
            this.mode = view.findViewById(R.id.deviceMode);
        }
    }
}
