/*
 * Defines a list adapter that also reports its header count, the items under each header, and
 * header views.
 */
package cn.allezo.camera.album.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {
    public int getNumHeaders();

    public int getCountForHeader(int header);

    public View getHeaderView(int position, View convertView, ViewGroup parent);
}
