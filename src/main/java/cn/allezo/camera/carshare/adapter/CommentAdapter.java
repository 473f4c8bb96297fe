/*
 * Backs a list of comments as rows of an Android list. Callers append pages of FileReview objects
 * with addItem and empty the list with clearAllItem. getView turns the entry at a position into a
 * row showing the user name passed through ValidatorTool.hidPhoneNum, the date passed through
 * TimeFormat.getTimeElapse, the comment text and an avatar. Rows are recycled through a ViewHolder
 * kept in the view's tag. Avatars come from the application-wide ImageLoader.
 */
package cn.allezo.camera.carshare.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.common.FileReview;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.TimeFormat;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.cameradv.R;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter{

	private final String TAG = CommentAdapter.class.getSimpleName();
	/**
	 * Starts empty and only changes through addItem and clearAllItem; getCount, getItem and
	 * getView read it by position, so valid positions run from 0 to size minus one.
	 */
	private List<FileReview> fileReviews = new ArrayList<FileReview>();
	private Context context;	
	private ImageLoader mImageLoader ;
	private Drawable mHeadDefaultBitmapDrawable;

	/**
	 * Passed to every avatar bind; nothing in this class changes it, so it stays true unless a
	 * caller sets it.
	 */
	public boolean isGridViewIdle = true;
	private final int ICON_PIX = 30;

	
	/**
	 * The default avatar is read from resources once here, so every row shares the same drawable
	 * instead of loading it per row.
	 */
	public CommentAdapter(Activity activity){
		
		context = activity;
		mImageLoader = BaseApplication.getInstance().getLoader();
		mHeadDefaultBitmapDrawable = context.getResources().getDrawable(R.drawable.default_head_icon);
	
	}
	
	
	
	@Override
	public int getCount() {
		 return fileReviews.size();
	}

	@Override
	public Object getItem(int position) {
		return fileReviews.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it names a different comment after a clear and reload.
		return position;
	}
	
	/**
	 * Only appends and does not notify, so the caller must call notifyDataSetChanged for new rows
	 * to appear.
	 */
	public void addItem(List<FileReview> fileReviews){

			this.fileReviews.addAll(fileReviews);
		}
	/**
	 * Counts the clears. A load notes it when it starts, so a page that arrives after a later clear
	 * (a refresh) is known to belong to the old list.
	 */
	public int clearCount;
	public void clearAllItem(){
		clearCount++;
		this.fileReviews.clear();
		/* notify adapter data set changed */
		notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Logger.d(TAG ,"<<<==getView==>>>");
		// Read before any view work; a position outside the list throws IndexOutOfBoundsException.
		FileReview fileReview = fileReviews.get(position);
		
		ViewHolder holder;
		
		if( convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
			
			holder = new ViewHolder();
			
			holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
			holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			
			// Keeping the holder in the tag lets the else branch skip the four findViewById
			// lookups when a row is recycled.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.tv_nick.setText(ValidatorTool.hidPhoneNum(fileReview.getUser_name()));
		holder.tv_date.setText(TimeFormat.getTimeElapse(fileReview.getDate()));
		holder.tv_comment.setText(fileReview.getContent());
		
		ImageView iv_head = holder.iv_head;

		/*fetch bitmap according to url and bind the ImageView and bitmap*/
		String url_head = fileReview.getUser_image();
		// A recycled row gets this position's URL in its tag here, replacing the URL of the row it
		// showed before.
		iv_head.setTag(url_head);
		
		// Called for every row whatever the URL holds, requesting a 30 by 30 image with the
		// default head drawable as placeholder.
		mImageLoader.bindBitmap(url_head , iv_head,ICON_PIX,ICON_PIX,isGridViewIdle,mHeadDefaultBitmapDrawable );
		
		return convertView;
	}

	class ViewHolder{
		
		ImageView iv_head;
		TextView tv_nick; 
		TextView tv_comment;
		TextView tv_date; 

	}
	
	
	
}
