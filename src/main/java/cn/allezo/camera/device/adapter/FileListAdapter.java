/*
 * Binds a list of GridItem objects to a grid of two-column thumbnail cells and supplies the
 * section headers that StickyGridHeadersSimpleAdapter asks for. getView loads each thumbnail
 * through Glide and overlays the file name, time, duration and selection state. getHeaderId and
 * getHeaderView group cells by each item's section value and label the header with an item's date.
 * The list is stored by reference, not copied, so changes made to it elsewhere show after the grid
 * redraws.
 */
package cn.allezo.camera.device.adapter;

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

import cn.allezo.camera.album.view.GlideRoundTransform;
import cn.allezo.camera.album.view.MyImageView;
import cn.allezo.camera.album.view.StickyGridHeadersSimpleAdapter;
import cn.allezo.camera.device.entity.GridItem;
import cn.allezo.cameradv.R;

import com.bumptech.glide.Glide;

import java.util.List;

public class FileListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter{

    private LayoutInflater mInflater;
    private List<GridItem> mItems;
    private Context mContext;
    private GridView mGridView;
    private boolean editor;
    /**
     * Shared by every cell: each thumbnail's measure callback overwrites it with that view's
     * latest measured width and height.
     */
    private Point mPoint = new Point(0, 0);
    private int screenWidth;
    private int screenHeight;

    public FileListAdapter(Context context, List<GridItem> list, int width, int height, GridView mGridView){
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mItems = list;
        this.screenWidth = width;
        this.screenHeight = height;
        this.mGridView = mGridView;
    }

    public void SetEditorModel(boolean editor){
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.file_manage_item, parent, false);
            mViewHolder.mIcon = (MyImageView) convertView.findViewById(R.id.iv_pic_icon);
            mViewHolder.iv_icon_select = (ImageView) convertView.findViewById(R.id.iv_pic_icon_native);
            mViewHolder.tv_pic_file_name = (TextView)convertView.findViewById(R.id.tv_pic_file_name);
            mViewHolder.tv_pic_time = (TextView)convertView.findViewById(R.id.tv_pic_time);
            mViewHolder.ll_pic_time_bg = (RelativeLayout)convertView.findViewById(R.id.ll_pic_time_bg);
            // The background alpha is set once per inflated cell; 140 out of 255 leaves the time
            // strip partly see-through.
            mViewHolder.ll_pic_time_bg.getBackground().setAlpha(140);
            // Two columns, 16:9 thumbnails
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mViewHolder.mIcon.getLayoutParams();
            // The cell width is half of what remains after 20 is taken off the screen width. With
            // 1080 that gives (1080 - 20) / 2 = 530, and the height is 530 * 9 / 16 = 298 after
            // integer division. Sizing is applied only at inflation, so recycled cells keep it.
            rl.width = (screenWidth - 20)/2;
            rl.height = (screenWidth - 20)/2 * 9 / 16;
            mViewHolder.mIcon.setLayoutParams(rl);
            mViewHolder.tv_video_time = (TextView)convertView.findViewById(R.id.tv_video_time);
            mViewHolder.tv_video_time.setVisibility(View.VISIBLE);
            convertView.setTag(mViewHolder);
            mViewHolder.mIcon.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasureSize(int width, int height) {
                    mPoint.set(width, height);
                }
            });
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }
        String path = mItems.get(position).getIconURL();
        // Glide's into call replaces any earlier request on the same view, so a recycled cell does
        // not end up showing the previous item's image. The placeholder stays until the load
        // finishes, and GlideRoundTransform is passed 8.
        Glide.with(mContext)
                .load(path)
                .centerCrop()
                .placeholder(R.drawable.pre_view_no_photo)
                .crossFade()
                .transform(new GlideRoundTransform(mContext,8))
                .into(mViewHolder.mIcon);
        // Both branches set the icon visibility and the color filter, because a recycled cell may
        // still carry the darkening of a previously selected item. #77000000 is black with partial
        // alpha.
        if(mItems.get(position).getSelect()){
            mViewHolder.iv_icon_select.setVisibility(View.VISIBLE);
            mViewHolder.mIcon.setColorFilter(Color.parseColor("#77000000"));
        }else{
            mViewHolder.iv_icon_select.setVisibility(View.GONE);
            mViewHolder.mIcon.setColorFilter(null);
        }
        mViewHolder.tv_pic_file_name.setText(mItems.get(position).getName());
        mViewHolder.tv_pic_time.setText(mItems.get(position).getTime());
        mViewHolder.tv_video_time.setText(mItems.get(position).getDuration());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Header ids come straight from each item's section, so items with the same section value
        // share a header id.
        return mItems.get(position).getSection();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeaderHolder;
        if (convertView == null) {
            mHeaderHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.file_manage_item_title, parent, false);
            mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }
        // The header shows the date of whichever item's position is passed in.
        mHeaderHolder.mTextView.setText(mItems.get(position).getDate());
        return convertView;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }

    public static class ViewHolder {
        public MyImageView mIcon;
        public ImageView iv_icon_select;
        public TextView tv_pic_file_name;
        public TextView tv_pic_time;
        public TextView tv_video_time;
        public RelativeLayout ll_pic_time_bg;
    }
}
