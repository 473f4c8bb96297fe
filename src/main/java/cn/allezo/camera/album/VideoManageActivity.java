/*
 * Lists the video files of two folders, normal and locked, in a two-tab grid grouped by date, and
 * lets the user either open one for playback or select several and delete them. onCreate builds
 * the tabs and loads the first folder at once; the second folder is loaded only when its tab is
 * first shown. Each folder is scanned into a list of FileEntity items that the adapters, click
 * listeners and delete thread share, with selection kept in each item's select flag. EditorMode
 * decides whether a tap selects or plays. Deletion runs on a DeleteThread that reports through
 * mHandler, which updates the list and leaves edit mode on the main thread.
 */
package cn.allezo.camera.album;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.album.adapter.FileManageAdapter;
import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.view.StickyGridHeadersGridView;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.camera.utils.DialogStyle;
import cn.allezo.camera.utils.SystemStatusManager;
import cn.allezo.cameradv.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class VideoManageActivity extends TabActivity {
	private static final String TAG = VideoManageActivity.class.getSimpleName();
	private ImageView mBack;
	private TextView mTitle, mSelect;
	/**
	 * Entries of the normal tab, sorted with the FileEntity comparator; the grid adapter, the
	 * click listeners and DeleteThread all read this same list, and only mHandler removes items
	 * from it.
	 */
	private List<FileEntity> mVideoList = new ArrayList<FileEntity>();
	/**
	 * Entries of the locked tab, empty until getLockVideoThumbnail runs on the first visit to tab
	 * two.
	 */
	private List<FileEntity> mLockVideoList = new ArrayList<FileEntity>();
	private FileManageAdapter mAdapter;
	private FileManageAdapter mLockAdapter;
	private TextView tv_delete;
	private TextView tv_check_all;
	private RelativeLayout rl_bottom_menu;
	private int ScreenWidth, ScreenHigh;
	private BaseApplication mApplication;
	/**
	 * One flag shared by both tabs: true while grid taps toggle selection instead of opening
	 * playback. ShowDeleteWidget does not change it, so every caller sets it alongside.
	 */
	private boolean EditorMode;
	/**
	 * Next section number handed to a new date in the normal list. Being static, its value carries
	 * over to later instances of the activity in the same process.
	 */
	private static int section = 1;
	private static int locksection = 1;
	/**
	 * Maps a "YYYY-MM-DD" date string to its section number, so all videos from one day share a
	 * header in the sticky grid.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	private Map<String, Integer> locksectionMap = new HashMap<String, Integer>();
	/**
	 * Replaced by a fresh dialog each time a DeleteThread is constructed; mHandler dismisses
	 * whichever one is current.
	 */
	private DialogStyle mDialogStyle = null;
	private ProgressBar mProgressBar;
	private LinearLayout ll_cancel;
	private TextView tv_progress_num;
	private StickyGridHeadersGridView mVideGridView;
	private StickyGridHeadersGridView mLockVideGridView;

	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTranslucentStatus(VideoManageActivity.this);
		setContentView(R.layout.video_album);
		mApplication = BaseApplication.getInstance();
		ScreenWidth = ScreenUtil.ScreenWidth(VideoManageActivity.this);
		ScreenHigh = ScreenUtil.ScreenHeight(VideoManageActivity.this);
		tabHost = getTabHost();
		// The tab index, 0 for this grid and 1 for the gsensor grid, is what the rest of the class
		// passes as the table argument to pick a list and an adapter.
		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(
						getResources().getString(R.string.camera_normal_video))
				.setContent(R.id.play_local_video_listview));
		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(
						getResources()
								.getString(R.string.camera_emergency_video))
				.setContent(R.id.play_local_gsensor_video_listview));
		tabHost.setCurrentTab(0);
		// initView must come before setTitle, which writes to mTitle found there.
		initView();
		updateTabStyle(tabHost);
		setTitle(getString(R.string.camera_normal_video));
		// Each tab change restyles the indicators, sets the title and leaves edit mode on both
		// grids, since EditorMode is shared. The locked folder is scanned on the first switch to
		// tab two, detected by mLockAdapter still being null.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateTabStyle(tabHost);
				switch (tabHost.getCurrentTab()) {
				case 0:
					setTitle(getString(R.string.camera_normal_video));
					if (EditorMode) {
						ShowDeleteWidget(false, 0);
						ShowDeleteWidget(false, 1);
						EditorMode = false;
					}
					break;
				case 1:
					setTitle(getString(R.string.camera_emergency_video));
					if (EditorMode) {
						ShowDeleteWidget(false, 0);
						ShowDeleteWidget(false, 1);
						EditorMode = false;
					}
					if (mLockAdapter == null) {
						getLockVideoThumbnail();
					}
					break;
				default:
					break;
				}
			}
		});
		// Only the normal folder is scanned at start-up.
		getVideoThumbnail();
	}

	/**
	 * 动态修改标签的属性
	 * 
	 * @param mTabHost
	 */
	private void updateTabStyle(TabHost mTabHost) {
		TabWidget tabWidget = mTabHost.getTabWidget();

		// Runs at start and on each tab change, so the highlighted title follows the current tab.
		// Each indicator is cast to RelativeLayout and its title to TextView, so a differently
		// shaped indicator layout throws ClassCastException here.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			/** 选项卡的背景布局 */
			RelativeLayout tabView = (RelativeLayout) mTabHost.getTabWidget()
					.getChildAt(i);
			tabView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			/** 获取所有 Tab 的标题 */
			TextView text = (TextView) tabWidget.getChildAt(i).findViewById(
					android.R.id.title);
			text.setTextSize(15);// 字体大小

			tabWidget.setStripEnabled(false);// 禁用tab 文字下面的长线背景

			/** 标题居中 */
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) text
					.getLayoutParams();

			// An anchor of 0 removes the bottom-alignment rule, and RelativeLayout.TRUE turns on
			// centring.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			if (mTabHost.getCurrentTab() != i) {
				/** 没有被选择时的字体颜色 */
				text.setTextColor(Color.GRAY);
			} else {
				/** 选择时的字体颜色 */
				text.setTextColor(Color.rgb(247, 113, 24));
			}
		}
	}

	/**
	 * On KitKat and later the translucent-status flag is OR-ed into the window attributes, keeping
	 * any flags already set. The SystemStatusManager tint is then enabled on every version, with
	 * resource 0 passed as the tint.
	 */
	public void setTranslucentStatus(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = activity.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(activity);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);// 通知栏所需颜色
	}

	/**
	 * Binds the title bar, both grids and the bottom delete menu and attaches every listener; the
	 * grids get their adapters later, when each folder is scanned.
	 */
	private void initView() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new BackOnClick());
		mTitle = (TextView) findViewById(R.id.titile);
		mSelect = (TextView) findViewById(R.id.tv_select);
		mSelect.setText(getString(R.string.mine_select));
		mSelect.setOnClickListener(new SelectOnClick());
		mVideGridView = (StickyGridHeadersGridView) findViewById(R.id.play_local_video_listview);
		mVideGridView.setOnItemClickListener(new VideoGridOnItemOnClick());
		mLockVideGridView = (StickyGridHeadersGridView) findViewById(R.id.play_local_gsensor_video_listview);
		mLockVideGridView.setOnItemClickListener(new LockVideoGridOnItemOnClick());
		tv_delete = (TextView) findViewById(R.id.tv_delete);
		tv_check_all = (TextView) findViewById(R.id.tv_check_all);
		rl_bottom_menu = (RelativeLayout) findViewById(R.id.rl_bottom_menu);
		tv_delete.setOnClickListener(new deleteOnClick());
		tv_check_all.setOnClickListener(new CheckAllOnClick());
	}

	class BackOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	private void setTitle(String str) {
		mTitle.setText(str);
	}

	/**
	 * The select/cancel button toggles edit mode for the current tab only. When that tab's list is
	 * empty the click does nothing, so edit mode is never entered with nothing to select.
	 */
	class SelectOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int table = tabHost.getCurrentTab();
			if (table == 0) {
				if (mVideoList == null || mVideoList.size() == 0) {
					return;
				}
				EditorMode = !EditorMode;
				if (EditorMode) {
					ShowDeleteWidget(true, 0);
				} else {
					ShowDeleteWidget(false, 0);
				}
			} else {
				if (mLockVideoList == null || mLockVideoList.size() == 0) {
					return;
				}
				EditorMode = !EditorMode;
				if (EditorMode) {
					ShowDeleteWidget(true, 1);
				} else {
					ShowDeleteWidget(false, 1);
				}
			}
		}
	}

	/**
	 * Returns true when at least one item has its select flag set; the whole list is scanned even
	 * after a match.
	 */
	private boolean isSelectItem(List<FileEntity> mItems) {
		boolean enable = false;
		if (mItems != null || mItems.size() != 0) {
			for (int i = 0; i < mItems.size(); i++) {
				if (mItems.get(i).isSelect()) {
					enable = true;
				}
			}
		}
		return enable;
	}

	private void ChageDeleteTextColor(boolean enable) {
	}

	/**
	 * In edit mode a tap flips the item's select flag and updates the cell's check icon and colour
	 * filter directly through its ViewHolder, without notifying the adapter, and then refreshes
	 * the check-all label. The grid position is used directly as an index into mVideoList.
	 */
	class VideoGridOnItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (EditorMode) {
				FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) view
						.getTag();
				if (mVideoList.get(position).isSelect()) {
					holder.iv_icon_select
							.setBackgroundResource(R.drawable.icon_item_not_select);
					holder.mIcon.setColorFilter(null);
					mVideoList.get(position).setSelect(false);
					if (isSelectItem(mVideoList)) {
						ChageDeleteTextColor(true);
					} else {
						ChageDeleteTextColor(false);
					}
				} else {
					holder.iv_icon_select
							.setBackgroundResource(R.drawable.icon_item_select);
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
					mVideoList.get(position).setSelect(true);
					if (isSelectItem(mVideoList)) {
						ChageDeleteTextColor(true);
					} else {
						ChageDeleteTextColor(false);
					}
				}
				// Selecting the last unselected item switches the button to its cancel-all text;
				// deselecting any item switches it back.
				ChageAllSelectShow(0);
			} else {
				// Outside edit mode the whole list is handed to the application object, and
				// VideoPlayActivity gets the tapped index as the "position" extra.
				mApplication.setFileList(mVideoList);
				Intent intent = new Intent(VideoManageActivity.this, VideoPlayActivity.class);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}

	}

	/**
	 * Same behaviour as the normal grid's listener, but on mLockVideoList with table 1.
	 */
	class LockVideoGridOnItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (EditorMode) {
				FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) view
						.getTag();
				if (mLockVideoList.get(position).isSelect()) {
					holder.iv_icon_select
							.setBackgroundResource(R.drawable.icon_item_not_select);
					holder.mIcon.setColorFilter(null);
					mLockVideoList.get(position).setSelect(false);
					if (isSelectItem(mLockVideoList)) {
						ChageDeleteTextColor(true);
					} else {
						ChageDeleteTextColor(false);
					}
				} else {
					holder.iv_icon_select
							.setBackgroundResource(R.drawable.icon_item_select);
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
					mLockVideoList.get(position).setSelect(true);
					if (isSelectItem(mLockVideoList)) {
						ChageDeleteTextColor(true);
					} else {
						ChageDeleteTextColor(false);
					}
				}
				ChageAllSelectShow(1);
			} else {
				mApplication.setFileList(mLockVideoList);
				Intent intent = new Intent(VideoManageActivity.this, VideoPlayActivity.class);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		}

	}

	/**
	 * Scans the folder from getVidDir, turns each matching file name into a FileEntity, sorts the
	 * list, numbers the date sections and binds a new adapter. Items are only appended; it runs
	 * once, from onCreate.
	 */
	private void getVideoThumbnail() {
		File file = new File(mApplication.getVidDir());
		String path;
		String name;
		File[] files = file.listFiles();
		// A folder that is missing or cannot be read lists nothing.
		if (files == null) files = new File[0];
		for (final File f : files) {
			FileEntity item = new FileEntity();
			path = f.getPath();
			name = f.getName();
			// Only names of the form "prefix_YYYYMMDD..._HHMMSS..." become entries: the text
			// between the first and last underscore starts with eight date digits, the text after
			// the last one with six time digits. Other files are skipped.
			if (!name.matches(FileEntity.DATED_NAME)) continue;
			// The middle part YYYYMMDD becomes the date "YYYY-MM-DD". A tail such as "093015.mp4"
			// gives hour 09, minute 30 and second 15, which makes the time "09:30:15".
			String mDate = name.substring(name.indexOf("_") + 1,
					name.lastIndexOf("_"));
			String years = mDate.substring(0, 4);
			String month = mDate.substring(4, 6);
			String day = mDate.substring(6, 8);
			String date = years + "-" + month + "-" + day;
			String mTime = name.substring(name.lastIndexOf("_") + 1);
			String hour = mTime.substring(0, 2);
			String min = mTime.substring(2, 4);
			String sec = mTime.substring(4, 6);
			String time = hour + ":" + min + ":" + sec;
			item.setFileTime(time);
			item.setDate(date);
			item.setDateSequence(date + "-" + hour + ":" + min + ":" + sec);
			item.setName(name);
			item.setFilepath(path);
			mVideoList.add(item);
		}
		// Sections are numbered after sorting, so they follow the sorted order. For sorted dates
		// D1, D1, D2 with section at 1, both D1 items get 1 and the D2 item gets 2, and section
		// ends at 3.
		Collections.sort(mVideoList, new FileEntity());
		ListIterator<FileEntity> it = mVideoList.listIterator();
		FileEntity mGridItem;
		while (it.hasNext()) {
			mGridItem = it.next();
			String ym = mGridItem.getDate();
			if (!sectionMap.containsKey(ym)) {
				mGridItem.setSection(section);
				sectionMap.put(ym, section);
				section++;
			} else {
				mGridItem.setSection(sectionMap.get(ym));
			}
		}

		mAdapter = new FileManageAdapter(VideoManageActivity.this, mVideoList,
				ScreenWidth, ScreenHigh, mVideGridView);
		mVideGridView.setAdapter(mAdapter);
	}

	/**
	 * Same scan as getVideoThumbnail, but for getLockDir into mLockVideoList, with its own static
	 * counter and date map.
	 */
	private void getLockVideoThumbnail() {
		File file = new File(mApplication.getLockDir());
		String path;
		String name;
		File[] files = file.listFiles();
		// A folder that is missing or cannot be read lists nothing.
		if (files == null) files = new File[0];
		for (final File f : files) {
			FileEntity item = new FileEntity();
			path = f.getPath();
			name = f.getName();
			if (!name.matches(FileEntity.DATED_NAME)) continue;
			String mDate = name.substring(name.indexOf("_") + 1,
					name.lastIndexOf("_"));
			String years = mDate.substring(0, 4);
			String month = mDate.substring(4, 6);
			String day = mDate.substring(6, 8);
			String date = years + "-" + month + "-" + day;
			String mTime = name.substring(name.lastIndexOf("_") + 1);
			String hour = mTime.substring(0, 2);
			String min = mTime.substring(2, 4);
			String sec = mTime.substring(4, 6);
			String time = hour + ":" + min + ":" + sec;
			item.setFileTime(time);
			item.setDate(date);
			item.setDateSequence(date + "-" + hour + ":" + min + ":" + sec);
			item.setName(name);
			item.setFilepath(path);
			mLockVideoList.add(item);
		}
		Collections.sort(mLockVideoList, new FileEntity());
		ListIterator<FileEntity> it = mLockVideoList.listIterator();
		FileEntity mGridItem;
		while (it.hasNext()) {
			mGridItem = it.next();
			String ym = mGridItem.getDate();
			if (!locksectionMap.containsKey(ym)) {
				mGridItem.setSection(locksection);
				locksectionMap.put(ym, locksection);
				locksection++;
			} else {
				mGridItem.setSection(locksectionMap.get(ym));
			}
		}

		mLockAdapter = new FileManageAdapter(VideoManageActivity.this, mLockVideoList,
				ScreenWidth, ScreenHigh, mVideGridView);
		mLockVideGridView.setAdapter(mLockAdapter);
	}

	/**
	 * Shows or hides the bottom menu, sets the select button to its cancel or select text, resets
	 * the check-all label and switches the chosen tab's adapter into or out of edit mode. Leaving
	 * edit mode also clears every select flag in that tab's list, so selections do not carry into
	 * the next edit session.
	 */
	private void ShowDeleteWidget(boolean Model, int table) {
		rl_bottom_menu.setVisibility(Model ? View.VISIBLE : View.GONE);
		mSelect.setText(Model ? getString(R.string.mine_cancel)
				: getString(R.string.mine_select));
		tv_check_all.setText(R.string.check_all);
		if (table == 0) {
			// mLockAdapter stays null until tab two has been shown, yet the tab listener calls
			// this for both tables, hence the checks.
			if (mAdapter != null) {
				mAdapter.SetEditorModel(Model);
				mAdapter.notifyDataSetChanged();
			}
		} else if (table == 1) {
			if (mLockAdapter != null) {
				mLockAdapter.SetEditorModel(Model);
				mLockAdapter.notifyDataSetChanged();
			}
		}
		if (!Model) {
			if (table == 0) {
				if (mVideoList != null || mVideoList.size() != 0) {
					for (int i = 0; i < mVideoList.size(); i++) {
						mVideoList.get(i).setSelect(false);
					}
				}
			}else{
				if (mLockVideoList != null || mLockVideoList.size() != 0) {
					for (int i = 0; i < mLockVideoList.size(); i++) {
						mLockVideoList.get(i).setSelect(false);
					}
				}
				
			}
			
			ChageDeleteTextColor(false);
		}
	}

	/**
	 * The constructor runs in the thread that creates it, here inside the confirmation callback,
	 * and shows the progress dialog before start(). run then deletes off that thread and reaches
	 * the UI only through mHandler.
	 */
	class DeleteThread extends Thread {
		int mTable = 0;

		public DeleteThread(int table) {
			initProgressDialog();
			this.mTable = table;
		}

		@Override
		public void run() {
			if (mTable == 0) {
				if (mVideoList != null && mVideoList.size() > 0) {
					int count = 0;
					List<FileEntity> deleted = new ArrayList<FileEntity>();
					// Walks the list without changing it and collects successful deletions, so
					// removal happens later on the main thread. A failed delete still sends
					// progress, but its item stays in the list.
					for (int i = 0; i < mVideoList.size(); i++) {
						FileEntity mGridItem = mVideoList.get(i);
						boolean isSuccess = false;
						if (mGridItem.isSelect()) {
							isSuccess = deleteFileByUrl(mGridItem.getFilepath());
							if (isSuccess) {
								// The grid reads the list on the main thread, so the handler
								// removes the deleted items (message 1).
								deleted.add(mGridItem);
							}
							// arg1 is the count of selected files handled before this one: with
							// three selected, the messages carry 0, 1 and 2.
							Message message = Message.obtain();
							message.what = 0;
							message.arg1 = count;
							mHandler.sendMessage(message);
							count++;
						}
					}
					// The final message carries the table in arg1 and the deleted items in obj, so
					// the handler removes them and leaves edit mode on the tab that was deleted
					// from. It is sent only when the list was non-empty.
					Message message = Message.obtain();
					message.what = 1;
					message.arg1 = 0;
					message.obj = deleted;
					mHandler.sendMessage(message);
				}
			} else {
				// Same as table 0, but for mLockVideoList; the final message carries table 1.
				if (mLockVideoList != null && mLockVideoList.size() > 0) {
					int count = 0;
					List<FileEntity> deleted = new ArrayList<FileEntity>();
					for (int i = 0; i < mLockVideoList.size(); i++) {
						FileEntity mGridItem = mLockVideoList.get(i);
						boolean isSuccess = false;
						if (mGridItem.isSelect()) {
							isSuccess = deleteFileByUrl(mGridItem.getFilepath());
							if (isSuccess) {
								deleted.add(mGridItem);
							}
							Message message = Message.obtain();
							message.what = 0;
							message.arg1 = count;
							mHandler.sendMessage(message);
							count++;
						}
					}
					Message message = Message.obtain();
					message.what = 1;
					message.arg1 = 1;
					message.obj = deleted;
					mHandler.sendMessage(message);
				}
			}

		}
	}

	/**
	 * Table-based form of the selection check, used by the delete button: true when any item in
	 * that tab's list is selected.
	 */
	private boolean isSelectItem(int table) {
		boolean enable = false;
		if (table == 0) {
			if (mVideoList != null || mVideoList.size() != 0) {
				for (int i = 0; i < mVideoList.size(); i++) {
					if (mVideoList.get(i).isSelect()) {
						enable = true;
					}
				}
			}
		} else {
			if (mLockVideoList != null || mLockVideoList.size() != 0) {
				for (int i = 0; i < mLockVideoList.size(); i++) {
					if (mLockVideoList.get(i).isSelect()) {
						enable = true;
					}
				}
			}
		}

		return enable;
	}

	/**
	 * Builds and shows a new dialog for each deletion and rebinds mProgressBar, which the handler
	 * updates. The key listener returns false, so keys get default handling. The cancel area only
	 * dismisses the dialog; the delete thread keeps running.
	 */
	private void initProgressDialog() {
		View view = this.getLayoutInflater().inflate(
				R.layout.progress_dialog, null);
		mDialogStyle = new DialogStyle(this, 0, 0, view,
				R.style.dialog_style);
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return false;
			}
		});
		mProgressBar = (ProgressBar) mDialogStyle
				.findViewById(R.id.mProgressBar);
		ll_cancel = (LinearLayout) mDialogStyle.findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialogStyle.dismiss();
			}
		});
		TextView tv_message = (TextView) mDialogStyle
				.findViewById(R.id.tv_message);
		tv_message.setText("正在删除文件...");
		tv_progress_num = (TextView) mDialogStyle
				.findViewById(R.id.tv_progress_num);
		// The numeric progress text is hidden, so only the bar moves.
		tv_progress_num.setVisibility(View.GONE);
		mDialogStyle.show();
	}

	/**
	 * The handler is created while the activity is constructed on the main thread, so both message
	 * kinds are handled there. A message with what 0 updates progress, and one with what 1 removes
	 * the deleted items from the list, closes the dialog and ends edit mode.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mProgressBar.setProgress(msg.arg1);
				break;
			case 1:
				mDialogStyle.dismiss();
				// The table comes from arg1 rather than the current tab, so the list that was
				// deleted from is the one updated. ShowDeleteWidget then notifies that tab's
				// adapter, which redraws the grid without the removed items.
				int table = msg.arg1;
				(table == 0 ? mVideoList : mLockVideoList).removeAll((List<?>) msg.obj);
				ShowDeleteWidget(false, table);
				EditorMode = false;
				break;
			}
		};
	};

	/**
	 * Shows a not-selected toast when the current tab has no selection; otherwise asks for
	 * confirmation through the application's message dialog, and only the OK callback starts a
	 * DeleteThread. table is final, so the callback keeps the tab that was current at click time.
	 */
	class deleteOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final int table = tabHost.getCurrentTab();
			if (table == 0) {
				if (!isSelectItem(0)) {
					Toast.makeText(VideoManageActivity.this,
							getString(R.string.not_select), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				if (!isSelectItem(1)) {
					Toast.makeText(VideoManageActivity.this,
							getString(R.string.not_select), Toast.LENGTH_SHORT).show();
					return;
				}
			}

			mApplication.ShowMessageDialog(VideoManageActivity.this, getString(R.string.mine_prompt),
					getString(R.string.mine_isdelete), getString(R.string.ok),
					getString(R.string.cancel),
					new BaseApplication.MessageCallBack() {
						@Override
						public void onMessageCallBackOK() {
							new DeleteThread(table).start();
						}

						@Override
						public void onMessageCallBackNO() {
						}
					});
		}
	}

	/**
	 * Treats its argument as a file path. Returns true only when the file exists and File.delete
	 * succeeds; a file that is already gone reports false.
	 */
	public static boolean deleteFileByUrl(String Url) {
		File delFile = new File(Url);
		if (delFile.exists() && delFile.delete()) {
			return true;
		}
		return false;
	}

	/**
	 * Toggles between select-all and clear-all: if every item in the current tab is selected all
	 * are cleared, otherwise all are selected. The adapter is then notified so every cell redraws
	 * its state.
	 */
	class CheckAllOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int table = tabHost.getCurrentTab();
			if (IsAllSelect(table)) {
				setAllSelect(false, table);
			} else {
				setAllSelect(true, table);
			}
			if (table == 0) {
				mAdapter.notifyDataSetChanged();
			} else {
				mLockAdapter.notifyDataSetChanged();
			}
			ChageAllSelectShow(table);
		}

	}

	/**
	 * Returns true only for a non-empty list whose items are all selected, stopping at the first
	 * unselected one. Flags true, false, true return false at index 1; true, true return true; an
	 * empty or null list returns false.
	 */
	private boolean IsAllSelect(int table) {
		boolean enbale = false;
		if (table == 0) {
			if (mVideoList == null || mVideoList.size() == 0) {
				return enbale;
			}
			for (int i = 0; i < mVideoList.size(); i++) {
				if (!mVideoList.get(i).isSelect()) {
					return false;
				}
				enbale = true;
			}
		} else if (table == 1) {
			if (mLockVideoList == null || mLockVideoList.size() == 0) {
				return enbale;
			}
			for (int i = 0; i < mLockVideoList.size(); i++) {
				if (!mLockVideoList.get(i).isSelect()) {
					return false;
				}
				enbale = true;
			}
		}
		return enbale;
	}

	/**
	 * Sets every item's select flag in the chosen tab's list to Model. It changes only data, so
	 * callers notify the adapter afterwards.
	 */
	private void setAllSelect(boolean Model, int table) {
		if (table == 0) {
			if (mVideoList == null || mVideoList.size() == 0) {
				return;
			}
			for (int i = 0; i < mVideoList.size(); i++) {
				mVideoList.get(i).setSelect(Model);
			}
		} else if (table == 1) {
			if (mLockVideoList == null || mLockVideoList.size() == 0) {
				return;
			}
			for (int i = 0; i < mLockVideoList.size(); i++) {
				mLockVideoList.get(i).setSelect(Model);
			}
		}

	}

	/**
	 * Keeps the check-all button's text in step with the selection: the cancel-all text when every
	 * item is selected, the check-all text otherwise.
	 */
	private void ChageAllSelectShow(int table) {
		if (IsAllSelect(table)) {
			tv_check_all.setText(R.string.cancel_check_all);
		} else {
			tv_check_all.setText(R.string.check_all);
		}
	}
}
