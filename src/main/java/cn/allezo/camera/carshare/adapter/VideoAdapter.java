/*
 * Feeds a list of share records to a list view, one row per record. addItem appends records
 * without notifying the view, so the caller must call notifyDataSetChanged itself; clearAllItem
 * empties the list, notifies at once and bumps clearCount. getView inflates a row layout only when
 * no recycled view is given, keeps its child views in a ViewHolder stored as the view's tag, and
 * then refills every field from the record at that position. Counts prefer values cached in
 * BaseApplication over the record's own. Images go through ImageLoader and the appreciate checkbox
 * through CheckboxLoader when the user is logged in.
 */
package cn.allezo.camera.carshare.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.carshare.loader.CheckboxLoader;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.cameradv.R;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends BaseAdapter {

    private final String TAG = VideoAdapter.class.getSimpleName();

    private Context context;
    private List<FileRecord> fileRecords;

    /**
     * mImageWidth and mImageHeight come from the constructor and size the thumbnail; ICON_PIX is
     * used as both the width and the height of the head icon and as the size asked of the loader.
     */
    private int mImageWidth,mImageHeight,ICON_PIX = 85;
    /**
     * Public so the owning list's scroll listener can write it; getView sets it back to true
     * before its binds.
     */
    public boolean isGridViewIdle = true;

    private BaseApplication mApplication;
    private ImageLoader mImageLoader;
    private CheckboxLoader checkboxLoader;
    private Drawable mDefaultBitmapDrawable,mHeadDefaultBitmapDrawable,appreciate_dra;

    /**
     * Server-side state values matched against FileRecord.getState(); a state matching none of
     * them is shown with failStr.
     */
    private final String NORMAL = "normal";
    private final String FAIL = "fail";
    private final String BLOCKED = "blocked";
    private final String INREVIEW = "in_review";
    private final String ENCODING = "encoding";
    /**
     * Localized labels for the states above, read once in the constructor.
     */
    private String failStr,bolckedStr,encodingStr,inreviewStr,normalStr;

    public VideoAdapter(FragmentActivity fragmentActivity, int width, int height) {
        super();
        context = fragmentActivity;
        fileRecords = new ArrayList<FileRecord>();
        mImageWidth = width;
        mImageHeight = height;

        mImageLoader = BaseApplication.getInstance().getLoader();
        checkboxLoader = CheckboxLoader.build(context);
        mDefaultBitmapDrawable = context.getResources().getDrawable(R.drawable.image_default);
        mHeadDefaultBitmapDrawable = context.getResources().getDrawable(R.drawable.default_head_icon);

        mApplication = BaseApplication.getInstance();
        failStr = context.getResources().getString(R.string.video_fail);
        bolckedStr = context.getResources().getString(R.string.video_blocked);
        encodingStr = context.getResources().getString(R.string.video_encoding);
        inreviewStr = context.getResources().getString(R.string.video_inreview);
        normalStr = context.getResources().getString(R.string.video_normal);

        appreciate_dra = context.getResources().getDrawable(R.drawable.appreciate);
        // setCompoundDrawables draws a drawable using its own bounds, so the bounds are set here
        // to its minimum size; without them the icon would have empty bounds.
        appreciate_dra.setBounds(0, 0, appreciate_dra.getMinimumWidth(), appreciate_dra.getMinimumHeight());
    }

    @Override
    public int getCount() {
        return fileRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return fileRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids follow list order and change after a clear.
        return position;
    }

    /**
     * Appends to the adapter's own list; the view only sees the new rows after a
     * notifyDataSetChanged, which must run on the UI thread.
     */
    public void addItem(List<FileRecord> fileRecords) {
        this.fileRecords.addAll(fileRecords);
    }


    /**
     * Counts the clears. A load notes it when it starts, so a page that arrives after a later clear
     * (a refresh or a new sort) is known to belong to the old list.
     */
    public int clearCount;
    /**
     * Notifies right away, so this must be called on the UI thread.
     */
    public void clearAllItem() {
        clearCount++;
        fileRecords.clear();
        notifyDataSetChanged();
    }


    /**
     * One holder per inflated row, stored as its tag so recycled rows skip the findViewById calls.
     */
    class ViewHolder {
        TextView tv_nick, tv_date, tv_description,tv_review;
        ImageView iv_image, iv_head;
        CheckBox cb_look, cb_appreciate, cb_comment, cb_share;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Logger.d(TAG, "<<<==getView==>>>");

        final FileRecord fileRecord = fileRecords.get(position);
        ViewHolder holder;
        // A null convertView means no row can be reused; otherwise the holder comes back from the
        // tag set below.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.item_videoshare, parent, false);
            holder = new ViewHolder();

            holder.iv_head = (ImageView) convertView.findViewById(R.id.headIcon);
            holder.tv_nick = (TextView) convertView.findViewById(R.id.nick);
            holder.tv_date = (TextView) convertView.findViewById(R.id.date);
            holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.tv_description = (TextView) convertView.findViewById(R.id.describe);
            holder.cb_look = (CheckBox) convertView.findViewById(R.id.cb_look);
            holder.cb_appreciate = (CheckBox) convertView.findViewById(R.id.cb_appreciate);
            holder.cb_comment = (CheckBox) convertView.findViewById(R.id.cb_comment);
            holder.cb_share = (CheckBox) convertView.findViewById(R.id.cb_share);
            holder.tv_review = (TextView) convertView.findViewById(R.id.tv_review);

            // 动态设置高度
            ViewGroup.LayoutParams rl = holder.iv_image.getLayoutParams();
            // Sizes are set only when a row is inflated; recycled rows keep them, which holds
            // because the sizes never change after construction.
            rl.width = mImageWidth;
            rl.height = mImageHeight;
            holder.iv_image.setLayoutParams(rl);

            ViewGroup.LayoutParams rl1 = holder.iv_head.getLayoutParams();
            rl1.width = ICON_PIX;
            rl1.height = ICON_PIX;
            holder.iv_head.setLayoutParams(rl1);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The user name passes through ValidatorTool.hidPhoneNum before display.
        holder.tv_nick.setText(ValidatorTool.hidPhoneNum(fileRecord.getUser_name()));
        holder.tv_date.setText(fileRecord.getDate());

        String description = fileRecord.getDescription();
        Logger.d(TAG,"description is:"+description);
        // A null or empty description is replaced by the default share text.
        if(description == null || description.equals("")){
            description = context.getResources().getString(R.string.to_look_my_share);
        }
        holder.tv_description.setText(description);
        
        String publishTotal = mApplication.getPublichCach(fileRecord.getFile_id());
        // An empty string from the application cache means nothing is cached for this file id, so
        // the record's own comment count is shown.
        if(publishTotal.equals("")){
            holder.cb_comment.setText(String.valueOf(fileRecord.getComment_count()));
        }else{
            holder.cb_comment.setText(publishTotal);
        }
        
         String lookTotal = mApplication.getLookCach(fileRecord.getFile_id());
        // Same rule for the play count: the cached value wins, the record's play_num is the
        // fallback.
        if(lookTotal.equals("")){
            holder.cb_look.setText(fileRecord.getPlay_num());
        }else{
            holder.cb_look.setText(lookTotal);
        }

        /************************************动态设置审核状态*****************************************/
        String state = fileRecord.getState();
        String stateDescrition;
        // Example: state "encoding" gives encodingStr; an unknown state such as "deleted" falls
        // through to failStr.
        if(state.equals(NORMAL)){
            stateDescrition = normalStr;
        }else if(state.equals(ENCODING)){
            stateDescrition = encodingStr;
        }else if(state.equals(INREVIEW)){
            stateDescrition = inreviewStr;
        }else if(state.equals(BLOCKED)){
            stateDescrition = bolckedStr;
        }else{
            stateDescrition = failStr;
        }

        // Normal records hide the review label; every other state shows its label.
        if(stateDescrition.equals(normalStr)){
            holder.tv_review.setVisibility(View.GONE);
        }else{
            holder.tv_review.setVisibility(View.VISIBLE);
            holder.tv_review.setText(stateDescrition);
        }

        /********************************设置图片 头像 点赞*****************************************/
        final ImageView imageView = holder.iv_image;
        final ImageView iv_head = holder.iv_head;
        final CheckBox cb_appreciate = holder.cb_appreciate;

        final String url = fileRecord.getThumjbnail();

        final String url_head = fileRecord.getUser_image();
        Logger.d(TAG,"url_head is:"+url_head);

        final String fileId_appreciate = fileRecord.getFile_id();

        // Because the flag is set here, each bind below is passed true whatever the scroll
        // listener last wrote.
        isGridViewIdle = true;
        if(stateDescrition.equals(normalStr)){
            // The url is stored as the tag before binding, so a recycled row's tag always names
            // its latest thumbnail url.
            imageView.setTag(url);
            mImageLoader.bindBitmap(url, imageView, mImageWidth, mImageHeight, isGridViewIdle, mDefaultBitmapDrawable);
        }else {
            // Records not in the normal state never load their thumbnail and show the default
            // image.
            imageView.setImageDrawable(mDefaultBitmapDrawable);
            Logger.d(TAG,"<<<==未审核通过 显示默认图片==>>>");
        }

        // The tag is set even for an empty url, so a recycled row does not keep the previous
        // record's head url.
        iv_head.setTag(url_head);
        if(url_head != null && !(url_head.equals(""))){
            mImageLoader.bindBitmap(url_head, iv_head, ICON_PIX, ICON_PIX, isGridViewIdle, mHeadDefaultBitmapDrawable);
        }else{
            iv_head.setImageDrawable(mHeadDefaultBitmapDrawable);
            Logger.d(TAG,"<<<==显示默认头像==>>>");
        }

        // Logged in, the checkbox is handed to CheckboxLoader with the up count and phone number;
        // logged out, it just shows the up count with the appreciate icon.
        if (mApplication.isLogin) {// login
            cb_appreciate.setTag(fileId_appreciate);
            checkboxLoader.bind(fileRecord.getFile_id(), cb_appreciate,String.valueOf(fileRecord.getUp_count()), mApplication.getPhoneNum(), isGridViewIdle);
        } else {
            holder.cb_appreciate.setText(String.valueOf(fileRecord.getUp_count()));
            holder.cb_appreciate.setCompoundDrawables(appreciate_dra, null, null, null);
        }

        // Listeners are set on every getView, replacing those of the row's previous record so they
        // capture the current position and record.
        holder.cb_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG,"<<<==onClick share==>>>"+position);
                // When getConnFlag() is not 2, a not-connected toast is shown.
                if(NetworkUtil.getConnFlag() == 2) {
                }else{
                    mApplication.showToast(context.getResources().getString(R.string.network_not_connect));
                }
            }
        });

        holder.cb_appreciate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG,"<<<==onClick appreciate==>>>"+position);
                // Passes the file id and this row's checkbox to the application.
                mApplication.updateAppreciate(context,fileRecord.getFile_id(),cb_appreciate);
            }
        });

        return convertView;
    }


}
