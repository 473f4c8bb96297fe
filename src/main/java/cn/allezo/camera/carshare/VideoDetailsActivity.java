/*
 * Shows one shared video file. It plays the file through the Youku player manager, fills in the
 * uploader's name, date, description and counters, and pages the file's comments into a
 * pull-to-refresh list. Comment pages are fetched on worker threads by loadCommentInfoRunnable,
 * which advances the shared page counter and hands each batch to loadCommentHandler on the UI
 * thread. Posting a comment goes through CommentPopupWindow, whose worker thread sends the
 * server's numeric reply to handler, which updates the cached comment count and refreshes the
 * list. onCreate must call initView, initData and initYouKu in that order, because each uses views
 * or data that the one before it sets.
 */
package cn.allezo.camera.carshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.carshare.adapter.CommentAdapter;
import cn.allezo.camera.carshare.loader.CheckboxLoader;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.common.FileReview;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.camera.youku.player.base.YoukuBasePlayerManager;
import cn.allezo.camera.youku.player.base.YoukuPlayer;
import cn.allezo.camera.youku.player.base.YoukuPlayerView;
import cn.allezo.cameradv.R;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcAbsListView;
import zrc.widget.ZrcListView;

/**
 * Serves as the comment list's scroll listener and as the checked-change listener of the like,
 * comment and share boxes; most lifecycle and key callbacks are passed on to basePlayerManager.
 */
