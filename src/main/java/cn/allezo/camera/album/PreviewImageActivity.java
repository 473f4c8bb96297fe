/*
 * Shows the pictures passed in from the grid as swipeable, zoomable pages and lets the user delete
 * the one on screen. onCreate reads the start index from the intent's "position" extra and the
 * list from BaseApplication, and builds ViewPagerAdapter only if the list has entries. The adapter
 * decodes each page on demand, updates the title for the page in front, and reports every page as
 * changed so that a deletion rebuilds them. The back button and back key both start a fresh
 * PictrueManageActivity, since the grid finished itself when it opened this screen.
 */
package cn.allezo.camera.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.BaseApplication.MessageCallBack;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.view.ZoomImageView;
import cn.allezo.camera.device.util.BitmapUtil;
import cn.allezo.camera.utils.ActionSheetDialog;
import cn.allezo.camera.utils.ActionSheetDialog.OnSheetItemClickListener;
import cn.allezo.camera.utils.ActionSheetDialog.SheetItemColor;
import cn.allezo.cameradv.R;

import java.io.File;
import java.util.List;

/**
 * 图片预览界面
 */

public class PreviewImageActivity extends BaseActivity {
	private ViewPager mViewPager;
	private ViewPagerAdapter mAdapter;
	private int mPosition;
	private List<FileEntity> mItems;
	private BaseApplication mApplication;
	private TextView mTvFileName, mTvFileEditor;
	private ImageView mBack;
	// 保存当前的图片路径
	private String mPicPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_image);
		mApplication = BaseApplication.getInstance();
		// 通过position对应查询图片文件
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to the first page when the extra is missing.
			mPosition = intent.getIntExtra("position", 0);
		}
		mItems = mApplication.getFileList();
		mViewPager = (ViewPager) findViewById(R.id.pictrue_preview);
		mTvFileName = (TextView) findViewById(R.id.tv_file_name);
		mTvFileEditor = (TextView) findViewById(R.id.tv_file_editor);
		mTvFileEditor.setOnClickListener(new EditorFileOnClick());
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new BackOnClick());

		// With a null or empty list no adapter is set, so the pager stays blank and getCount never
		// runs on a missing list.
		if (mItems != null && mItems.size() > 0) {
			mAdapter = new ViewPagerAdapter();
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem(mPosition);
		}
	}

	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each page decodes its file through BitmapUtil with 1080 as the size argument; when
			// decoding gives null, the placeholder drawable is shown instead.
			Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromResource(
					mItems.get(position).getFilepath(), 1080);
			if (bitmap == null)
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.pre_view_no_photo);
			ZoomImageView zoomImageView = new ZoomImageView(
					PreviewImageActivity.this);
			zoomImageView.setImageBitmap(bitmap);

			((ViewGroup) container).addView(zoomImageView);
			// The view itself is the page key, which is why isViewFromObject compares by identity.
			return zoomImageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// The title is the text from after the first underscore through the six time digits
			// after the last one, e.g. "20160502_093000" for "CarDV_20160502_093000A.JPG"; the grid
			// lists only names of that form. The current page's path is recorded too.
			String picName = mItems.get(position).getName();
			String name = picName.substring(picName.indexOf("_") + 1,
					picName.lastIndexOf("_") + 7);
			mTvFileName.setText(name);
			mPicPath = mItems.get(position).getFilepath();
		}

		/**
		 * 解决notifyDataSetChanged没有刷新的问题
		 */
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager destroy and re-create every page on
			// notifyDataSetChanged, so after a deletion the pages shift to match the shorter list.
			return POSITION_NONE;
		}
	}

	class EditorFileOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			new ActionSheetDialog(PreviewImageActivity.this)
					.builder()
					.setCancelable(false)
					.setCanceledOnTouchOutside(false)
					.addSheetItem(getString(R.string.delete),
							SheetItemColor.Red,
							new OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									ShowMessageDialog(
											PreviewImageActivity.this,
											getString(R.string.mine_prompt),
											getString(R.string.mine_isdelete),
											getString(R.string.ok),
											getString(R.string.cancel),
											new MessageCallBack() {
												@Override
												public void onMessageCallBackOK() {
													// 当前显示的图片
													mPosition = mViewPager
															.getCurrentItem();
													// 先删除指定文件
													String path = mItems.get(
															mPosition)
															.getFilepath();
													File file = new File(path);
													// The entry is removed only when the file existed
													// and was deleted. Removing the last one closes the
													// preview.
													if (file.exists() && file.delete()) {
														// mPosition was just read from the pager, so the
														// entry removed is the page on screen when the user
														// confirmed, not the start index from the intent.
														mItems.remove(mPosition);
														if (mItems.size() == 0)
															PreviewImageActivity.this
																	.finish();
														else {
															mAdapter.notifyDataSetChanged();
														}
													}
												}

												@Override
												public void onMessageCallBackNO() {

												}
											});
								}
							}).show();
		}
	}

	class BackOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Returns by starting a new grid, which rescans the folder in its onCreate, so
			// deletions made here show up there.
			startActivity(new Intent(PreviewImageActivity.this,
					PictrueManageActivity.class));
			PreviewImageActivity.this.finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(PreviewImageActivity.this,
					PictrueManageActivity.class));
			PreviewImageActivity.this.finish();
			// The back key does the same as the back button; all other keys get the default
			// handling.
			return false;
		}
		return super.onKeyDown(keyCode, event);

	}

}
