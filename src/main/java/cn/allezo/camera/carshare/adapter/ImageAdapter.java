/*
 * Backs the shared-media feed: each FileRecord becomes a row with an avatar, user name, date,
 * description, a preview image and four checkboxes for look, appreciate, comment and share. The
 * comment and look counts prefer strings cached on BaseApplication under the file id over the
 * numbers in the record. The appreciate box is handed to CheckboxLoader when a user is logged in
 * and filled directly from the record otherwise. Preview images go through the shared ImageLoader
 * at the size given to the constructor and avatars at 85 by 85. addItem only appends, while
 * clearAllItem empties and notifies; rows are recycled through a ViewHolder stored in the view
 * tag.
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

public class ImageAdapter extends BaseAdapter{

	private final String TAG = ImageAdapter.class.getSimpleName();
	private List<FileRecord> fileRecords ;
	private Context context;
	/**
	 * Width and height in pixels applied to each preview ImageView's layout params when a row is
	 * inflated, and also passed to bindBitmap as the requested size.
	 */
	private int mImageWidth;
	private int mImageHeight;
	
	private ImageLoader mImageLoader ;
	private CheckboxLoader checkboxLoader ;
	private Drawable mDefaultBitmapDrawable;
	private Drawable mHeadDefaultBitmapDrawable;
	/**
	 * getView sets this back to true before every bind, so a value assigned from outside never
	 * reaches the loaders.
	 */
	public boolean isGridViewIdle = true;

	
	private BaseApplication mApplication;
	private Drawable appreciate_dra;
	/**
	 * Used both as the avatar view's layout width and height and as the size passed to bindBitmap.
	 */
	private final int ICON_PIX = 85;

	
	public ImageAdapter(FragmentActivity activity,int imageW,int imageH){
		
		context = activity;
		fileRecords = new ArrayList<FileRecord>();
		mImageWidth = imageW;
		mImageHeight = imageH;
		mImageLoader = BaseApplication.getInstance().getLoader();
		checkboxLoader = CheckboxLoader.build(context);
		mDefaultBitmapDrawable = context.getResources().getDrawable(R.drawable.image_default);
		mHeadDefaultBitmapDrawable = context.getResources().getDrawable(R.drawable.default_head_icon);
		
		mApplication = BaseApplication.getInstance();
		
		appreciate_dra = context.getResources().getDrawable(R.drawable.appreciate);
		// A drawable given to setCompoundDrawables is drawn only with bounds already set, so they
		// are fixed here once at the drawable's minimum size.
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
		return position;
	}
	
	public void addItem(List<FileRecord> fileRecords){
		
		this.fileRecords.addAll(fileRecords);
	}
	/**
	 * Counts the clears. A load notes it when it starts, so a page that arrives after a later clear
	 * (a refresh or a new sort) is known to belong to the old list.
	 */
	public int clearCount;
	public void clearAllItem(){
		clearCount++;
		this.fileRecords.clear();
		/* notify adapter data set changed */
		notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		

		Logger.d(TAG ,"<<<==getView==>>>");
		FileRecord fileRecord = fileRecords.get(position);
		
		
		ViewHolder holder;
		
		if( convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_carshare, parent, false);
			
			holder = new ViewHolder();
			
			holder.iv_head = (ImageView) convertView.findViewById(R.id.headIcon);
			holder.tv_nick = (TextView) convertView.findViewById(R.id.nick);
			holder.tv_date = (TextView) convertView.findViewById(R.id.date);
			holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
			holder.tv_description = (TextView) convertView.findViewById(R.id.describe);
			holder.cb_look = (CheckBox) convertView.findViewById(R.id.cb_look);
			holder.cb_appreciate= (CheckBox) convertView.findViewById(R.id.cb_appreciate);
			holder.cb_comment= (CheckBox) convertView.findViewById(R.id.cb_comment);
			holder.cb_share= (CheckBox) convertView.findViewById(R.id.cb_share);

			
			// Sizes are applied only when a row is first inflated; recycled rows keep these
			// params, so changing the size afterwards affects new rows only.
			ViewGroup.LayoutParams rl = holder.iv_image.getLayoutParams();

			rl.width = mImageWidth;
			rl.height = mImageHeight;
			holder.iv_image.setLayoutParams(rl);
			
			ViewGroup.LayoutParams rl1 = holder.iv_head.getLayoutParams();

			rl1.width = ICON_PIX;
			rl1.height = ICON_PIX;
			holder.iv_head.setLayoutParams(rl1);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.tv_nick.setText(ValidatorTool.hidPhoneNum(fileRecord.getUser_name()));
		holder.tv_date.setText(fileRecord.getDate());
		String description = fileRecord.getDescription();
		// Both a null and an empty description fall back to the to_look_my_share string resource.
		if(description == null || description.equals("")){
			description = context.getResources().getString(R.string.to_look_my_share) ;
		}
		holder.tv_description.setText(description);
		/*set the publish number according to mApplication publishCach*/
		String publish_total = mApplication.getPublichCach(fileRecord.getFile_id());
		// An empty string from the cache means no cached count for this file, so the record's
		// comment_count is shown; any other cached string is shown as it is.
		if(publish_total.equals("")){	
			//firstly get cach is null, then use json localized
			holder.cb_comment.setText(String.valueOf(fileRecord.getComment_count()));
		}else{
			holder.cb_comment.setText(publish_total);//if cach have read values use it
		}
		String look_total = mApplication.getLookCach(fileRecord.getFile_id());
		// Same rule as the comment count: an empty cached string falls back to the record's
		// play_num.
		if(look_total.equals("")){
			//firstly get cach is null, then use json localized
			holder.cb_look.setText(fileRecord.getPlay_num());
		}else {
			holder.cb_look.setText(look_total);//if cach have read values use it
		}

		
		ImageView iv_image = holder.iv_image;
		ImageView iv_head = holder.iv_head;
		CheckBox cb_appreciate = holder.cb_appreciate;

		/*fetch bitmap according to url and bind the ImageView and bitmap*/
		String url = fileRecord.getUrl();
		String url_head = fileRecord.getUser_image();
		Logger.d(TAG, "url_head is:"+url_head);
		
		String fileID_appreciate = fileRecord.getFile_id();
		// Forced to true on each bind, so both image requests and the checkbox bind always get
		// true.
		isGridViewIdle = true;
		
		// The tag is set before the bind so a recycled view carries this row's URL and not the one
		// it showed earlier.
		iv_image.setTag(url);
		mImageLoader.bindBitmap(url , iv_image,mImageWidth,mImageHeight,isGridViewIdle,mDefaultBitmapDrawable );
		
		iv_head.setTag(url_head);
		// A null or empty avatar URL skips the loader and shows the default head drawable at once.
		if( url_head != null && !url_head.equals("")){
			mImageLoader.bindBitmap(url_head , iv_head,ICON_PIX,ICON_PIX,isGridViewIdle,mHeadDefaultBitmapDrawable );
		}else{//show mHeadDefaultBitmapDrawable if headIcon is null
			iv_head.setImageDrawable(mHeadDefaultBitmapDrawable);
			Logger.d(TAG ,"<<<==显示默认头像==>>>");
		}


		// When logged in, the file id goes into the checkbox tag and CheckboxLoader gets the file
		// id, the up_count as a string, the phone number from BaseApplication and the idle flag.
		if(mApplication.isLogin){
			cb_appreciate.setTag(fileID_appreciate);
			checkboxLoader.bind(fileRecord.getFile_id(), cb_appreciate,String.valueOf(fileRecord.getUp_count()),mApplication.getPhoneNum(),isGridViewIdle);
		}else{
			// When logged out, the record's up_count is shown with the appreciate icon on the
			// left.
			holder.cb_appreciate.setText(String.valueOf(fileRecord.getUp_count()));
			holder.cb_appreciate.setCompoundDrawables(appreciate_dra, null, null, null);
		}
		
		// A new listener is set on each bind, replacing the one from the row's previous position;
		// it captures this bind's position.
		holder.cb_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.d(TAG,"<<<==onClick share==>>>"+position);
				// A toast is shown only when NetworkUtil.getConnFlag() returns anything other than
				// 2.
				if( NetworkUtil.getConnFlag() != 2 ){
					mApplication.showToast(context.getResources().getString(R.string.network_not_connect));
				}
			}
		});
		
		holder.cb_appreciate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.d(TAG,"<<<==onClick appreciate==>>>"+position);
				// The listener captures the record and checkbox of this bind, so the click updates
				// the file that was shown when the row was bound.
				mApplication.updateAppreciate(context, fileRecord.getFile_id(),cb_appreciate);
			}
		});
		return convertView;
	}
	
	/**
	 * Holds the nine child views found once at inflation, so recycled rows reuse them.
	 */
	class ViewHolder{
		
		ImageView iv_head;
		TextView tv_nick; 
		TextView tv_date;
		ImageView iv_image;
		TextView tv_description;
		CheckBox cb_look;
		CheckBox cb_appreciate;
		CheckBox cb_comment;
		CheckBox cb_share;

	}

	
	
}
