// PLACEHOLDER (lead): replaced by a helper branch.
package device;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public void setItems(List<DeviceRow> rows) { }
    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) { throw new UnsupportedOperationException(); }
    @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int p) { }
    @Override public int getItemCount() { return 0; }
}
