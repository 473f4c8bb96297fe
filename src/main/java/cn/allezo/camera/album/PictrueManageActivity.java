/*
 * Lists the camera pictures in the application's picture folder in a grid grouped by date, and
 * lets the user select and delete them or open one in a preview. getPicThumbnail runs once from
 * onCreate, after initView, to build the shared mItems list of FileEntity entries and hand it to
 * the grid adapter. Each entry's select flag is the selection state read by the tap handler, the
 * check-all toggle and the delete worker. The select button turns editor mode on, where taps
 * toggle entries instead of opening them. Deletion runs on DeleteThread, which reports progress
 * and the deleted entries back through mHandler on the main thread.
 */
package cn.allezo.camera.album;

import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.BaseApplication.MessageCallBack;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.album.adapter.FileManageAdapter;
import cn.allezo.camera.album.adapter.FileManageAdapter.ViewHolder;
import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.view.StickyGridHeadersGridView;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.camera.utils.DialogStyle;
import cn.allezo.cameradv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class PictrueManageActivity extends BaseActivity {
	private TextView mTitle, mTvNoneData, mOptions, tv_delete, tv_checkall,
			tv_progress_num;
	private LinearLayout ll_bottom_menu, ll_delete, ll_checkall, ll_cancel;
	private FileManageAdapter mAdapter;
	private StickyGridHeadersGridView mGridView;
	private ImageView mBack;
	private BaseApplication mApplication;
	/**
	 * True while the bottom menu is shown; SelectOnClick flips it and the handler's finish message
	 * clears it. It decides whether a grid tap selects an entry or opens the preview.
	 */
	private boolean EditorMode;
	private List<FileEntity> mItems = new ArrayList<FileEntity>();
	/**
	 * Next section number to hand out; being static, it belongs to the class, so its count carries
	 * on across activity instances in the same process.
	 */
	private static int section = 1;
	/**
	 * Maps each date string (YYYY-MM-DD) to the section number first given to it, so all pictures
	 * of one day share a header.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	private DialogStyle mDialogStyle = null;
	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_manage);
		mApplication = BaseApplication.getInstance();
		// initView must run first: getPicThumbnail attaches the adapter to mGridView and may show
		// mTvNoneData, and both are looked up in initView.
		initView();
		getPicThumbnail();
	}

	/**
	 * 初始化首页
	 */
	private void initView() {
		mTitle = (TextView) findViewById(R.id.file_manage_titile);
		mTitle.setText(getString(R.string.native_pic));
		mGridView = (StickyGridHeadersGridView) findViewById(R.id.image_manage_list);
		mGridView.setOnItemClickListener(new PicGridItemOnClick());
		mTvNoneData = (TextView) findViewById(R.id.tv_none_data);
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new BackOnClick());

		ll_bottom_menu = (LinearLayout) findViewById(R.id.ll_bottom_menu);
		tv_delete = (TextView) findViewById(R.id.tv_delete);
		tv_checkall = (TextView) findViewById(R.id.tv_checkall);
		ll_delete = (LinearLayout) findViewById(R.id.ll_delete);
		ll_delete.setOnClickListener(new DeleteOnClick());
		ll_checkall = (LinearLayout) findViewById(R.id.ll_checkall);
		ll_checkall.setOnClickListener(new CheckAllOnClick());
		mOptions = (TextView) findViewById(R.id.tv_options);
		mOptions.setOnClickListener(new SelectOnClick());
	}

	/**
	 * 是否选择了图片
	 */
	private boolean isSelectItem() {
		// True once any entry is selected; false for a null or empty list. The loop keeps scanning
		// after a hit, so it always walks the whole list.
		boolean enable = false;
		if (mItems == null || mItems.size() == 0)
			return enable;
		else {
			for (int i = 0; i < mItems.size(); i++) {
				if (mItems.get(i).isSelect())
					enable = true;
			}
			return enable;
		}
	}

	/**
	 * 显示编辑调
	 * 
	 * @param enable
	 */
	private void ShowDeleteWidget(boolean enable) {
		// Shows or hides the bottom menu, swaps the options label between cancel and select,
		// resets the check-all label, and redraws so the adapter shows or hides the selection
		// marks.
		ll_bottom_menu.setVisibility(enable ? View.VISIBLE : View.GONE);
		mOptions.setText(enable ? getString(R.string.mine_cancel)
				: getString(R.string.mine_select));
		tv_checkall.setText(R.string.check_all);
		mAdapter.SetEditorModel(enable);
		mAdapter.notifyDataSetChanged();
		if (enable) {
			// 什么也不做

		} else {
			// Leaving editor mode clears every select flag, so the next editing session starts
			// with nothing selected.
			if (mItems == null || mItems.size() == 0) {
				// 什么也不做
			} else {
				for (int i = 0; i < mItems.size(); i++) {
					mItems.get(i).setSelect(false);
				}
			}
			ChageDeleteTextColor(false);
		}
	}

	private void ChageDeleteTextColor(boolean enable) {
	}

	/**
	 * 显示没有数据字样
	 * 
	 * @param enable
	 */
	private void ShowNoneDataText(boolean enable) {
		mTvNoneData.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * 获得图片路径
	 */
	private void getPicThumbnail() {
		// Only names containing "CarDV" and the date-time pattern below become entries; every
		// other file in the directory is skipped. A missing or unreadable folder lists nothing.
		File file = new File(mApplication.getPicDir());
		// listFiles returns null when the path is not a readable directory; the empty array lets
		// the loop run zero times instead of failing.
		File files[] = file.listFiles();
		if (files == null) files = new File[0];
		for (File f : files) {
			FileEntity picItem = new FileEntity();
			String path = f.getPath();
			String name = f.getName();
			Log.e("///////////", "getName::::::" + name);
			if (name.contains("CarDV") && name.matches(FileEntity.DATED_NAME)) {
				Log.e("///////////", "cardv:////" + name);
				// The date is the text between the first and last underscore, the time the text
				// after the last one. For "CarDV_YYYYMMDD_HHMMSS" this gives date "YYYY-MM-DD",
				// time "HH:MM:SS" and sequence "YYYY-MM-DD-HH:MM:SS". A matching name has two
				// underscores, eight digits after the first and six after the last.
				String mDate = name.substring(name.indexOf("_") + 1,
						name.lastIndexOf("_"));
				// Year, month and day are fixed slices of the eight-digit date; e.g. "20160502"
				// gives 2016, 05 and 02, joined as "2016-05-02".
				String years = mDate.substring(0, 4);
				String month = mDate.substring(4, 6);
				String day = mDate.substring(6, 8);
				String date = new StringBuilder(years).append("-").append(month)
						.append("-").append(day).toString();
				String mTime = name.substring(name.lastIndexOf("_") + 1);
				// Same for the time: "093000A.JPG" gives 09, 30 and 00, joined as "09:30:00"; any
				// text after the six digits, such as a suffix or extension, is ignored.
				String hour = mTime.substring(0, 2);
				String min = mTime.substring(2, 4);
				String sec = mTime.substring(4, 6);
				String time = new StringBuilder(hour).append(":").append(min)
						.append(":").append(sec).toString();
				picItem.setFileTime(time);
				picItem.setDate(date);
				picItem.setDateSequence(new StringBuilder(date).append("-")
						.append(hour).append(":").append(min).append(":")
						.append(sec).toString());
				picItem.setName(name);
				picItem.setFilepath(path);
				mItems.add(picItem);
			}
		}
		// FileEntity itself serves as the comparator; the sort must come before numbering so that
		// section numbers follow the sorted order.
		Collections.sort(mItems, new FileEntity());
		ListIterator<FileEntity> it = mItems.listIterator();
		while (it.hasNext()) {
			// 判断锚点显示隐藏
			FileEntity mPicItem = it.next();
			// Sections are numbered by first appearance of each date in the sorted list: dates A,
			// A, B with the counter at 1 give sections 1, 1, 2 and leave the counter at 3.
			String ym = mPicItem.getDate();
			if (!sectionMap.containsKey(ym)) {
				mPicItem.setSection(section);
				sectionMap.put(ym, section);
				section++;
			} else {
				mPicItem.setSection(sectionMap.get(ym));
			}
		}

		// The adapter receives the live mItems list, so later flag changes and removals made here
		// show up after notifyDataSetChanged.
		mAdapter = new FileManageAdapter(PictrueManageActivity.this, mItems,
				ScreenUtil.ScreenWidth(this), ScreenUtil.ScreenHeight(this),
				mGridView);
		mGridView.setAdapter(mAdapter);
		// 判断listview里面是否有数据，并显示没有数据字样
		if (mItems.size() == 0)
			ShowNoneDataText(true);
	}

	/**
	 * 初始化进度条
	 */
	private void initProgressDialog() {
		// Builds and shows the deletion progress dialog. It is called from DeleteThread's
		// constructor, which runs on the thread that creates the thread object, before run starts.
		View view = getLayoutInflater().inflate(R.layout.progress_dialog, null);
		mDialogStyle = new DialogStyle(this, 0, 0, view, R.style.dialog_style);
		mDialogStyle.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false leaves every key, including back, to the dialog's normal
				// handling.
				return false;
			}
		});
		mProgressBar = (ProgressBar) mDialogStyle
				.findViewById(R.id.mProgressBar);
		ll_cancel = (LinearLayout) mDialogStyle.findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only closes the dialog; DeleteThread keeps running and still posts its
				// messages.
				mDialogStyle.dismiss();

			}
		});
		TextView tv_message = (TextView) mDialogStyle
				.findViewById(R.id.tv_message);
		tv_message.setText("正在删除文件...");
		tv_progress_num = (TextView) mDialogStyle
				.findViewById(R.id.tv_progress_num);
		// The numeric counter is hidden, so only the bar shows progress.
		tv_progress_num.setVisibility(View.GONE);
		mDialogStyle.show();
	}

	/**
	 * Created on the main thread, so these updates run there even when sent from DeleteThread. 0
	 * carries a progress value in arg1; 1 removes the deleted entries (obj) from the list, ends
	 * deletion and leaves editor mode.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mProgressBar.setProgress(msg.arg1);
				break;
			case 1:
				// removeAll drops the deleted entries from the same list the adapter holds. Files
				// that failed to delete stay listed, and ShowDeleteWidget(false) just after clears
				// their flags.
				mItems.removeAll((List<?>) msg.obj);
				mDialogStyle.dismiss();
				ShowDeleteWidget(false);
				EditorMode = false;
				break;
			}
		}
	};

	// 删除选中文件的线程
	class DeleteThread extends Thread {
		DeleteThread() {
			initProgressDialog();
		}

		@Override
		public void run() {
			// count numbers the selected entries processed, failed or not; the post-increment
			// sends 0, 1, 2, and so on, the value before adding one.
			int count = 0;
			if (mItems != null && mItems.size() > 0) {
				boolean isSuccess = false;
				// The grid reads mItems on the main thread, so the entries deleted here are handed to
				// the handler (message 1), which removes them from the list.
				List<FileEntity> deleted = new ArrayList<FileEntity>();
				// The list is only read here and entries are removed later on the main thread, so
				// the indexes stay valid through the loop.
				for (int i = 0; i < mItems.size(); i++) {
					if (mItems.get(i).isSelect()) {
						isSuccess = deleteFileByUrl(mItems.get(i).getFilepath());
						if (isSuccess) {
							// 删除成功则记下实体链表中的图片
							deleted.add(mItems.get(i));
						}
						Message message = Message.obtain();
						message.what = 0;
						message.arg1 = count++;
						mHandler.sendMessage(message);
					}
				}
				// 本地删除完成，回调handler界面进行更新
				mHandler.obtainMessage(1, deleted).sendToTarget();
			}
		}
	}

	/**
	 * 删除文件根据url链接
	 */
	public static boolean deleteFileByUrl(String url) {
		// Returns true only when the file existed and was removed; a missing file or a failed
		// delete gives false.
		File delFile = new File(url);
		if (delFile.exists() && delFile.delete()) {
			return true;
		} else {

			return false;
		}
	}

	/**
	 * 判断是否全选
	 */
	private boolean IsAllSelect() {
		// True only when the list is non-empty and every entry is selected; the first unselected
		// entry ends the scan with false.
		boolean enbale = false;
		if (mItems == null || mItems.size() == 0)
			return enbale;
		else {
			for (int i = 0; i < mItems.size(); i++) {
				if (!mItems.get(i).isSelect())
					return false;
				enbale = true;
			}
			return enbale;
		}
	}

	/**
	 * 全选
	 * 
	 * @param enable
	 */
	private void setAllSelect(boolean enable) {
		// Sets every entry's select flag to the given value; a null or empty list is left alone.
		if (mItems == null || mItems.size() == 0) {
			return;
		} else {
			for (int i = 0; i < mItems.size(); i++) {
				mItems.get(i).setSelect(enable);
			}
		}
	}

	/**
	 * 改变全选
	 */
	private void ChageAllSelectShow() {
		// The label offers the opposite action: cancel-all when everything is selected, check-all
		// otherwise.
		if (IsAllSelect())
			tv_checkall.setText(R.string.cancel_check_all);
		else
			tv_checkall.setText(R.string.check_all);
	}

	/**
	 * 删除按钮的单击事件
	 * 
	 */
	class DeleteOnClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Without a selection only a toast is shown; otherwise a new DeleteThread starts, but
			// only after the user confirms in the dialog.
			if (!isSelectItem())
				Toast.makeText(PictrueManageActivity.this,
						getString(R.string.not_select), Toast.LENGTH_SHORT)
						.show();
			else {
				ShowMessageDialog(PictrueManageActivity.this,
						getString(R.string.mine_prompt),
						getString(R.string.mine_isdelete),
						getString(R.string.ok), getString(R.string.cancel),
						new MessageCallBack() {
							@Override
							public void onMessageCallBackOK() {
								new DeleteThread().start();
							}

							@Override
							public void onMessageCallBackNO() {
							}
						});
			}
		}
	}

	/**
	 * 全选布局单击事件
	 * 
	 */
	class CheckAllOnClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Toggles between all and none, so a partial selection becomes a full one. The grid is
			// then redrawn and the label updated to match.
			if (IsAllSelect()) {
				setAllSelect(false);
			} else
				setAllSelect(true);
			mAdapter.notifyDataSetChanged();
			ChageAllSelectShow();
		}
	}

	/**
	 * 选项按钮的单击事件
	 * 
	 */
	class SelectOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			// With no pictures the button does nothing, so editor mode is never entered on an
			// empty grid.
			if (mItems == null || mItems.size() == 0) {
				// 什么也不做
			} else {
				EditorMode = !EditorMode;
				if (EditorMode) {
					ShowDeleteWidget(true);
				} else {
					ShowDeleteWidget(false);
				}
			}
		}

	}

	/**
	 * 对gridview item的单击事件
	 */
	class PicGridItemOnClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (EditorMode) {
				// In editor mode the tapped cell's holder is updated directly (tick icon and a
				// dark overlay) instead of redrawing the grid, and the entry's flag is flipped to
				// match.
				ViewHolder holder = (ViewHolder) view.getTag();
				if (mItems.get(position).isSelect()) {
					holder.iv_icon_select
							.setBackgroundResource(R.drawable.icon_item_not_select);
					holder.mIcon.setColorFilter(null);
					mItems.get(position).setSelect(false);
					if (isSelectItem())
						ChageDeleteTextColor(true);
					else
						ChageDeleteTextColor(false);
				} else {
					holder.iv_icon_select
							.setBackgroundResource(R.drawable.icon_item_select);
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
					mItems.get(position).setSelect(true);
					if (isSelectItem())
						ChageDeleteTextColor(true);
					else
						ChageDeleteTextColor(false);
				}
				ChageAllSelectShow();
			} else {
				// 单击时将itemlist传给BaseApplication全局量
				mApplication.setFileList(mItems);
				// The list goes to the preview through BaseApplication and only the index goes
				// through the intent. The grid then finishes, and PreviewImageActivity starts a
				// new one to return.
				Intent intent = new Intent();
				intent.putExtra("position", position);
				intent.setClass(PictrueManageActivity.this,
						PreviewImageActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * 返回按钮的单击事件
	 * 
	 */
	class BackOnClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			PictrueManageActivity.this.finish();
		}
	}
}
