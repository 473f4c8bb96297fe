/*
 * Backs a grid of file thumbnails with sticky date headers: each FileEntity in the shared list
 * becomes one cell, and getHeaderId groups cells by their section value. Cells reuse inflated
 * views through a ViewHolder kept in the view's tag, load the image at the file path with Glide,
 * and show the edit flag and each item's selection state. The flag set through SetEditorModel is
 * read on every getView call, so it affects only cells bound after it changes.
 */
package cn.allezo.camera.album.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.view.GlideRoundTransform;
import cn.allezo.camera.album.view.MyImageView;
import cn.allezo.camera.album.view.StickyGridHeadersSimpleAdapter;
import cn.allezo.cameradv.R;

import com.bumptech.glide.Glide;

import java.util.List;

public class FileManageAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private LayoutInflater mInflater;
    /**
     * The list is held by reference, so count, items and headers all read the caller's list
     * directly and see its changes on the next bind.
     */
    private List<FileEntity> mItems;
    private Context mContext;
    /**
     * Every cell's measure listener overwrites this, so it holds only the most recently measured
     * icon size.
     */
    private Point mPoint = new Point(0, 0);//用来封装ImageView的宽和高的对象
    /**
     * When true, every bound cell shows its selection marker; when false the marker is taken out
     * of layout.
     */
    private boolean editor;
    private int screenWidth, screenHeight;
    private GridView mGridView;

    public FileManageAdapter(Context context, List<FileEntity> list, int screenWidth, int screenHeight, GridView gridView) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = list;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.mGridView = gridView;
    }

    /**
     * 设置编辑标志
     */
    public void SetEditorModel(boolean editor) {
        this.editor = editor;
    }


    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder = null;
        // Only a new cell is inflated and wired; a recycled cell already carries its ViewHolder in
        // its tag.
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.file_manage_item, parent, false);
            mViewHolder.mIcon = (MyImageView) convertView.findViewById(R.id.iv_pic_icon);
            mViewHolder.iv_icon_select = (ImageView) convertView.findViewById(R.id.iv_pic_icon_native);
            mViewHolder.tv_pic_file_name = (TextView) convertView.findViewById(R.id.tv_pic_file_name);
            mViewHolder.tv_pic_time = (TextView) convertView.findViewById(R.id.tv_pic_time);
            mViewHolder.ll_pic_time_bg = (RelativeLayout) convertView.findViewById(R.id.ll_pic_time_bg);
            // Alpha 140 out of 255 makes the time strip background partly transparent.
            mViewHolder.ll_pic_time_bg.getBackground().setAlpha(140);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mViewHolder.mIcon.getLayoutParams();
            // Two columns share the screen width minus 20 for spacing, e.g. width 1080 gives (1080
            // - 20) / 2 = 530.
            rl.width = (screenWidth - 20) / 2;
            // Height keeps a 16:9 ratio of that width, evaluated left to right in integers: 530 *
            // 9 / 16 = 298.
            rl.height = (screenWidth - 20) / 2 * 9 / 16;
            mViewHolder.mIcon.setLayoutParams(rl);
            convertView.setTag(mViewHolder);
            // 创建MeasureListener对象,当onMeasure执行完后他会被调用,
            // MeasureListener会被该ImageView的onMeasureListener引用
            // 在这里会取得ImageView的宽和高
            mViewHolder.mIcon.setOnMeasureListener(new MyImageView.OnMeasureListener() {

                @Override
                public void onMeasureSize(int width, int height) {
                    // 取得ImageView的宽和高
                    mPoint.set(width, height);
                }
            });
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        String path = mItems.get(position).getFilepath();
        // Loads on every bind, cropped to fill and rounded with radius 8, with a placeholder until
        // ready; loading into a recycled view replaces its earlier request.
        Glide.with(mContext).load(path).centerCrop().placeholder(R.drawable.pre_view_no_photo).crossFade().transform(new GlideRoundTransform(mContext, 8)).into(mViewHolder.mIcon);
        if (editor) {
            mViewHolder.iv_icon_select.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.iv_icon_select.setVisibility(View.GONE);
        }
        // Selection is applied whatever the edit mode, so a selected item stays dimmed by the
        // overlay even while its marker is hidden.
        if (mItems.get(position).isSelect()) {
            mViewHolder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_select);
            mViewHolder.mIcon.setColorFilter(Color.parseColor("#77000000"));
        } else {
            mViewHolder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_not_select);
            // Clearing the filter matters because a recycled view may still carry the dim overlay
            // of a previously selected item.
            mViewHolder.mIcon.setColorFilter(null);
        }
        mViewHolder.tv_pic_file_name.setText(mItems.get(position).getName());
        mViewHolder.tv_pic_time.setText(mItems.get(position).getFileTime());
        return convertView;
    }

    public static class ViewHolder {
        public MyImageView mIcon;
        public ImageView iv_icon_select;
        public TextView tv_pic_time, tv_pic_file_name;
        public RelativeLayout ll_pic_time_bg;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }

    @Override
    public long getHeaderId(int position) {
        // The section value is the grouping key, while getHeaderView shows the date of whichever
        // position it is given.
        return mItems.get(position).getSection();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeaderHolder;
        // Same recycling scheme as getView, with a holder for the single title TextView.
        if (convertView == null) {
            mHeaderHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.file_manage_item_title, parent, false);
            mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }
        mHeaderHolder.mTextView.setText(mItems.get(position).getDate());
        return convertView;
    }
}