public class VideoDetailsActivity extends Activity implements ZrcListView.OnScrollListener,
		CompoundButton.OnCheckedChangeListener {

	private final String TAG = VideoDetailsActivity.class.getSimpleName();
	private BaseApplication mappApplication;
	private YoukuBasePlayerManager basePlayerManager;
	/**
	 * Every server call goes through this client, always from a worker thread.
	 */
	private WebwerviceClient client = new WebwerviceClient();
	private Drawable appreciate_dra;
	private FileRecord fileRecord;
	private YoukuPlayerView mYoukuPlayerView;
	private YoukuPlayer youkuPlayer;
	private CommentAdapter adapter;
	/**
	 * Shares the value 1 with SUCCESS_COMMENT without clashing, because comment loading and
	 * comment posting use two different handlers.
	 */
	private final int LOAD_INFO_OVER = 1;
	/**
	 * Width and height, in pixels, requested for the uploader's head icon.
	 */
	private final int ICON_PIX = 60;
	/**
	 * Page size sent with each comment request, also used to work out whether more pages remain.
	 */
	private final int LOAD_COUNT = 10;
	/**
	 * Number of the last page requested; 0 means none, so the first fetch asks for page 1.
	 */
	private int page = 0;
	/**
	 * This and the next three codes are the numbers the server returns from insertFileReview;
	 * publishRunnable sends them unchanged as the message what for handler.
	 */
	private final int SUCCESS_COMMENT = 1;
	private final int FAILURE_COMMENT = 0;
	private final int FORBID_COMMENT = 2;
	private final int ILLEGAL_COMMENT = 3;
	/**
	 * Holds only the most recent batch handed to the adapter, not the whole list.
	 */
	private List<FileReview> fileReviews = new ArrayList<FileReview>();

	private ZrcListView listView;
	private ImageView iv_back;
	private ImageView iv_head;
	private TextView tv_nick;
	private TextView tv_date;
	private TextView tv_describe;
	private CheckBox cb_look;
	private CheckBox cb_appreciate;
	private CheckBox cb_comment;
	private CheckBox cb_share;
	private CommentPopupWindow popupWindow;
	private InputMethodManager inputMethodManager;
	/**
	 * Comment total from the latest server reply; it is written on a worker thread and compared
	 * against in onPullRefreshListener.
	 */
	private int total;

	final OnClickListener onBackListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// While this returns true the player is sent back to small screen; otherwise the back
			// icon closes the activity.
			if (basePlayerManager.onSearchRequested()) {
				basePlayerManager.goSmall();
			} else {
				finish();
			}
		}
	};

	/**
	 * Pull-down refresh: reloads the comments from the first page.
	 */
	final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {
		@Override
		public void onStart() {
			Logger.e(TAG, "<<<==onPulldownRefreshListener==>>>");
			// With any connection flag other than 2, the header ends in failure and the list stays
			// as it is.
			if (NetworkUtil.getConnFlag() != 2) {
				listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
			} else {
				// Resetting page makes the next fetch ask for page 1 again; the list is emptied
				// first so the new pages do not land after the old ones.
				page = 0;
				adapter.clearAllItem();
				new Thread(loadCommentInfoRunnable).start();
			}
		}
	};

	/**
	 * Load-more at the bottom of the list.
	 */
	final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {
		@Override
		public void onStart() {
			Logger.e(TAG, "<<<==onPullRefreshListener==>>>");

			if (NetworkUtil.getConnFlag() != 2) {
				// Offline, the footer is just stopped without fetching.
				listView.setLoadMoreSuccess();
			} else if (page * LOAD_COUNT >= total) {
				listView.setLoadMoreSuccess();
			} else {
				// With total 25 and page 2, 20 < 25, so a third page is fetched after an 800 ms
				// delay; with page 3, 30 >= 25 ends load-more at once.
				loadCommentHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new Thread(loadCommentInfoRunnable).start();
					}
				}, 800);
			}
		}
	};

	final OnClickListener onShowOriginalListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(VideoDetailsActivity.this, ShowOriginalImgActivity.class);
			intent.putExtra("url", fileRecord.getUrl());
			startActivity(intent);
		}
	};

	/**
	 * Stops both the footer and the header, so whichever gesture began the fetch stops spinning,
	 * and shows the load-failure text.
	 */
	final Runnable loadFailRunnable = new Runnable() {
		@Override
		public void run() {
			listView.setLoadMoreSuccess();
			listView.setRefreshFail(getResources().getString(R.string.load_failure));
		}
	};

	final Runnable loadCommentInfoRunnable = new Runnable() {

		@Override
		public void run() {
			// With a connection flag of 1 the runnable returns without touching page or the list.
			if (NetworkUtil.getConnFlag() != 1) {
				// A refresh that clears the list before this page arrives makes the handler drop it.
				final int clearCount = adapter.clearCount;
				// page is advanced before the request and stepped back on each failure path, so a
				// retry asks for the same page.
				page++;
				String result = client.findFileReview(fileRecord.getFile_id(), page, LOAD_COUNT);
				if (result != null) {
					JSONArray ja = null;
					/* 获得返回对象 */
					try {
						// If total cannot be parsed this is only logged; total keeps its old value
						// and the comments are still read.
						total = new JSONObject(result).getInt("total");
						Logger.d(TAG, "total is:" + total);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					try {
						ja = new JSONObject(result).getJSONArray("comments");
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply without the comments array loads no batch, as a null reply.
						page--;
						runOnUiThread(loadFailRunnable);
						return;
					}

					// Each batch is built in a list of its own; the adapter appends it, so earlier
					// pages stay on screen.
					List<FileReview> reviews = new ArrayList<FileReview>();
					// Each array element is turned back into JSON text and mapped onto FileReview
					// by Gson; an empty array still yields an empty batch, which ends the
					// spinners.
					Gson gson = new Gson();
					for (int i = 0; i < ja.length(); i++) {
						JSONObject jObject = (JSONObject) ja.opt(i);
						Logger.d(TAG, jObject.toString());
						FileReview fileReview = gson.fromJson(jObject.toString(), FileReview.class);
						reviews.add(fileReview);
					}
					Logger.e(TAG, "<<<==sendEmptyMessage==>>>");
					// arg1 carries the clearCount taken before the request, and obj carries the
					// batch.
					loadCommentHandler.obtainMessage(LOAD_INFO_OVER, clearCount, 0, reviews).sendToTarget();
				} else {
					Logger.e(TAG, "<<<==文件信息获取异常 result is null==>>>");
					// The batch was not loaded, so the next load asks for the same page again.
					page--;
					runOnUiThread(loadFailRunnable);
				}
			}
		}
	};

	/**
	 * Created on the main thread with no looper given, so handleMessage runs on the UI thread,
	 * where the adapter can be touched.
	 */
	private Handler loadCommentHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_INFO_OVER:
				Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>");
				// A batch asked for before the list was last cleared belongs to the old list.
				if (msg.arg1 != adapter.clearCount) {
					break;
				}
				// The batch is added to the adapter, not swapped in, so each page grows the list.
				fileReviews = (List<FileReview>) msg.obj;
				adapter.addItem(fileReviews);
				adapter.notifyDataSetChanged();
				// Both the footer and the header are ended, since a batch can answer either a
				// load-more or a refresh.
				listView.setLoadMoreSuccess();

				listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viddetails);
		Logger.d(TAG, "<<<==onCreate==>>>");

		mappApplication = BaseApplication.getInstance();

		// The first comment fetch below needs the adapter that initData creates.
		initView();
		initData();
		initYouKu();

		// 加载全部评论内容信息
		if (NetworkUtil.getConnFlag() == 2) {
			// Starts the first page fetch only when the connection flag is 2; otherwise the list
			// stays empty until a pull.
			new Thread(loadCommentInfoRunnable).start();
		}
		// Created last; hideSoftInput in the player's full-screen callback relies on it.
		popupWindow = new CommentPopupWindow(this);

	}

	/**
	 * Finds the views and wires the list and checkbox listeners.
	 */
	private void initView() {

		iv_head = (ImageView) findViewById(R.id.headIcon);
		tv_nick = (TextView) findViewById(R.id.nick);

		tv_date = (TextView) findViewById(R.id.date);
		tv_describe = (TextView) findViewById(R.id.describe);
		listView = (ZrcListView) findViewById(R.id.listView);

		cb_look = (CheckBox) findViewById(R.id.cb_look);
		cb_appreciate = (CheckBox) findViewById(R.id.cb_appreciate);
		cb_comment = (CheckBox) findViewById(R.id.cb_comment);
		cb_share = (CheckBox) findViewById(R.id.cb_share);
		iv_back = (ImageView) findViewById(R.id.iv_back);

		listView.setDivider(getResources().getDrawable(R.drawable.list_shap));
		// Divider height is in pixels.
		listView.setDividerHeight(30);

		listView.setOnRefreshStartListener(onPulldownRefreshListener);
		listView.setOnLoadMoreStartListener(onPullRefreshListener);
		listView.setOnScrollListener(this);

		cb_appreciate.setOnCheckedChangeListener(this);
		cb_comment.setOnCheckedChangeListener(this);
		cb_share.setOnCheckedChangeListener(this);
		iv_back.setOnClickListener(onBackListener);

		// Bounds must be set here, because setCompoundDrawables in initData draws nothing for a
		// drawable whose bounds were never set.
		appreciate_dra = getResources().getDrawable(R.drawable.appreciate);
		appreciate_dra.setBounds(0, 0, appreciate_dra.getMinimumWidth(), appreciate_dra.getMinimumHeight());
	}

	private void initData() {
		// The whole screen is driven by the FileRecord passed in the "fileRecord" extra.
		fileRecord = (FileRecord) getIntent().getSerializableExtra("fileRecord");
		tv_nick.setText(ValidatorTool.hidPhoneNum(fileRecord.getUser_name()));
		tv_date.setText(fileRecord.getDate());

		String description = fileRecord.getDescription();
		// A null or empty description is shown as the default share text.
		if (description == null || description.equals("")) {
			description = getResources().getString(R.string.to_look_my_share);
		}

		tv_describe.setText(description);
		cb_look.setText(fileRecord.getPlay_num());

		/* 赋值赞人数 */
		cb_appreciate.setText(String.valueOf(fileRecord.getUp_count()));
		cb_appreciate.setCompoundDrawables(appreciate_dra, null, null, null);
		// The like box is bound through CheckboxLoader, with the file id, count and phone number,
		// only for a logged-in user.
		if (mappApplication.isLogin) {
			CheckboxLoader checkboxLoader = CheckboxLoader.build(this);
			checkboxLoader.bind(fileRecord.getFile_id(), cb_appreciate, String.valueOf(fileRecord.getUp_count()), mappApplication.getPhoneNum(),true);
		}

		/*给评论赋值*/
		String totalStr = mappApplication.getPublichCach(fileRecord.getFile_id());
		// An empty string from the per-file cache means nothing is cached, so the record's own
		// count is shown; the cache is written after each successful comment.
		if (totalStr.equals("")) {
			cb_comment.setText(String.valueOf(fileRecord.getComment_count()));
		}else{
			cb_comment.setText(totalStr);
		}
		
		/*给播放量赋值*/
		String lookTotal = mappApplication.getLookCach(fileRecord.getFile_id());
		// The same cache rule applies to the play count, which addPlayTotalRunnable writes.
		if (lookTotal.equals("")) {
			cb_look.setText(fileRecord.getPlay_num());
		}else{
			cb_look.setText(lookTotal);
		}
		
		// Reports this view to the server on a worker thread, only when the connection flag is 2.
		if (NetworkUtil.getConnFlag() == 2) {
			new Thread(addPlayTotalRunnable).start();
		}
		DisplayMetrics display = MyUtils.getScreenMetrics(this);
		int screenWidth = display.widthPixels;
		int mImageWidth = (int) (screenWidth * 0.5);
		int mImageHeight = (int) (mImageWidth * 0.5625);

		ImageLoader imageLoader = BaseApplication.getInstance().getLoader();
		// Loads the uploader's image into the head icon at 60 by 60 pixels.
		imageLoader.bindBitmap(fileRecord.getUser_image(), iv_head, ICON_PIX, ICON_PIX, true, null);

		adapter = new CommentAdapter(this);
		listView.setAdapter(adapter);

		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(getResources().getColor(R.color.bottom_text_white));
		header.setCircleColor(getResources().getColor(R.color.bottom_text_white));
		listView.setHeadable(header);

		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(getResources().getColor(R.color.bottom_text_white));
		listView.setFootable(footer);
		// Turns on the load-more footer, so reaching the bottom calls onPullRefreshListener.
		listView.startLoadMore(); // 开启LoadingMore功能
		// Used by CommentPopupWindow.hideSoftInput to close the keyboard.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * 加载播放量
	 */
	private Runnable addPlayTotalRunnable = new Runnable() {

		// Reports the play, then adds one to the cached count or the record's count. For example,
		// an empty cache and a play_num of "41" give 42, which is cached and shown; the next visit
		// then shows 43. A failing call or a non-numeric count ends in the catch, and the label
		// keeps its old value.
		@Override
		public void run() {
			try {
				client.addPlayNum(fileRecord.getFile_id());
				String totalStr = mappApplication.getLookCach(fileRecord.getFile_id());
				Logger.e(TAG, "TOTAL1:"+totalStr);
				final int total;
				if (totalStr.equals("")) {
					total = Integer.parseInt(fileRecord.getPlay_num()) + 1;
				}else{
					total = Integer.parseInt(totalStr) + 1;
				}
				// The cache and the label are written on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mappApplication.setLookCach(fileRecord.getFile_id(), String.valueOf(total));
						cb_look.setText(String.valueOf(total));
						Logger.e(TAG, "TOTAL2:"+String.valueOf(total));
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				Logger.printStackTrace(TAG, e);
			}
		}
	};
	
	@Override
	public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
		// Sets the adapter's idle flag; once scrolling stops, the adapter is notified so rows are
		// rebuilt with the flag set.
		if (scrollState == SCROLL_STATE_IDLE) {
			adapter.isGridViewIdle = true;// 停止滚动。
			adapter.notifyDataSetChanged();
		} else {
			adapter.isGridViewIdle = false;// 拖动或惯性滑动。
		}
	}

	@Override
	public void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Fires on every toggle, checked or not, so each tap on a box runs its case again.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		/* 点赞 评论 分享 */
		switch (buttonView.getId()) {
		case R.id.cb_appreciate: // 点赞
			mappApplication.updateAppreciate(this, fileRecord.getFile_id(), cb_appreciate);
			break;
		case R.id.cb_comment: // 评论
			// Opens the comment popup at the bottom centre of the view with id parent.
			popupWindow.showAtLocation((View) findViewById(R.id.parent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.cb_share: // 分享
			// Share only warns when offline; otherwise nothing happens here.
			if (NetworkUtil.getConnFlag() != 2) {
				mappApplication.showToast(getResources().getString(R.string.network_not_connect));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Compresses the bitmap as PNG at quality 100 into a byte array.
	 */
	public byte[] BitmapToBytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 处理评论消息
	 */
	private Handler handler = new Handler() {

		// Gets the reply code from publishRunnable; a code outside 0 to 3 falls to default, with
		// no toast.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS_COMMENT: // 评论成功
				mappApplication.showToast(getResources().getString(R.string.publish_success));

				// Adds one to the cached or recorded comment count: a cache of "7" becomes 8,
				// which is cached for this file id and shown on the comment box.
				String totalStr = mappApplication.getPublichCach(fileRecord.getFile_id());
				int total;
				if (totalStr.equals("")) {
					total = (int) (fileRecord.getComment_count() + 1);
				}else{
					total = Integer.parseInt(totalStr) + 1;
				}
				mappApplication.setPublichCach(fileRecord.getFile_id(), String.valueOf(total));
				// Asks the list to refresh so the new comment is loaded.
				listView.refresh();
				cb_comment.setText(String.valueOf(total));
				break;
			case FAILURE_COMMENT: // 评论失败

				mappApplication.showToast(getResources().getString(R.string.publish_failure));

				break;
			case FORBID_COMMENT: // 评论被禁止

				mappApplication.showToast(getResources().getString(R.string.publish_forbid));

				break;
			case ILLEGAL_COMMENT: // 评论内容不合法

				mappApplication.showToast(getResources().getString(R.string.publish_illegal));

				break;
			default:
				break;
			}
		}

	};
	

	/** 评论PopuWindow */
	class CommentPopupWindow extends PopupWindow {
		/**
		 * Bottom popup with a text box and a send button for posting a comment.
		 */
		private View mMenuView;
		private EditText edi_comment;
		private Button bt_comment;

		public CommentPopupWindow(Activity context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuView = inflater.inflate(R.layout.popwindow_comment, null);

			edi_comment = (EditText) mMenuView.findViewById(R.id.edi_comment);
			bt_comment = (Button) mMenuView.findViewById(R.id.bt_comment);
			// 设置弹出窗体的View
			this.setContentView(mMenuView);

			// 设置弹出窗体的宽
			this.setWidth(LayoutParams.FILL_PARENT);
			// Full width and content height; focusable, so the text box can take the keyboard.
			this.setHeight(LayoutParams.WRAP_CONTENT);
			this.setFocusable(true);// 设置弹出窗口可获得焦点
			this.setAnimationStyle(R.style.AnimBottom);// 设置弹出窗口出场入场动画
			// Fully transparent background, so only the inflated layout is seen.
			ColorDrawable dw = new ColorDrawable(0x00000000);
			this.setBackgroundDrawable(dw);

			// Resize mode lets the window shrink instead of being pushed up when the keyboard
			// opens.
			this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);// 设置为可调整窗口，使得显示键盘时不会把DecorView顶上去

			bt_comment.setOnClickListener(OnCommentClickListener);
		}

		/**
		 * Checks login, then empty text, then the network, in that order, and posts only when all
		 * three pass.
		 */
		final OnClickListener OnCommentClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				/* 判断是否已登录 */
				if (!mappApplication.isLogin) {
					mappApplication.showToast(getResources().getString(R.string.please_login_before_the_operation));
				} else {
					String content = edi_comment.getText().toString();
					if (content.equals("")) { // 检查内容是否为空
						mappApplication.showToast(getResources().getString(R.string.publish_content_cannot_empty));
					} else {
						if (NetworkUtil.getConnFlag() != 2) { // 检查网络
							mappApplication.showToast(getResources().getString(R.string.network_not_connect));
						} else { // 提交评论
							// The popup is dismissed before posting, but the text stays in the box
							// until publishRunnable has read it.
							hideSoftInput();
							new Thread(publishRunnable).start();
						}
					}

				}

			}
		};

		/**
		 * Hides the keyboard and dismisses the popup; the player's full-screen callback calls it
		 * too.
		 */
		public void hideSoftInput() { // 隐藏键盘
			inputMethodManager.hideSoftInputFromWindow(edi_comment.getWindowToken(), 0);
			popupWindow.dismiss(); // 隐藏本身
		}

		/**
		 * 提交评论到服务器
		 */
		final Runnable publishRunnable = new Runnable() {

			@Override
			public void run() {
				// Runs on a worker thread and reads the comment text there, before the clear below
				// is posted.
				FileReview fileReview = new FileReview();
				fileReview.setFile_id(fileRecord.getFile_id()); // 文件
																// ID
				fileReview.setContent(edi_comment.getText().toString()); // 内容
				fileReview.setUser_name(fileRecord.getUser_name()); // 用户
				fileReview.setUser_id(mappApplication.getPhoneNum());

				// Once the server replies, the input is cleared whatever the result.
				String result = client.insertFileReview(fileReview);
				runOnUiThread(new Runnable() { // 清除评论内容输入框
					@Override
					public void run() {
						edi_comment.getText().clear();
					}
				});

				// A null reply counts as a failure; any other reply is parsed as the numeric code
				// that handler switches on.
				if (result == null) {
					handler.sendEmptyMessage(FAILURE_COMMENT);
					Logger.e(TAG, "<<<==提交评论 返回null==>>>>");
				} else {
					handler.sendEmptyMessage(Integer.parseInt(result));
				}
			}
		};
	}

	private void initYouKu() {
		// The manager's callbacks link the player to this screen: playback starts once it is
		// ready, and the comment list is shown or hidden as the player leaves or enters full
		// screen.
		basePlayerManager = new YoukuBasePlayerManager(this) {

			@Override
			public void setPadHorizontalLayout() {

			}

			@Override
			public void onInitializationSuccess(YoukuPlayer player) {
				// Plugins are added before playback of the file id begins.
				addPlugins();

				youkuPlayer = player;
				youkuPlayer.playVideo(fileRecord.getFile_id());
			}

			@Override
			public void onSmallscreenListener() {
				Logger.d(TAG, "<<<==onSmallscreenListener==>>>");
				if (listView != null) {
					listView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFullscreenListener() {
				Logger.d(TAG, "<<<==onFullscreenListener==>>>");
				if (listView != null) {
					listView.setVisibility(View.GONE);
				}
				// Going full screen also closes the comment popup and its keyboard.
				popupWindow.hideSoftInput();
			}
		};

		// Must run before the player view is initialised with this manager below.
		basePlayerManager.onCreate();

		mYoukuPlayerView = (YoukuPlayerView) findViewById(R.id.full_holder);
		// Small screen takes full width and its content's height; full screen takes the whole
		// parent.
		mYoukuPlayerView.setSmallScreenLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mYoukuPlayerView.setFullScreenLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mYoukuPlayerView.initialize(basePlayerManager);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The activity handles back first, then the player manager.
		basePlayerManager.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		basePlayerManager.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "<<<==onDestroy==>>>");
		basePlayerManager.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The player manager gets every key first; the activity's own handling runs only when the
		// manager asks for it.
		boolean ret = basePlayerManager.onKeyDown(keyCode, event);
		if (basePlayerManager.shouldCallSuperKeyDown()) {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		basePlayerManager.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		basePlayerManager.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(TAG, "<<<==onResume==>>>");
		basePlayerManager.onResume();
	}

	@Override
	public boolean onSearchRequested() {
		// The back icon relies on this same call to decide between shrinking the player and
		// closing.
		return basePlayerManager.onSearchRequested();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.d(TAG, "<<<==onStart==>>>");
		basePlayerManager.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.d(TAG, "<<<==onStop==>>>");
		basePlayerManager.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d(TAG, "<<<==onNewIntent==>>>");
		// Restarts playback of the file already held in fileRecord.
		youkuPlayer.playVideo(fileRecord.getFile_id());
	}

}
