/*
 * Shows order text on a secondary display: a Presentation bound to the given Display whose whole
 * content is one TextView.
 */
package kr.co.quaronia.android_pos;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.widget.TextView;

/** 고객 표시기(두 번째 화면): 주문 내용을 보여줌 */
public final class CBackPresention extends Presentation {
    public TextView orderText;

    public CBackPresention(Context outerContext, Display display) {
        super(outerContext, display);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderText = new TextView(getContext());
        setContentView(orderText);
    }

    /**
     * orderText is created in onCreate, so this may only be called after show() or create() has
     * run it; before that the field is null.
     */
    public final void showOrder(String order) {
        orderText.setText(order);
    }
}
