/*
 * Backs a horizontal frame strip. onCreateViewHolder sizes each cell as an ImageView, and
 * onBindViewHolder fills it by decoding the JPEG path at that position. getItemCount reports
 * mCount, which an observer registered in the constructor keeps in step with the notifications
 * rather than with the raw list.
 */
package cn.allezo.camera.album.adapter;

import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * The cut screen's frame strip: one 60dp wide cell per JPEG path. The editor's pixel to time
 * maths assumes that width.
 */
public class VideoNewCutAdapter extends RecyclerView.Adapter<VideoNewCutAdapter.ViewHolder> {
	private List<String> mList;
	// The editor adds each frame to the list on the main thread, then notifies; the count shown is
	// the one notified so far.
	private int mCount;

	public VideoNewCutAdapter(List<String> list) {
		mList = list;
		mCount = list.size();
		// A full notifyDataSetChanged resets the count to the list size, and inserts add their
		// item count; other notifications leave the count as it was.
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				mCount = mList.size();
			}

			@Override
			public void onItemRangeInserted(int positionStart, int itemCount) {
				mCount += itemCount;
			}
		});
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ImageView imageView = new ImageView(parent.getContext());
		// 60dp in pixels, rounded: at density 3 this is 180.5, so 180.
		int width = (int) (60 * parent.getResources().getDisplayMetrics().density + 0.5f);
		imageView.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return new ViewHolder(imageView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// Frames are full video size; a quarter is enough for a 60dp cell.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		// A path that fails to decode gives a null bitmap, which leaves the cell empty.
		holder.mImage.setImageBitmap(BitmapFactory.decodeFile(mList.get(position), options));
	}

	@Override
	public int getItemCount() {
		return mCount;
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView mImage;

		ViewHolder(ImageView itemView) {
			super(itemView);
			mImage = itemView;
		}
	}
}
