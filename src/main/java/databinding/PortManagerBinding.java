/*
 * Gives typed access to the views of the port_manager layout: inflate builds the view tree and
 * looks up each child once by id, so callers read fields instead of calling findViewById.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.quaronia.android_pos.R;

/** View binding of layout port_manager. */
public final class PortManagerBinding {
    private final LinearLayout rootView;
    public final TextView statusText;
    public final TextView noticeText;
    public final Button confirmButton;
    public final Button emptyButton;
    public final Button test1Button;
    public final Button test2Button;
    public final Button test3Button;
    public final Button test4Button;
    public final RecyclerView recyclerView;

    /**
     * A missing id leaves that field null, and fields keep what was found here and are never
     * looked up again.
     */
    private PortManagerBinding(LinearLayout rootView) {
        this.rootView = rootView;
        this.statusText = rootView.findViewById(R.id.statusText);
        this.noticeText = rootView.findViewById(R.id.noticeText);
        this.confirmButton = rootView.findViewById(R.id.confirmButton);
        this.emptyButton = rootView.findViewById(R.id.emptyButton);
        this.test1Button = rootView.findViewById(R.id.test1Button);
        this.test2Button = rootView.findViewById(R.id.test2Button);
        this.test3Button = rootView.findViewById(R.id.test3Button);
        this.test4Button = rootView.findViewById(R.id.test4Button);
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    public static PortManagerBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the caller must add getRoot() to a window or
        // container itself.
        View root = inflater.inflate(R.layout.port_manager, null, false);
        // The cast needs the layout's root element to be a LinearLayout, or it throws
        // ClassCastException.
        return new PortManagerBinding((LinearLayout) root);
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }
}
