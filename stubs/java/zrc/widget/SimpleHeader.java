// Stand-in for zrc.widget.SimpleHeader of the ZrcListView pull-to-refresh library (no registry serves it):
// the refresh row, a text with a circle while loading.
package zrc.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * This row is a TextView here, while the library's SimpleHeader is not a View: it implements
 * Headable and draws itself.
 */
public class SimpleHeader extends TextView {
	private final GradientDrawable mCircle = new GradientDrawable();

	public SimpleHeader(Context context) {
		super(context);
		int p = (int) (12 * getResources().getDisplayMetrics().density);
		setGravity(Gravity.CENTER);
		setPadding(p, p, p, p);
		setCompoundDrawablePadding(p);
		mCircle.setShape(GradientDrawable.OVAL);
		mCircle.setSize(p, p);
	}

	public void setCircleColor(int color) {
		mCircle.setColor(color);
	}

	void show(String text, boolean loading) {
		setText(text);
		setCompoundDrawablesWithIntrinsicBounds(loading ? mCircle : null, null, null, null);
	}
}
