// Stand-in for zrc.widget.SimpleFooter of the ZrcListView pull-to-refresh library (no registry serves it):
// the load-more row, a circle and "loading" text.
package zrc.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

public class SimpleFooter extends TextView {
	private final GradientDrawable mCircle = new GradientDrawable();

	public SimpleFooter(Context context) {
		super(context);
		int p = (int) (12 * getResources().getDisplayMetrics().density);
		setGravity(Gravity.CENTER);
		setPadding(p, p, p, p);
		setCompoundDrawablePadding(p);
		mCircle.setShape(GradientDrawable.OVAL);
		mCircle.setSize(p, p);
		setCompoundDrawablesWithIntrinsicBounds(mCircle, null, null, null);
		setText("正在加载...");
	}

	public void setCircleColor(int color) {
		mCircle.setColor(color);
	}
}
