// Stand-in for zrc.widget.SimpleFooter of the ZrcListView pull-to-refresh library (no registry serves it):
// the load-more row, the header's row showing a circle and "loading" text.
package zrc.widget;

import android.content.Context;

public class SimpleFooter extends SimpleHeader {

	public SimpleFooter(Context context) {
		super(context);
		show("正在加载...", true);
	}
}
