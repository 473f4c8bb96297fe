/*
 * Backs a ranking list: each FileRanking becomes a row showing the user name through
 * ValidatorTool.hidPhoneNum, its rank and a 60 by 60 avatar. addItem appends and logs without
 * notifying, so the caller must refresh the view; clearAllItem bumps clearCount, empties the list
 * and notifies. getView recycles rows through a ViewHolder kept in the view tag. It falls back to
 * the default head drawable when the image URL is null or empty.
 */
package cn.allezo.camera.carshare.adapter;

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
import cn.allezo.camera.common.FileRanking;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.cameradv.R;

import java.util.ArrayList;
import java.util.List;

public class RankAdapter extends BaseAdapter{

	
	private final String TAG = RankAdapter.class.getSimpleName();
	/**
	 * Starts empty; getCount, getItem and getView index into it, so positions run from 0 to size
	 * minus one.
	 */
	private List<FileRanking> fileRankings = new ArrayList<FileRanking>();
	
	private Context context;	
	private ImageLoader mImageLoader ;
	private Drawable mHeadDefaultBitmapDrawable;

	/**
	 * Passed to the loader unchanged; nothing in this class sets it.
	 */
	public boolean isGridViewIdle = true;
	private final int ICON_PIX = 60;

	/**
	 * Any Context works; it is kept for inflating rows, and the default avatar is loaded from it
	 * once here.
	 */
	public RankAdapter(Context context){
		
		this.context = context;
		mImageLoader = BaseApplication.getInstance().getLoader();
		mHeadDefaultBitmapDrawable = context.getResources().getDrawable(R.drawable.default_head_icon);
	
	}
	
	@Override
	public int getCount() {
		
		return fileRankings.size();
	}

	@Override
	public Object getItem(int position) {
		
		return fileRankings.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The id is the position, so it points at a different ranking after a clear and reload.
		return position;
	}
	
	/**
	 * Does not notify, so notifyDataSetChanged must follow for the new rows to show.
	 */
	public void addItem(List<FileRanking> fileRankings){
		
		this.fileRankings.addAll(fileRankings);
		Logger.d(TAG ,"<<<==addItem==>>>");
	}
	/**
	 * Counts the clears. A load notes it when it starts, so a page that arrives after a later clear
	 * (a refresh) is known to belong to the old list.
	 */
	public int clearCount;
	public void clearAllItem(){
		clearCount++;
		this.fileRankings.clear();
		/* notify adapter data set changed */
		notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Logger.d(TAG ,"<<<==getView==>>>");
		// A position outside the list throws IndexOutOfBoundsException before any view is touched.
		FileRanking fileRanking = fileRankings.get(position);
		ViewHolder holder;
		
		if( convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_rank, parent, false);
			
			holder = new ViewHolder();
			
			holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
			holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
			
			// The tagged holder lets recycled rows skip the three findViewById lookups.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.tv_nick.setText(ValidatorTool.hidPhoneNum(fileRanking.getUser_name()));
		// String.valueOf makes the rank display as text; TextView.setText given an int would read
		// it as a string resource id instead.
		holder.tv_rank.setText(String.valueOf(fileRanking.getRangking()));
		
		
		ImageView iv_head = holder.iv_head;

		/*fetch bitmap according to url and bind the ImageView and bitmap*/
		String url_head = fileRanking.getImage();
		// The tag is set even for an empty URL, so a recycled row never keeps the URL of the row
		// it showed before.
		iv_head.setTag(url_head);
		// Only a non-empty URL goes to the loader, requested at 60 by 60 with the default head
		// drawable as placeholder.
		if( url_head != null && !url_head.equals("")){
			mImageLoader.bindBitmap(url_head , iv_head,ICON_PIX,ICON_PIX,isGridViewIdle,mHeadDefaultBitmapDrawable );
		}else{//show mHeadDefaultBitmapDrawable if headIcon is null
			iv_head.setImageDrawable(mHeadDefaultBitmapDrawable);
			Logger.d(TAG ,"<<<==显示默认头像==>>>");
		}
		
		return convertView;
	}

	class ViewHolder{
		
		ImageView iv_head;
		TextView tv_nick; 
		TextView tv_rank;

	}
	

}
