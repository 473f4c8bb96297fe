// Stand-in for zrc.widget.ZrcAbsListView of the ZrcListView pull-to-refresh library (no registry serves it):
// the list type the scroll callbacks name.
package zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public abstract class ZrcAbsListView extends ListView {

	public ZrcAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
