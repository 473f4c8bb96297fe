/*
 * Lists the video files stored on a connected camera in two tabs, one for loop recordings and one
 * for event recordings, and downloads a chosen file to the phone. Each list is fetched page by
 * page over the AVAPIs control channel: a request is sent, replies are polled every 200 ms, and
 * the ';'-separated names in a reply are parsed by getItem into GridItems grouped by date into
 * sticky-header sections. Background threads and the AsyncTask hand their results to the main
 * thread through mHandler codes, runOnUiThread or onPostExecute. The lists and adapters are
 * changed there. A download runs on its own thread into a temporary folder and reports progress
 * through mHandler. On success the file is moved to the video or lock folder and given a cached
 * thumbnail.
 */
package cn.allezo.camera.device;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.album.view.StickyGridHeadersGridView;
import cn.allezo.camera.device.adapter.FileListAdapter;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.entity.GridItem;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.view.PullToRefreshView;
import cn.allezo.camera.utils.DialogStyle;
import cn.allezo.cameradv.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pull-to-refresh callbacks of both tabs come to this one activity, and each callback branches
 * on the current tab.
 */
public class CameraFileListActivity extends TabActivity implements
		StickyGridHeadersGridView.OnHeaderClickListener,PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener {
	private static final String TAG = "CameraFileListActivity";
	private TextView tv_dev_file_list_title, tv_dev_video_file_select,
			tv_progress_num, tv_dev_video_file_download,
			tv_camera_file_not_data;
	private ImageButton camera_dev_file_list_back;
	private ImageView iv_read_file_wait, iv_file_list_wait;
	private RelativeLayout rl_dev_video_download, rl_file_list_wait_bg,
			rl_camera_file_not_data;
	private StickyGridHeadersGridView mLoopGridView;
	private StickyGridHeadersGridView mGsensorGridView;
	private LinearLayout ll_cancel;
	private PullToRefreshView mLoopPullToRefreshView;
	private PullToRefreshView mGsensorPullToRefreshView;
	private FileListAdapter mGroupGridAdapter;
	private FileListAdapter mGsensorGroupGridAdapter;
	private TabHost tabHost;
	private AnimationDrawable animationDrawable;
	private AVAPIs mAvapIs = null;
	private BaseApplication mApplication = null;
	private DVConfig mConfig = null;
	/**
	 * Counts taken from the loop list replies, as fields 1 and 2 of the ':'-split reply. Footer
	 * refresh asks for another page only while mCurrentNum is below mTotalNum.
	 */
	private int mCurrentNum = 0;
	private int mTotalNum = 0;
	private int mGsensorCurrentNum = 0;
	private int mGsensorTotalNum = 0;
	/**
	 * Page numbers sent with the FILE_LIST and GSENSOR_VIDEO_FILE requests. They start at 1 and
	 * are raised before each footer fetch.
	 */
	private int mPages = 1;
	private int mGsensorPages = 1;
	/**
	 * Next section number to hand out. The field is static, so its value belongs to the class and
	 * not to one activity instance.
	 */
	private static int section = 1;
	private static int gsensor_section = 1;
	/**
	 * Map each date label built by getItem to its section number, so the items of one day share a
	 * header across pages and refreshes.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	private Map<String, Integer> sectionGsensorMap = new HashMap<String, Integer>();
	/**
	 * Backing lists of the two grids. The adapters are built on these same objects, so the lists
	 * are changed on the main thread and the adapter is notified afterwards.
	 */
	private LinkedList<GridItem> items = new LinkedList<GridItem>();
	private LinkedList<GridItem> mGsensorGridItems = new LinkedList<GridItem>();
	private int screenWidth, screenHeight;
	/**
	 * True while the select button reads cancel. Taps then toggle selection instead of opening the
	 * player.
	 */
	private boolean isEditorMode;
	/**
	 * True while one item is selected. The download button refuses to start without it.
	 */
	private boolean isSelect;
	private static boolean isStartTimer;
	/**
	 * Set before this screen deliberately opens another activity. onStop finishes the activity
	 * only while it is still false.
	 */
	private boolean first_in;
	private GetCameraLoopVideoTask mCameraLoopVideoTask = null;
	private GetCameraGsensorVideoThread mCameraGsensorVideoThread;
	private CheckDeviceState mCheckDeviceState;
	private CloseDeviceServiceThread mCloseDeviceServiceThread;
	/**
	 * Position last tapped in each grid. DownVideoFileEvent reads these to find the file to
	 * download.
	 */
	private static int SelectIndex;
	private static int GsensorSelectIndex;

	/**
	 * Video type copied from the application when a download starts: true for the loop list, false
	 * for the event list. Handler code 2 uses it to pick the destination folder.
	 */
	private static boolean VideoType;

	/**
	 * Folder under external storage that holds the DownLoad, VID and Lock subfolders used below.
	 */
	private static final String path = "samdv/";

	/**
	 * The list AsyncTask runs on this cached pool, so it does not wait behind other tasks on
	 * AsyncTask's default serial executor.
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors
			.newCachedThreadPool();

	/**
	 * Created while the activity is constructed on the main thread, so every message below is
	 * handled there. The download and event-list threads report through codes 0 to 8 instead of
	 * touching views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			int progress = 0;
			switch (msg.what) {
			// Code 0 is sent once, before the first chunk is read. It computes a local percentage
			// and does not change the screen.
			case 0:
				float data = (float) DownFileLength / FileLength;
				progress = (int) (data * 100);
				break;
			// Code 1 follows each written chunk. For example, 512000 of 1024000 bytes gives 0.5,
			// so the bar is set to 50 and the label reads 50%. The float cast matters, because
			// integer division would give 0 until the last byte.
			case 1:
				float datas = (float) DownFileLength / FileLength;
				progress = (int) (datas * 100);

				mProgressBar.setProgress(progress);

				tv_progress_num.setVisibility(View.VISIBLE);
				tv_progress_num.setText(progress + "%");
				break;
			// Code 2 means the read reached the end of the stream. The CloseDeviceServiceThread
			// stops, and the file is moved out of the download folder.
			case 2:
				stopCloseServiceThread();

				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.download_successful),
						Toast.LENGTH_SHORT).show();
				
				if (!downUrl.equals("") || downUrl != null) {
					// The old path is kept because downUrl is overwritten with the destination:
					// the video folder when the download came from the loop list, the lock folder
					// when it came from the event list.
					String oldDownFileName = downUrl;
					if(VideoType)
					{
						downUrl = mApplication.getVidDir()+downUrl.substring(downUrl.lastIndexOf('/'));
					} else {
						downUrl =mApplication.getLockDir()+downUrl.substring(downUrl.lastIndexOf('/'));
					}
					File oldFile = new File(oldDownFileName);
				    File newFile = new File(downUrl);
					oldFile.renameTo(newFile);
					// Records the thumbnail name for the new file. For a destination ending in
					// /abc.MP4, the text between the last '/' and the last '.' is /abc, stored as
					// /abc.dat, which is the name GetVideoThumbnailThread writes in the cache
					// folder.
					mConfig.setDownLoadNewVidFile((downUrl.substring(downUrl.lastIndexOf("/"),downUrl.lastIndexOf(".")))+".dat");
				}
				
				// Closes the progress dialog if it is still shown. The byte counters go back to 0
				// so the next download's percentage starts fresh.
				if (mDialogStyle != null) {
					mDialogStyle.dismiss();
					mDialogStyle = null;
					DownFileLength = 0;
					FileLength = 0;
				}

				// The thumbnail is built from the renamed file on its own thread, off the main
				// thread. downUrl is then cleared for the next download.
				new GetVideoThumbnailThread(downUrl).start();
				downUrl = "";
				break;
			// Code 3 means the loop stopped because isDownLoading was cleared by cancel, back or
			// onStop. The partial file is removed by cleanDownLoadFile, which acts only while that
			// flag is false.
			case 3:
				stopCloseServiceThread();

				cleanDownLoadFile();

				mDialogStyle = null;
				DownFileLength = 0;
				FileLength = 0;

				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.download_stop), Toast.LENGTH_SHORT)
						.show();
				
				break;
			// Code 4 covers a malformed URL, a file that cannot be opened, or any other I/O error
			// during the download. The screen then closes.
			case 4:
				stopCloseServiceThread();

				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.download_failure),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			// Code 5 only raises the static isStartTimer flag.
			case 5:
				isStartTimer = true;
				break;
			case 6:
				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.network_disconnected),
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			// Code 7 carries the first page of the event list. Fields 1 and 2 of the ':'-split
			// reply are the current and total counts. For a reply shaped f1;f2;x:2:10 they are 2
			// and 10. The ';' pieces f1 and f2 become items, and the loop stops at x:2:10, the
			// first piece holding ':'.
			case 7:
				String result = (String) msg.obj;
				if (result != null) {
					if (result.contains("mp4") || result.contains("MP4")) {
						String[] nums = result.split(":");
						mGsensorCurrentNum = Integer
								.parseInt(nums[1].toString());
						mGsensorTotalNum = Integer.parseInt(nums[2].toString());
						Log.e(TAG, "紧急录像#######Current File Num ########"
								+ mGsensorCurrentNum+
								",#########Total File Num #######"+ mGsensorTotalNum);
						String[] str = result.split(";");
						for (int index = 0; index < str.length; index++) {
							if( str[index].contains(":"))
							{
								 break;
							}
							GridItem mGridItem = getItem(str[index], true);
							mGsensorGridItems.add(mGridItem);
						}
						// Every item is walked again so that each date gets a section. The first
						// item of a new date takes gsensor_section and the counter moves on; later
						// items of that date reuse the stored number.
						ListIterator<GridItem> it = mGsensorGridItems
								.listIterator();
						while (it.hasNext()) {
							GridItem mGridItem = it.next();
							String ym = mGridItem.getDate();
							if (!sectionGsensorMap.containsKey(ym)) {
								mGridItem.setSection(gsensor_section);
								sectionGsensorMap.put(ym, gsensor_section);
								gsensor_section++;
							} else {
								mGridItem
										.setSection(sectionGsensorMap.get(ym));
							}
						}
						// The adapter is created once, for the first page. Footer and header
						// refreshes only notify it afterwards.
						mGsensorGroupGridAdapter = new FileListAdapter(
								CameraFileListActivity.this,
								mGsensorGridItems, screenWidth, screenHeight,
								mGsensorGridView);
						mGsensorGridView.setAdapter(mGsensorGroupGridAdapter);
						// The application keeps a reference to whichever list was loaded or
						// changed last.
						mApplication.setGridItems(mGsensorGridItems);
					} else {
						// A reply that names no mp4 file, or no reply at all, shows the shared
						// empty panel.
						ShowNotAvailable(true);
					}
				} else{
					ShowNotAvailable(true);
				}
				stopWaitAnimation();
				break;
			// Code 8 means four reads brought no file list. The thread reference is dropped so
			// that a later switch to this tab can start a new fetch.
			case 8:
				mCameraGsensorVideoThread = null;
				stopWaitAnimation();
				break;
			default:
				break;
			}
		};
	};
	ProgressBar mProgressBar;
	int progress, numread;
	/**
	 * Size reported by the connection for the current download, and the bytes written so far. The
	 * handler computes the percentage from both and resets them to 0 when a download ends.
	 */
	int FileLength;
	int DownFileLength;
	private URLConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Timer mTimer = null;
	/**
	 * Progress dialog of the running download, or null when none is shown.
	 */
	DialogStyle mDialogStyle = null;
	private String downVideoUrl = "";
	/**
	 * Downloads are written into this folder first, under the name after the last '/' of their
	 * URL, and are moved out by handler code 2.
	 */
	private String pathName = Environment.getExternalStorageDirectory()
			.toString()
			+ "/"
			+ path
			+ "DownLoad/"; // 文件存储路径
	/**
	 * Base folder. Its VID/ and Lock/ subfolders are checked for an already downloaded copy before
	 * a download is offered.
	 */
	private String pathType = Environment.getExternalStorageDirectory()
			.toString()
			+ "/" + path; // 文件存储路径
	/**
	 * Local path of the file being downloaded. DownNetFile sets it, handler code 2 rewrites it to
	 * the final path, and it is cleared afterwards.
	 */
	private String downUrl = "";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		/* 取得屏幕宽度和高度 */

		WindowManager windowManager = getWindowManager();

		Display display = windowManager.getDefaultDisplay();

		// Screen size is read first because both grid adapters are built with it.
		screenWidth = display.getWidth();

		screenHeight = display.getHeight();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera_file_list);

		mApplication = BaseApplication.getInstance();

		mApplication.addDestoryActivity(this);

		mAvapIs = mApplication.getAvapIs();
		// Tab 0 is shown first, so the video type starts as the loop list. The tab listener and
		// the item clicks change it later.
		mApplication.setVideoType(true);
		mConfig = new DVConfig(this);

		tabHost = this.getTabHost();

		// 普通录像
		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setIndicator(
						getResources().getString(R.string.camera_normal_video))
				.setContent(R.id.loop_pull_refresh));

		// 紧急录像
		tabHost.addTab(tabHost
				.newTabSpec("tab2")
				.setIndicator(
						getResources().getString(R.string.camera_emergency_video))
				.setContent(R.id.gsensor_pull_refresh));

		tabHost.setCurrentTab(0);// 默认选择第一个TAB

		iv_read_file_wait = (ImageView) findViewById(R.id.iv_read_file_wait);

		mLoopGridView = (StickyGridHeadersGridView) findViewById(R.id.loop_grid);

		mGsensorGridView = (StickyGridHeadersGridView) findViewById(R.id.gsensor_grid);

		// Each grid has its own click listener. In edit mode a tap toggles selection; otherwise it
		// opens the player.
		mLoopGridView.setOnItemClickListener(new LoopGridViewItemEvent());

		mGsensorGridView.setOnItemClickListener(new GsensorGridViewItemEvent());
		mLoopPullToRefreshView = (PullToRefreshView) findViewById(R.id.loop_pull_refresh);

		mGsensorPullToRefreshView = (PullToRefreshView) findViewById(R.id.gsensor_pull_refresh);

		tv_dev_file_list_title = (TextView) findViewById(R.id.tv_dev_file_list_title);

		tv_dev_video_file_select = (TextView) findViewById(R.id.tv_dev_video_file_select);

		tv_dev_video_file_select.setOnClickListener(new VideoFileSelectEvent());

		camera_dev_file_list_back = (ImageButton) findViewById(R.id.camera_dev_file_list_back);

		camera_dev_file_list_back
				.setOnClickListener(new CameraFileListEvent());

		rl_dev_video_download = (RelativeLayout) this
				.findViewById(R.id.rl_dev_video_download);

		rl_dev_video_download.setOnClickListener(new DownVideoFileEvent());

		tv_dev_video_file_download = (TextView) this
				.findViewById(R.id.tv_dev_video_file_download);

		iv_file_list_wait = (ImageView) findViewById(R.id.iv_file_list_wait);

		rl_file_list_wait_bg = (RelativeLayout) findViewById(R.id.rl_file_list_wait_bg);

		rl_camera_file_not_data = (RelativeLayout) findViewById(R.id.rl_camera_file_not_data);

		tv_camera_file_not_data = (TextView) findViewById(R.id.tv_camera_file_not_data);

		// 设置上拉刷新和加载监听
		mLoopPullToRefreshView.setOnHeaderRefreshListener(this);
		// Both pull views of both tabs report to this activity. The callbacks use the current tab
		// to choose the list, page counter and request command.
		mLoopPullToRefreshView.setOnFooterRefreshListener(this);
		mGsensorPullToRefreshView.setOnHeaderRefreshListener(this);
		mGsensorPullToRefreshView.setOnFooterRefreshListener(this);

		// Styled once here because the change listener below runs only on later switches.
		updateTabStyle(tabHost);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				updateTabStyle(tabHost);
				switch (tabHost.getCurrentTab()) {
				// Switching to the loop tab ends edit mode. Selections in both lists are cleared,
				// so isSelect is false and the download button stays idle until a new tap.
				case 0:

					setTitle(getString(R.string.camera_normal_video));
					mApplication.setVideoType(true);
					// The empty panel is shared by both tabs, so it is hidden here only when the
					// loop list has items.
					if( items.size() != 0)
					{
					 ShowNotAvailable(false);
					}
					if (isEditorMode) {
						isGsensorAllSelect(false);
						isAllSelect(false);
						tv_dev_video_file_select
								.setText(getString(R.string.mine_select));

						isEditorMode = false;
						isSelect = false;

						isShowDownLoadWidget(false);

						SetTextColor(R.color.white_gray,
								tv_dev_video_file_download);

					}
					// A pending event-list fetch is interrupted and its spinner stopped.
					InterruptGetCameraGsensorVideoThread();
					break;
				case 1:
					
					setTitle(getString(R.string.camera_emergency_video));
					mApplication.setVideoType(false);
					// Hidden before any fetch. Code 7 shows it again if no files come back.
					ShowNotAvailable(false);
					// The event list is fetched only while it is still empty, so the first visit
					// loads it and later visits reuse it.
					if(mGsensorGridItems.size() == 0)
					{
						StartGetCameraGsensorVideoThread();
					}
					if (isEditorMode) {
						isGsensorAllSelect(false);
						isAllSelect(false);
						tv_dev_video_file_select
								.setText(getString(R.string.mine_select));

						isEditorMode = false;
						isSelect = false;

						isShowDownLoadWidget(false);

						SetTextColor(R.color.white_gray,
								tv_dev_video_file_download);

					}
					break;
				default:
					break;
				}
			}
		});

		// The first page of the loop list is requested at once. The event list waits until its tab
		// is opened.
		if (mCameraLoopVideoTask == null) {
			mCameraLoopVideoTask = new GetCameraLoopVideoTask();
			mCameraLoopVideoTask.executeOnExecutor(FULL_TASK_EXECUTOR);
		}
	}

	private void ShowNotAvailable(boolean isable) {
		rl_camera_file_not_data.setVisibility(isable ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * 设置标题
	 * 
	 * @param str
	 */
	private void setTitle(String str) {
		tv_dev_file_list_title.setText(str);
	}

	/**
	 * Starts the spinner only if none is running. The loop task and the event thread share this
	 * one spinner, so whichever calls stopWaitAnimation first hides it for both.
	 */
	private void startWaitAnimation() {
		if (null == animationDrawable) {
			rl_file_list_wait_bg.setVisibility(View.VISIBLE);
			animationDrawable = (AnimationDrawable) iv_file_list_wait
					.getBackground();
			animationDrawable.start();
		}
	}

	private void stopWaitAnimation() {
		if (null != animationDrawable) {
			rl_file_list_wait_bg.setVisibility(View.GONE);
			animationDrawable.stop();
			animationDrawable = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Leftover files from an earlier download are removed whenever the screen becomes visible,
		// unless a download is still marked as running.
		cleanDownLoadFile();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the state thread once. Later resumes find the field set and do nothing.
		startCheckDeviceThread();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen by any path that did not set first_in, such as the home key, clears
		// the download flag and closes the screen. Clearing the flag stops a running download
		// after its current chunk.
		if (!first_in) {
			mApplication.isDownLoading = false;
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Both background loops only clear their run flag here, so each ends after its current
		// sleep.
		super.onDestroy();
		mApplication.isDownLoading = false;

		stopCheckDeviceThread();

		stopCloseServiceThread();
	}

	private void initDownLoadProgressDialog() { // 获取自定义布局文件的视图
		View view = getLayoutInflater().inflate(
				R.layout.progress_dialog_confirm, null);
		// 定义Dialog布局和参数
		mDialogStyle = new DialogStyle(this, 0, 0, view, R.style.dialog1);

		// Back while the dialog is shown clears the download flag, and the loop then sends code 3
		// after its current chunk. Returning false leaves the key to the dialog's own handling.
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {// 监听按键
					mApplication.isDownLoading = false;
				}
				return false;
			}
		});

		// 添加监听器
		mProgressBar = (ProgressBar) mDialogStyle
				.findViewById(R.id.mProgressBar);
		// Max is 100 because the handler sets the bar to a whole percentage.
		mProgressBar.setMax(100);
		ll_cancel = (LinearLayout) mDialogStyle.findViewById(R.id.ll_cancel);
		// Cancel clears the flag the download loop checks after each write, then closes the
		// dialog. Handler code 3 finishes the cleanup.
		ll_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mApplication.isDownLoading = false;
				mDialogStyle.dismiss();
			}
		});

		TextView textView = (TextView) mDialogStyle
				.findViewById(R.id.tv_message);
		textView.setText(getString(R.string.downloading_video_mobile_phones));
		tv_progress_num = (TextView) mDialogStyle
				.findViewById(R.id.tv_progress_num);
		// The number stays hidden until the first chunk arrives and code 1 shows it.
		tv_progress_num.setVisibility(View.GONE);
		mDialogStyle.show();

	}

	private void videoType(String path) {
	}

	/**
	 * Only one CloseDeviceServiceThread runs at a time. Its flag is raised before start(), so its
	 * loop is entered at once.
	 */
	private void startCloseServiceThread() {
		if (mCloseDeviceServiceThread == null) {
			mCloseDeviceServiceThread = new CloseDeviceServiceThread();
			mCloseDeviceServiceThread.startCloseDeviceServiceThread();
			mCloseDeviceServiceThread.start();
		}
	}

	/**
	 * Clearing the flag ends the loop after its current sleep. The field is nulled at once so that
	 * the next download can start a new thread.
	 */
	private void stopCloseServiceThread() {
		if (null != mCloseDeviceServiceThread) {
			mCloseDeviceServiceThread.stopCloseDeviceServiceThread();
			mCloseDeviceServiceThread = null;
		}
	}

	/**
	 * 显示下载控件
	 * 
	 * @param isable
	 */
	public void isShowDownLoadWidget(boolean isable) {
		rl_dev_video_download.setVisibility(isable ? View.VISIBLE
				: View.GONE);
	}

	/**
	 * 是否全选
	 * 
	 * @param isable
	 */
	public void isAllSelect(boolean isable) {
		// Sets every item's flag and redraws the grid if its adapter exists. The adapter stays
		// null until the first page loads.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setSelect(isable);
		}
		if (mGroupGridAdapter != null) {
			mGroupGridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 是否全选
	 * 
	 * @param isbale
	 */
	public void isGsensorAllSelect(boolean isbale) {
		for (int i = 0; i < mGsensorGridItems.size(); i++) {
			mGsensorGridItems.get(i).setSelect(isbale);
		}
		if (mGsensorGroupGridAdapter != null) {
			mGsensorGroupGridAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 设置字体颜色
	 * 
	 * @param color
	 * @param tv
	 */
	private void SetTextColor(int color, TextView tv) {
		// The colour is a resource id resolved to a ColorStateList, so a selector defined in
		// resources works as well as a plain colour.
		Resources resource = getBaseContext().getResources();
		ColorStateList csl = resource.getColorStateList(color);
		if (csl != null)
			tv.setTextColor(csl);
	}

	/**
	 * 选中TAB后，样式显示改变
	 * 
	 * @param mTabHost
	 */
	@SuppressLint("NewApi")
	private void updateTabStyle(TabHost mTabHost) {

		// 根据tabhost获得tabwidget
		TabWidget tabWidget = mTabHost.getTabWidget();
		// 遍历widget的所有textView型的TAB
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			// 获得这个widget的控件
			RelativeLayout tabView = (RelativeLayout) mTabHost.getTabWidget()
					.getChildAt(i);

			// Each tab view must be a RelativeLayout, as the cast above requires. Every tab gets a
			// white background whatever its state.
			tabView.setBackgroundColor(Color.parseColor("#FFFFFF"));

			// 获得这个控件的字符TextView对象
			TextView text = (TextView) tabWidget.getChildAt(i).findViewById(
					android.R.id.title);
			text.setTextSize(15);

			tabWidget.setStripEnabled(false);

			// 取消底部对齐并居中
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) text
					.getLayoutParams();
			// Passing 0 removes the bottom alignment, so the centring rule alone places the title.
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT,
					RelativeLayout.TRUE);

			// Only the current tab's title gets the highlight colour. That is why this runs after
			// every tab change, as the listener in onCreate does.
			if (mTabHost.getCurrentTab() == i) {
				// 选中
				text.setTextColor(Color.rgb(247, 113, 24));
			} else {
				// 不选中
				text.setTextColor(Color.GRAY);
			}
		}
	}

	/**
	 * Builds a GridItem from one file name. The text between the first '_' and the last 'A' is the
	 * start stamp, laid out as YYYYMMDD_hhmmss. For N_YYYYMMDD_hhmmssA.MP4, the thumbnail is
	 * Thumb/N_YYYYMMDD_hhmmssT.JPG, the download is M_video/ plus the full name, and the playback
	 * file is S_video/N_YYYYMMDD_hhmmssB.MP4. All three sit under the device IP followed by EVENT
	 * or NORMAL. A stamp without '_' or shorter than 15 characters makes substring throw.
	 */
	private GridItem getItem(String info, boolean isGsensor) {
		// 根据文件名解析出对应的GridItem

		String cam_name = "";
		String cam_start_time = "";
		String cam_end_time = "";
		String str_date = "";
		String str_time = "";
		String cam_url = info;
		cam_name = cam_url;
		cam_start_time = cam_name.substring(cam_name.indexOf("_") + 1,
				cam_name.lastIndexOf("A"));
		// The end time is the start stamp without its first '_', so YYYYMMDD_hhmmss becomes
		// YYYYMMDDhhmmss.
		cam_end_time = cam_start_time.substring(0,
				cam_start_time.indexOf("_"))
				+ cam_start_time.substring(cam_start_time.indexOf("_") + 1);
		String vpath;
		String playpath;
		GridItem item = new GridItem();
		item.setDuration(" ");
		String path;
		if (isGsensor) {
			path = "http://" + mConfig.getDevIp() + "/" + "EVENT/" + "Thumb/"
					+ cam_name.substring(0, cam_url.lastIndexOf("A")) + "T" + ".JPG";
			vpath = "http://" + mConfig.getDevIp() + "/" + "EVENT/"
					+ "M_video/" + cam_name;
			playpath = "http://" + mConfig.getDevIp() + "/" + "EVENT/"
					+ "S_video/" + cam_name.substring(0, cam_url.lastIndexOf("A")) + "B" + ".MP4";
		} else {
			path = "http://" + mConfig.getDevIp() + "/" + "NORMAL/" + "Thumb/"
					+ cam_name.substring(0, cam_url.lastIndexOf("A")) + "T" + ".JPG";
			vpath = "http://" + mConfig.getDevIp() + "/" + "NORMAL/"
					+ "M_video/" + cam_name;
			playpath = "http://" + mConfig.getDevIp() + "/" + "NORMAL/"
					+ "S_video/" + cam_name.substring(0, cam_url.lastIndexOf("A")) + "B" + ".MP4";
		}

		item.setIconURL(path);

		item.setDownVideoURL(vpath);

		item.setVideoPath(playpath);

		// Characters 0-3, 4-5 and 6-7 give year, month and day, joined with localized unit
		// strings. This label is also the section key.
		String year = cam_start_time.substring(0, 4);
		String mounth = cam_start_time.substring(4, 6);
		String day = cam_start_time.substring(6, 8);
		str_date = year + getString(R.string.years)
				+ mounth + getString(R.string.month) + day
				+ getString(R.string.day);

		// Character 8 is the '_' separator, so hours, minutes and seconds come from 9-10, 11-12
		// and 13-14.
		String hours = cam_start_time.substring(9, 11);
		String min = cam_start_time.substring(11, 13);
		String sec = cam_start_time.substring(13, 15);

		str_time = hours + ":" + min + ":" + sec;

		item.setDate(str_date);
		item.setTime(str_time);
		item.setName(cam_name);
		item.setEndTime(cam_end_time);
		return item;
	}

	/**
	 * Fetches the event list page given by mGsensorPages. The constructor runs on the caller's
	 * thread, the main thread here, so the spinner starts there before run().
	 */
	class GetCameraGsensorVideoThread extends Thread {
		GetCameraGsensorVideoThread() {
			startWaitAnimation();
		}

		@Override
		public void run() {
			if (mAvapIs != null) {
				// Sends one request, then reads up to four times, 200 ms apart. The first reply
				// naming an mp4 file goes to the handler as code 7. If the fourth read still names
				// none, code 8 is sent.
				mAvapIs.avSendIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE, mGsensorPages + "", 0);
				for (int count = 0; count <= 3; count++) {
					Log.e(TAG, "ZhangSan count:" + count);
					{
						sleeps(200);
						//在连续收到参数GSENSOR_VIDEO_FILE的信息
						String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE);
						if (result != null && (result.contains("mp4") || result.contains("MP4"))) {
							Message msg = Message.obtain();
							msg.what = 7;
							msg.obj = result;
							mHandler.sendMessage(msg);
							return;
						} else if (count > 2) {
							mHandler.sendEmptyMessage(8);
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Starts a fetch only when the field is null. The field is cleared only by code 8 or by
	 * InterruptGetCameraGsensorVideoThread.
	 */
	private void StartGetCameraGsensorVideoThread() {
		if (mCameraGsensorVideoThread == null) {
			mCameraGsensorVideoThread = new GetCameraGsensorVideoThread();
			mCameraGsensorVideoThread.start();
		}
	}

	/**
	 * interrupt() can only cut a 200 ms sleep short, and sleeps() catches that, so the thread may
	 * still finish and post its code. The spinner is stopped here at once.
	 */
	private void InterruptGetCameraGsensorVideoThread() {
		if (mCameraGsensorVideoThread != null) {
			mCameraGsensorVideoThread.interrupt();
			mCameraGsensorVideoThread = null;
			stopWaitAnimation();
		}
	}

	/**
	 * Fetches the first page of the loop list. The request and polling run in doInBackground;
	 * parsing and adapter setup run in onPostExecute on the main thread.
	 */
	private class GetCameraLoopVideoTask extends
			AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaitAnimation();
		}

		@Override
		protected String doInBackground(Void... params) {
			// 在连续收到参数FILE_LIST的信息
			String result = "";
			if (mAvapIs != null) {
				// Sends one FILE_LIST request for page mPages, then reads up to four times, 200 ms
				// apart, leaving at the first reply that names an mp4 file. The last reply read is
				// returned even if it names none, and onPostExecute sorts that out.
				mAvapIs.avSendIOCtrl(0, mAvapIs.FILE_LIST, mPages + "", 0);
				for (int count = 0; count <= 3; count++) {
					{
						sleeps(200);
						result = mAvapIs.avRecvIOCtrl(0, mAvapIs.FILE_LIST);
						Log.e(TAG, "文件列表:" + result);
						if ((result != null && (result.contains("MP4") || result.contains("mp4")))|| ( count > 3)) {
							break;
						}
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			GridItem mGridItem;
			// Null, empty and file-less replies all end the same way: spinner off, empty panel
			// shown and a no-data toast.
			if (result != null && !result.equals("")) {
				if (result.contains("mp4") || result.contains("MP4")) {
					// Fields 1 and 2 of the ':'-split reply are the counts. The ';' pieces before
					// the first piece containing ':' are file names.
					String[] nums = result.split(":");
					mCurrentNum = Integer.parseInt(nums[1].toString());
					mTotalNum = Integer.parseInt(nums[2].toString());
					Log.e(TAG, "循环录像#######Current File Num ########"
							+ mCurrentNum+
							",#########Total File Num #######"+ mTotalNum);
					String[] str = result.split(";");
					for (int index = 0; index < str.length; index++) {
						if( str[index].contains(":"))
						{
							 break;
						}
						mGridItem = getItem(str[index], false);
						items.add(mGridItem);
					}

					// Dates are numbered in order of first appearance. Items dated D1, D1, D2,
					// with section at 1, get sections 1, 1 and 2, and section ends at 3.
					ListIterator<GridItem> it = items.listIterator();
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
					// Footer and header refreshes only call notifyDataSetChanged on this adapter,
					// so they need this first page to have loaded.
					mGroupGridAdapter = new FileListAdapter(
							CameraFileListActivity.this, items,
							screenWidth, screenHeight, mLoopGridView);
					mLoopGridView.setAdapter(mGroupGridAdapter);
					mApplication.setGridItems(items);
					stopWaitAnimation();
				} else {
					stopWaitAnimation();
					ShowNotAvailable(true);
					Toast.makeText(CameraFileListActivity.this,
							getString(R.string.temporarily_no_data), Toast.LENGTH_SHORT).show();
				}
			} else {
				stopWaitAnimation();
				ShowNotAvailable(true);
				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.temporarily_no_data), Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Waits the given number of milliseconds. An interruption is only printed, and the caller
	 * carries on.
	 */
	private void sleeps(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String getVideoTime(long videoTotalTime)
	{          
			// Formats a millisecond count as minutes and seconds in the default time zone. In a
			// zone whose offset is whole hours, 20000 gives 00:20. Hours are not shown, so 3620000
			// also gives 00:20.
			SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
			return sdf.format(videoTotalTime); 
	}
	/**
	 * Computes a duration in milliseconds from a name holding two '_'-separated 14-digit stamps,
	 * taken after the first '_' at index 1 or later and ending at the first '.'. Only characters
	 * 10-11 (minutes) and 12-13 (seconds) of each stamp are used, so hours do not count.
	 */
	protected int getVideoTotalTime(String path) {
		path = path.substring(path.lastIndexOf("/") + 1, path.length());
		String time = path.substring(path.indexOf('_', 1) + 1, path.indexOf("."));

		String[] stimes = time.split("_");
		String start_time = stimes[0];
		String end_time = stimes[1];
		int sminutes = Integer.parseInt(start_time.substring(10, start_time.length() - 2));
		int sseconds = Integer.parseInt(start_time.substring(12, start_time.length()));

		int eminutes = Integer.parseInt(end_time.substring(10, end_time.length() - 2));
		int eseconds = Integer.parseInt(end_time.substring(12, end_time.length()));
		// Borrowing handles wrap-around. Start 59:50 and end 00:10 give eseconds 70 and eminutes
		// -1, then eminutes 59. So (59-59)*60 + (70-50) = 20 seconds, returned as 20000.
		if (eseconds < sseconds) {
			eseconds += 60;
			eminutes--;
		}
		if (eminutes < sminutes) {
			eminutes += 60;
		}
		int second = (eminutes - sminutes) * 60 + (eseconds - sseconds);
		
		return second * 1000;
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		if (tabHost.getCurrentTab() == 0) {
			mPages++;
			// The device is asked on a worker thread after 300 ms, with 200 ms between retries. The
			// page it gives is added to the list, and the adapter told, on the main thread.
			new Thread() {
				@Override
				public void run() {
					sleeps(300);
					// Once the current count reaches the total, no request is made and the pull
					// view is simply released.
					if (mCurrentNum < mTotalNum) {
						String result = null;

						// Up to four tries, each re-sending the request. A null or empty reply
						// retries until the fourth try. A non-empty reply without mp4 also falls
						// through to another try.
						for (int i = 0; i < 4; i++) {
							mAvapIs.avSendIOCtrl(
									0,
									mAvapIs.FILE_LIST,
									String.valueOf(mPages),
									0);
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							String ret = mAvapIs.avRecvIOCtrl(
									0, mAvapIs.FILE_LIST);
							if ((ret == null || ret.equals(""))) {
								if (i < 3) {
									continue;
								} else {
									break;
								}
							} else if ((ret.contains("mp4") || ret
									.contains("MP4"))) {
								result = ret;
								break;
							}
						}

						final String page = result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String result = page;
								GridItem mGridItem;
								if (result != null && !result.equals("")) {
									if (result.contains("mp4")
											|| result.contains("MP4")) {
										String[] nums = result
												.split(":");
										// The page's count is added to the running current count,
										// while the total is replaced by the device's latest
										// figure. For current 10 and a reply ending x:10:25,
										// current becomes 20 and total 25.
										mCurrentNum += Integer
												.parseInt(nums[1].toString());
										mTotalNum = Integer.parseInt(nums[2]
												.toString());
										String[] str = result
												.split(";");
										for (int index = 0; index < str.length; index++) {
											if( str[index].contains(":"))
											{
												 break;
											}
											mGridItem = getItem(str[index],
													false);
											items.add(mGridItem);
										}
										// The whole list is renumbered, but sectionMap keeps the
										// numbers of dates already seen, so only new dates get new
										// sections.
										ListIterator<GridItem> it = items
												.listIterator();
										while (it.hasNext()) {
											mGridItem = it.next();
											String ym = mGridItem.getDate();
											if (!sectionMap.containsKey(ym)) {
												mGridItem.setSection(section);
												sectionMap.put(ym, section);
												section++;
											} else {
												mGridItem.setSection(sectionMap
														.get(ym));
											}
										}
										mGroupGridAdapter.notifyDataSetChanged();
										mLoopPullToRefreshView.onFooterRefreshComplete();
										mApplication.setGridItems(items);
									} else {
										mLoopPullToRefreshView.onFooterRefreshComplete();
									}
								} else {
									mLoopPullToRefreshView.onFooterRefreshComplete();
								}
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mLoopPullToRefreshView.onFooterRefreshComplete();
							}
						});
					}
				}
			}.start();
		} else if (tabHost.getCurrentTab() == 1) {
			// The event tab follows the same flow with only two tries. Here the current count is
			// replaced by the reply's figure rather than added to.
			mGsensorPages++;
			new Thread() {
				@Override
				public void run() {
					sleeps(300);
					if (mGsensorCurrentNum < mGsensorTotalNum) {
						String result = null;

						for (int i = 0; i < 2; i++) {
							mAvapIs.avSendIOCtrl(
									0,
									mAvapIs.GSENSOR_VIDEO_FILE,
									String.valueOf(mGsensorPages), 0);
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							String ret = mAvapIs.avRecvIOCtrl(
									0, mAvapIs.GSENSOR_VIDEO_FILE);
							// A null reply is retried once. A non-empty reply without mp4 on the
							// first try also gets a second try.
							if (ret == null) {
								if (i == 1) {
									break;
								} else {
									continue;
								}
							} else if ((ret.contains("mp4") || ret
									.contains("MP4"))) {
								result = ret;
								break;
							} else if (i == 1) {
								break;
							}
						}
						final String page = result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String result = page;
								GridItem mGridItem;
								if (result != null) {
									if (result.contains("mp4")
											|| result.contains("MP4")) {
										String[] nums = result
												.split(":");
										mGsensorCurrentNum = Integer
												.parseInt(nums[1].toString());
										mGsensorTotalNum = Integer
												.parseInt(nums[2].toString());
										String[] str = result
												.split(";");
										for (int index = 0; index < str.length; index++) {
											if( str[index].contains(":"))
											{
												 break;
											}
											mGridItem = getItem(str[index],
													true);
											mGsensorGridItems.add(mGridItem);
										}
										ListIterator<GridItem> it = mGsensorGridItems
												.listIterator();
										while (it.hasNext()) {
											mGridItem = it.next();
											String ym = mGridItem.getDate();
											if (!sectionGsensorMap.containsKey(ym)) {
												mGridItem
														.setSection(gsensor_section);
												sectionGsensorMap.put(ym,
														gsensor_section);
												gsensor_section++;
											} else {
												mGridItem
														.setSection(sectionGsensorMap
																.get(ym));
											}
										}
										// This adapter exists here because the count check above
										// passes only after code 7 has loaded a first page and set
										// a total above zero.
										mGsensorGroupGridAdapter
												.notifyDataSetChanged();
										mGsensorPullToRefreshView.onFooterRefreshComplete();
										mApplication
												.setGridItems(mGsensorGridItems);
									} else {
										mGsensorPullToRefreshView.onFooterRefreshComplete();
									}
								} else {
									mGsensorPullToRefreshView.onFooterRefreshComplete();
								}
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mGsensorPullToRefreshView.onFooterRefreshComplete();
							}
						});
					}
				}
			}.start();
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		if (tabHost.getCurrentTab() == 0) {
			// The device is asked on a worker thread after 300 ms; what it answers is shown, and
			// added to the list, on the main thread.
			new Thread() {
				@Override
				public void run() {
					sleeps(300);
					// The first item's name is sent with the refresh request, and the files that
					// come back are put in front of the list. An empty list skips the request and
					// shows the refresh-abnormal toast.
					String first_name = items.isEmpty() ? null : items.getFirst()
							.getName();
					if (first_name != null && !first_name.equals("")) {
						Log.e(TAG, "First Name:" + first_name);
 
						mAvapIs.avSendIOCtrl(
								0,
								mAvapIs.NET_FILE_LIST_REFRESH,
								first_name, 0);
						if (mAvapIs != null) {
							String refresh_video_list = "";

							// After a single request there are up to six reads, 200 ms apart. A
							// null reply ends at once. A reply whose first ';' piece lacks MP4
							// shows no-data, and one naming mp4 is merged. If the fifth read (i ==
							// 4) still brings neither, failure is shown.
							for (int i = 0; i <= 5; i++) {
								sleeps(200);
								refresh_video_list = mAvapIs
										.avRecvIOCtrl(
												0,
												mAvapIs.NET_FILE_LIST_REFRESH);

								if (refresh_video_list == null) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mLoopPullToRefreshView.onHeaderRefreshComplete();
										}
									});
									return ;
								}
								Log.e(TAG,
										"FileLisRefresh = "
												+ refresh_video_list);
								String[] str = refresh_video_list
										.split(";");

								Log.e(TAG, "str:" + str.length + "str["+ str[0]);
								if (!refresh_video_list
										.equals("")
										&& !str[0]
												.contains("MP4")) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													CameraFileListActivity.this,
													getString(R.string.temporarily_no_data),
													Toast.LENGTH_SHORT)
													.show();
											mLoopPullToRefreshView.onHeaderRefreshComplete();
										}
									});
									break;
								}
								if (refresh_video_list
										.contains("mp4")
										|| refresh_video_list
												.contains("MP4")) {
									String[] nums = refresh_video_list
											.split(":");
									Integer total_num = Integer
											.parseInt(nums[2]
													.toString());

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											GridItem mGridItem;
											// Pieces are prepended from the second-to-last down to
											// the first. This skips the trailing count piece and
											// keeps the reply's order. For n1;n2;x:2:9, the list
											// then starts n1, n2, followed by the older items.
											for (int j = str.length - 2; j >= 0; j--) {
												mGridItem = getItem(
														str[j], false);
												items.addFirst(mGridItem);
											}
											// The whole list is walked again because the new items
											// sit at the front. Their dates reuse an existing
											// section or take the next number.
											ListIterator<GridItem> it = items
													.listIterator();
											while (it.hasNext()) {
												mGridItem = it.next();
												String ym = mGridItem
														.getDate();
												if (!sectionMap
														.containsKey(ym)) {
													mGridItem
															.setSection(section);
													sectionMap.put(ym,
															section);
													section++;
												} else {
													mGridItem
															.setSection(sectionMap
																	.get(ym));
												}
											}
											mGroupGridAdapter
													.notifyDataSetChanged();
											mApplication
													.setGridItems(items);
											mLoopPullToRefreshView.onHeaderRefreshComplete();
										}
									});
									break;
								} else if (i == 4) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													CameraFileListActivity.this,
													getString(R.string.failure),
													Toast.LENGTH_SHORT)
													.show();
											mLoopPullToRefreshView.onHeaderRefreshComplete();
										}
									});
									break;
								}
							}
						}
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CameraFileListActivity.this,
										getString(R.string.refresh_the_abnormal), Toast.LENGTH_SHORT).show();
								mLoopPullToRefreshView.onHeaderRefreshComplete();
							}
						});
					}
				}
			}.start();
		} else if (tabHost.getCurrentTab() == 1) {
			new Thread() {
				@Override
				public void run() {
					sleeps(300);
					// The event tab takes the same steps with NET_LOCK_FIST_REFRESH, the event
					// list and its own section map.
					String first_name = mGsensorGridItems.isEmpty() ? null : mGsensorGridItems
							.getFirst().getName();
					if (first_name != null && !first_name.equals("")) {
						Log.e(TAG, "Gsensor First Name:" + first_name);
						mAvapIs.avSendIOCtrl(
								0,
								mAvapIs.NET_LOCK_FIST_REFRESH,
								first_name, 0);
						if (mAvapIs != null) {
							String refresh_video_list = "";

							for (int i = 0; i <= 5; i++) {
								sleeps(200);
								refresh_video_list = mAvapIs
										.avRecvIOCtrl(
												0,
												mAvapIs.NET_LOCK_FIST_REFRESH);

								if (refresh_video_list == null) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mGsensorPullToRefreshView.onHeaderRefreshComplete();
										}
									});
									return ;
								}
								Log.e(TAG,
										"File List Refresh = "
												+ refresh_video_list);
								String[] str = refresh_video_list
										.split(";");

								if (!refresh_video_list
										.equals("")
										&& !str[0]
												.contains("MP4")) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													CameraFileListActivity.this,
													getString(R.string.temporarily_no_data),
													Toast.LENGTH_SHORT)
													.show();
											mGsensorPullToRefreshView.onHeaderRefreshComplete();
										}
									});
									break;
								}
								if (refresh_video_list
										.contains("mp4")
										|| refresh_video_list
												.contains("MP4")) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											GridItem mGridItem;
											for (int j = str.length - 2; j >= 0; j--) {
												mGridItem = getItem(
														str[j], true);
												mGsensorGridItems
														.addFirst(mGridItem);
											}
											ListIterator<GridItem> it = mGsensorGridItems
													.listIterator();
											while (it.hasNext()) {
												mGridItem = it.next();
												String ym = mGridItem
														.getDate();
												if (!sectionGsensorMap
														.containsKey(ym)) {
													mGridItem
															.setSection(gsensor_section);
													sectionGsensorMap
															.put(ym,
																	gsensor_section);
													gsensor_section++;
												} else {
													mGridItem
															.setSection(sectionGsensorMap
																	.get(ym));
												}
											}
											mGsensorGroupGridAdapter
													.notifyDataSetChanged();
											mApplication
													.setGridItems(mGsensorGridItems);
											mGsensorPullToRefreshView.onHeaderRefreshComplete();
										}
									});
									break;
								} else if (i == 4) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(
													CameraFileListActivity.this,
													getString(R.string.failure),
													Toast.LENGTH_SHORT)
													.show();
											mGsensorPullToRefreshView.onHeaderRefreshComplete();
										}
									});
									break;
								}
							}
						}
						// Posted once more after the read loop ends, on top of the release each
						// branch has already posted.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mGsensorPullToRefreshView.onHeaderRefreshComplete();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(CameraFileListActivity.this,
										getString(R.string.refresh_the_abnormal), Toast.LENGTH_SHORT).show();
								mGsensorPullToRefreshView.onHeaderRefreshComplete();
							}
						});
					}
				}
			}.start();
		}
	}

	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id) {
	}

	/**
	 * 返回实时画面
	 */
	private class CameraFileListEvent implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Marks the exit as deliberate, so onStop neither clears the download flag nor
			// finishes the screen a second time.
			first_in = true;
			startActivity(new Intent(CameraFileListActivity.this,
					LiveCameraActivity.class));
			finish();
		}
	}

	/**
	 * 切换选择模式
	 * 
	 */
	private class VideoFileSelectEvent implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Toggles edit mode for the visible tab; an empty list leaves it unchanged. Leaving
			// edit mode clears every selection in that tab, hides the download bar and greys its
			// label.
			int tabNum = tabHost.getCurrentTab();
			if (tabNum == 0) {
				if (items == null || items.size() == 0) {
					return;
				}

				if (!isEditorMode) {
					isShowDownLoadWidget(true);
					tv_dev_video_file_select
							.setText(getString(R.string.mine_cancel));

					isEditorMode = true;
				} else {
					isAllSelect(false);
					tv_dev_video_file_select
							.setText(getString(R.string.mine_select));

					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);
					SetTextColor(R.color.white_gray,
							tv_dev_video_file_download);
				}
			} else if (tabNum == 1) {
				if (mGsensorGridItems == null
						|| mGsensorGridItems.size() == 0) {
					return;
				}

				if (!isEditorMode) {
					isShowDownLoadWidget(true);
					tv_dev_video_file_select
							.setText(getString(R.string.mine_cancel));

					isEditorMode = true;
				} else {
					isGsensorAllSelect(false);
					tv_dev_video_file_select
							.setText(getString(R.string.mine_select));

					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);
					SetTextColor(R.color.white_gray,
							tv_dev_video_file_download);
				}
			}
		}
	}

	/**
	 * 下载
	 * 
	 */
	private class DownVideoFileEvent implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Nothing starts unless an item is selected. The list and index are chosen by the
			// video type last set by the tab listener or an item click.
			if (isSelect) {
				VideoType = mApplication.getVideoType();

				if (VideoType) {
					downVideoUrl = items.get(SelectIndex)
								.getDownVideoURL();
					Log.e(TAG, "---path1----------"+path);
				} else {
					downVideoUrl = mGsensorGridItems.get(
							GsensorSelectIndex)
							.getDownVideoURL();
					Log.e(TAG, "---path2----------"+path);
				}
				
				// An existing copy is looked for under pathType plus VID/ for NORMAL URLs, or
				// Lock/ for EVENT URLs, named by the text after the last '/'. If one is found,
				// only a centred toast is shown.
				File f = null;
				if(downVideoUrl.contains("NORMAL"))
				{
					 f =  new File(pathType + "VID/"+ getFileName(downVideoUrl));
					 Log.e(TAG, getFileName(downVideoUrl)+"=================================="+"VID:"+pathType+"VID/"+downUrl);
				} else if(downVideoUrl.contains("EVENT")){
					f = new File(pathType + "Lock/"+ getFileName(downVideoUrl));
					Log.e(TAG, downVideoUrl+"=================================="+"LOCK:"+pathType+"Lock/"+getFileName(downVideoUrl));
				}
				if (!f.exists()) {
					mApplication
							.ShowMessageDialog(
									CameraFileListActivity.this,
									getString(R.string.mine_prompt),
									getString(R.string.whether_download),
									getString(R.string.confirm),
									getString(R.string.cancel),
									new BaseApplication.MessageCallBack() {
										@Override
										public void onMessageCallBackOK() {
											// Only one download runs at a time. The shared
											// isDownLoading flag is true while a download loop is
											// running.
											if (mApplication.isDownLoading) {
												Toast.makeText(
														CameraFileListActivity.this,
														getString(R.string.testing_have_files_download),
														Toast.LENGTH_SHORT)
														.show();
											} else {
												// The CloseDeviceServiceThread and the progress
												// dialog start on the main thread before the worker,
												// so the dialog exists before the first progress
												// message arrives.
												startCloseServiceThread();
												initDownLoadProgressDialog();
												Thread th = new Thread(new Runnable() {
													@Override
													public void run() {
														mApplication.setIsDownLoad(true);
														DownNetFile(downVideoUrl);
													}
												});
												th.start();
											}
										}

										@Override
										public void onMessageCallBackNO() {
										}
									});
				} else {
					// 创建一个Toast提示消息
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.file_item_exist), Toast.LENGTH_SHORT);
					// 设置Toast提示消息在屏幕上的位置
					toast.setGravity(Gravity.CENTER, 0, 0);
					// 显示消息
					toast.show();
				}
			} else {
				Toast.makeText(CameraFileListActivity.this,
						getString(R.string.please_select_file),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 点击事件
	 * 
	 */
	private class LoopGridViewItemEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			SelectIndex = position;
			FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder) view.getTag();
			// Clears another item's selection first, so at most one item in this list is selected;
			// a tap on the selected item unselects it. Download uses the index of the last tap.
			if (isSelect && !items.get(position).getSelect()) {
				isAllSelect(false);
			}

			// In edit mode the tapped cell is redrawn directly through its ViewHolder. The
			// download label turns yellow only while something is selected.
			if (isEditorMode) {
				if (items.get(position).getSelect()) {
					holder.mIcon.setColorFilter(null);
					holder.iv_icon_select
							.setVisibility(View.GONE);

					items.get(position).setSelect(false);
					isSelect = false;

					SetTextColor(R.color.white_gray,
							tv_dev_video_file_download);
				} else {
					holder.mIcon.setColorFilter(Color
							.parseColor("#77000000"));
					holder.iv_icon_select
							.setVisibility(View.VISIBLE);

					items.get(position).setSelect(true);
					isSelect = true;
					SetTextColor(R.color.yellow, tv_dev_video_file_download);

				}
			} else {
				// Outside edit mode the player is opened with the position and the item's playback
				// URL, unless the application's CLOSE_FILE flag is set. Setting first_in keeps
				// onStop from finishing this screen.
				if (!BaseApplication.CLOSE_FILE) {

					first_in = true;
					mApplication.setVideoType(true);
					items.get(position).getVideoPath();
					items.get(position).getName();
					Intent intent = new Intent(
							CameraFileListActivity.this,
							PlayVideoActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("path",
							items.get(position).getVideoPath());
					startActivity(intent);
				}
			}
		}

	}

	/**
	 * 点击事件
	 * 
	 */
	private class GsensorGridViewItemEvent implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder) view.getTag();
			// Same single-selection rule as the loop grid: another item's selection is cleared
			// first, then GsensorSelectIndex records the tapped position.
			if (isSelect && !mGsensorGridItems.get(position).getSelect()) {
				isGsensorAllSelect(false);
			}
			GsensorSelectIndex = position;
			if (isEditorMode) {
				if (mGsensorGridItems.get(position).getSelect()) {
					holder.mIcon.setColorFilter(null);
					holder.iv_icon_select
							.setVisibility(View.GONE);
					mGsensorGridItems.get(position).setSelect(false);
					isSelect = false;
					SetTextColor(R.color.white_gray,
							tv_dev_video_file_download);
				} else {
					holder.mIcon.setColorFilter(Color
							.parseColor("#77000000"));
					holder.iv_icon_select
							.setVisibility(View.VISIBLE);
					mGsensorGridItems.get(position).setSelect(true);
					isSelect = true;
					SetTextColor(R.color.yellow, tv_dev_video_file_download);
				}
			} else {
				if (!BaseApplication.CLOSE_FILE) {
					first_in = true;
					// Sets the application's video type to the event list before opening the
					// player with this item's playback URL.
					mApplication.setVideoType(false);
					mGsensorGridItems.get(position).getDownVideoURL();
					mGsensorGridItems.get(position).getName();

					Intent intent = new Intent(CameraFileListActivity.this,
							PlayVideoActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("path", mGsensorGridItems.get(position).getVideoPath());
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Runs on a worker thread. It streams the URL into pathName under the file's own name and
	 * reports through mHandler codes 0 to 4.
	 */
	private void DownNetFile(String filePath) {
		try {
			URL url = new URL(filePath);
			connection = url.openConnection();
			if (connection.getReadTimeout() == 5) {
				Log.d(TAG, "当前网络有问题");
				return;
			}
			downUrl = pathName + getFileName(filePath);
			
			inputStream = connection.getInputStream();
			outputStream = new FileOutputStream(downUrl);
			Log.e(TAG, "######downUrl##########"+downUrl);
			int total = 0;
			// Reads 4 KiB at a time. Each written chunk adds to DownFileLength and posts code 1.
			byte[] buffer = new byte[4 * 1024];
			FileLength = connection.getContentLength();

			mHandler.sendEmptyMessage(0);
			while (true) {
				// The flag is raised on every pass and read after each write. Cancel, back or
				// onStop clear it, which ends the loop after the current chunk.
				mApplication.isDownLoading = true;
				numread = inputStream.read(buffer);
				total += numread;
				progress = (int) (((float) total / (float) FileLength) * 100);

				if (numread == -1) {
					mApplication.isDownLoading = false;
					break;
				}
				outputStream.write(buffer, 0, numread);
				DownFileLength += numread;
				mHandler.sendEmptyMessage(1);
				if (!mApplication.isDownLoading) {
					break; // 点击取消就停止下载
				}
			}
			// numread is -1 only when the stream has ended. That tells a finished download (code
			// 2) from a cancelled one (code 3).
			if (numread < 0) {
				mHandler.sendEmptyMessage(2); // 下载完成!
			} else {
				mHandler.sendEmptyMessage(3); // 取消下载
			}
			inputStream.close();
			outputStream.flush();
			outputStream.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(TAG, "#########MalformedURLException###########" + e.toString());
			mHandler.sendEmptyMessage(4); // 下载失败
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "#########FileNotFoundException###########" + e.toString());
			mHandler.sendEmptyMessage(4); // 下载失败
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(4); // 下载失败
			Log.e(TAG, "#########IOException###########" + e.toString());
		} finally {
			// A failed read or write leaves the streams open; closing a closed stream does nothing.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the text after the last '/'. For example, .../M_video/abc.MP4 gives abc.MP4, and a
	 * path ending in '/' gives tmp.
	 */
	private String getFileName(String filePath) {
		String filename = filePath.substring(filePath.lastIndexOf('/') + 1);
		// 如果获取不到文件名称
		if (filename == null || "".equals(filename.trim())) {
			filename = "tmp";
		}
		return filename;
	}

	/**
	 * The first decode reads only the size. A landscape image wider than 480 is scaled down by
	 * width/480, a portrait one taller than 800 by height/800, and anything else keeps factor 1.
	 * For 1920x1080 the factor is 4, giving about 480x270. The decoder rounds factors that are not
	 * a power of two down to one.
	 */
	private Bitmap compressImageFromFile(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;// 只读边,不读内容
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比
		int be = 1;// be=1表示不缩放
		if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}

		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例

		// 重新读入图片,注意此时已经把options.inJustDecodeBounds 设回false了
		newOpts.inPurgeable = true;// 同时设置才会有效
		newOpts.inInputShareable = true;// 当系统内存不够时候图片自动被回收
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return bitmap;
	}

	/**
	 * Deletes every file in the application's download folder, but only while no download is
	 * marked as running. This leaves the file of an active download alone.
	 */
	private void cleanDownLoadFile() {

		if (!mApplication.isDownLoading) { // 没有下载

			File[] files = mApplication.getFileList(mApplication
					.getDownLoadDir());

			if (files.length > 0) { // 只有有文件才需要删除
				for (int i = 0; i < files.length; i++) { // 删除所有下载文件
					File delFile = new File(files[i].getPath());
					if (delFile.exists()) { // 文件存则删除
						delFile.delete();
					}
				}
			}
		}
	}

	/**
	 * 监听按下返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the live view, like the back button. It also clears the download flag so
		// a running download stops. Other keys get the default handling.
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			first_in = true;
			mApplication.isDownLoading = false;
			startActivity(new Intent(CameraFileListActivity.this,
					LiveCameraActivity.class));
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Builds a cached thumbnail for a downloaded video. A frame is taken and written full size as
	 * name.dat.temp in the cache folder. It is then re-read downscaled by compressImageFromFile
	 * and saved as name.dat, and the temp file is deleted.
	 */
	private class GetVideoThumbnailThread extends Thread {
		String filePath = "";
		String picName = "";

		public GetVideoThumbnailThread(String filePath) {
			this.filePath = filePath;
		}

		@Override
		public void run() {
			super.run();
			
			Bitmap bitmap = null;

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// Any failure to read the file leaves bitmap null and is only logged. release runs
				// in every case.
				retriever.setDataSource(filePath);
				bitmap = retriever.getFrameAtTime(); // 获得视频的一帧Bitmap对象
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Log.e(TAG, "IllegalArgumentException");
			} catch (RuntimeException e) {
				e.printStackTrace();
				Log.e(TAG, "RuntimeException");
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "RuntimeException");
				}
			}
			if (null != bitmap) {
				// For /x/VID/abc.MP4 the name is abc, taken from after the last '/' to the first
				// '.', so the files are abc.dat.temp and then abc.dat.
				picName = mApplication.getVidCacheDir()+"/"
						+ filePath.substring(filePath
								.lastIndexOf('/') + 1, filePath.indexOf('.'))+".dat"
						+ ".temp";
				File f = new File(picName);
				
				try {
					
					FileOutputStream out = new FileOutputStream(f);
					// The quality value has no effect for PNG, which is lossless.
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
					out.flush();
					out.close();
					
					// Removing the last extension turns abc.dat.temp into abc.dat, the name that
					// handler code 2 stores in the config.
					File file = new File(picName.substring(0, picName.lastIndexOf(".")));
					FileOutputStream out1 = new FileOutputStream(file);
					Bitmap bitmap2 = compressImageFromFile(picName);//这里编码进行压缩
					bitmap2.compress(Bitmap.CompressFormat.PNG, 0, out1);
					out1.flush();
					out1.close();
					
					File filedel = new File(picName);
					filedel.delete();
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.e(TAG, "Bitmap is null ");
			}
		}
	}
	
	
	/** 启动设备状态检测线程 */
	private void startCheckDeviceThread() {
		if (mCheckDeviceState == null) {
			mCheckDeviceState = new CheckDeviceState();
			mCheckDeviceState.startCheckDeviceState();
			mCheckDeviceState.start();
		}
	}

	/** 退出设备状态检测线程 */
	private void stopCheckDeviceThread() {
		if (null != mCheckDeviceState) {
			mCheckDeviceState.stopCheckDeviceState();
			mCheckDeviceState = null;
		}
	}

	/**
	 * While a download runs, sends NET_CLOSE_DEVICE_SERVICE, reads and drops the reply 200 ms
	 * later, then waits 5 s. A request therefore goes out about every 5.2 s until the flag is
	 * cleared.
	 */
	private class CloseDeviceServiceThread extends Thread {

		private boolean isRuning;

		@SuppressWarnings("unused")
		public void startCloseDeviceServiceThread() {
			isRuning = true;
		}

		public void stopCloseDeviceServiceThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			while (isRuning) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_CLOSE_DEVICE_SERVICE, "", 0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_CLOSE_DEVICE_SERVICE);
				
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Only sleeps in 1 s steps until stopped. It is started from onResume and stopped in
	 * onDestroy.
	 */
	class CheckDeviceState extends Thread {

		private boolean isRuning;

		@SuppressWarnings("unused")
		public void startCheckDeviceState() {
			isRuning = true;
		}

		public void stopCheckDeviceState() {
			isRuning = false;
		}

		@Override
		public void run() {
			while (isRuning) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
