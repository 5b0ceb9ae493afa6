// PLACEHOLDER (lead): replaced by a helper branch.
package databinding;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
public class PortManagerBinding {
    public TextView statusText, noticeText;
    public Button confirmButton, emptyButton, test1Button, test2Button, test3Button, test4Button;
    public RecyclerView recyclerView;
    public static PortManagerBinding inflate(LayoutInflater i) { throw new UnsupportedOperationException(); }
    public View getRoot() { return null; }
}
