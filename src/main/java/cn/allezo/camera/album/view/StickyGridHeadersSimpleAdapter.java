/*
 * Defines a list adapter that groups positions by header id and supplies a view for each header.
 */
package cn.allezo.camera.album.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter{
    public long getHeaderId(int position);
    public View getHeaderView(int position, View convertView, ViewGroup parent);
}
