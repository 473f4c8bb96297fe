/*
 * Shows one shared photo with its owner's details, view, like and comment counts, a paged comment
 * list, and a popup for posting a comment. On creation, initData reads the FileRecord extra and
 * fills the header, preferring counts cached in the application over the record's own. It then
 * starts a thread that reports one more view. Worker threads fetch comment pages and publish
 * comments, handing results back through two Handlers: loadCommentHandler appends pages to
 * CommentAdapter, and handler turns publish result codes into toasts. The fields page and total
 * are written by the loader thread and read by the load-more listener, and a pull-down resets page
 * to 0 and clears the adapter.
 */
package cn.allezo.camera.carshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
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

public class PicDetailsActivity extends BaseActivity implements ZrcListView.OnScrollListener, CompoundButton.OnCheckedChangeListener {
	private final String TAG = PicDetailsActivity.class.getSimpleName();

	private ZrcListView listView;
	private ImageView iv_back, iv_head, iv_image;
	private TextView tv_date, tv_nick, tv_describe;
	private CheckBox cb_appreciate, cb_comment, cb_share;
	/**
	 * Like icon that gets its bounds in initView, because setCompoundDrawables in initData draws a
	 * drawable at the bounds it already has.
	 */
	private Drawable appreciate_dra;
	private CheckBox cb_look;
	/**
	 * Record taken from the "fileRecord" extra in initData. Every request and every count-cache
	 * lookup is keyed by its file id.
	 */
	private FileRecord fileRecord;
	private InputMethodManager inputMethodManager;
	private CommentAdapter adapter;
	private WebwerviceClient client = new WebwerviceClient();

	/**
	 * Shares the value 1 with SUCCESS_COMMENT, but the two go to different handlers, so they never
	 * meet.
	 */
	private final int LOAD_INFO_OVER = 1;
	private final int ICON_PIX = 60;
	private final int LOAD_COUNT = 10;
	/**
	 * Number of the last page the list holds. It starts at 0 and the loader increments it before
	 * each request, so the first request asks for page 1.
	 */
	private int page = 0;
	/**
	 * Comment total taken from each page's total field. It stays 0 until a page arrives.
	 */
	private int total;

	/**
	 * The server's publish reply is parsed to an int and used directly as the message code. A
	 * reply with any number other than these four shows no toast.
	 */
	private final int SUCCESS_COMMENT = 1;
	private final int FAILURE_COMMENT = 0;
	private final int FORBID_COMMENT = 2;
	private final int ILLEGAL_COMMENT = 3;
	private PopupWindow popupWindow;
	/**
	 * Holds only the most recently delivered page; the adapter keeps the accumulated items.
	 */
	private List<FileReview> fileReviews = new ArrayList<FileReview>();

	final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {
		@Override
		public void onStart() {
			Logger.e(TAG, "<<<==onPulldownRefreshListener==>>>");
			// A pull-down reloads only when getConnFlag returns 2. It resets page and clears the
			// adapter on the UI thread before the loader starts, so page 1 is fetched again.
			// Otherwise the refresh ends with a failure message.
			if (NetworkUtil.getConnFlag() != 2) {
				listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
			} else {
				page = 0;
				adapter.clearAllItem();
				new Thread(loadCommentInfoRunnable).start();
			}
		}
	};

	final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {
		@Override
		public void onStart() {
			Logger.e(TAG, "<<<==onPullRefreshListener==>>>");
			// Load-more ends without a request when the flag is not 2 or the loaded pages already
			// cover total. For example, with total 25 and LOAD_COUNT 10, after page 3 the check 30
			// >= 25 stops it. Before any page arrives, page and total are both 0, so it stops as
			// well.
			if (NetworkUtil.getConnFlag() != 2) {
				listView.setLoadMoreSuccess();
			} else if (page * LOAD_COUNT >= total) {
				listView.setLoadMoreSuccess();
			} else {
				// The delayed start is posted through loadCommentHandler, and the loader thread
				// begins 800 ms later.
				loadCommentHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new Thread(loadCommentInfoRunnable).start();
					}
				}, 800);
			}
		}
	};

	final View.OnClickListener onShowOriginalListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PicDetailsActivity.this, ShowOriginalImgActivity.class);
			// ShowOriginalImgActivity reads the image address under this same "url" key.
			intent.putExtra("url", fileRecord.getUrl());
			startActivity(intent);
		}
	};

	final View.OnClickListener onBackListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Bottom popup with a text field and a send button. It is built once in onCreate and reused,
	 * so typed text stays between showings until a publish clears it.
	 */
	class CommentPopupWindow extends PopupWindow {
		private View mMenuView;
		private EditText edi_comment;
		private Button bt_comment;
		
		final View.OnClickListener OnCommentClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: login, non-empty text, then getConnFlag equal to 2. The
				// first failing check shows a toast and leaves the popup open. Only when all pass
				// is the keyboard hidden, the post started on a new thread and the popup
				// dismissed.
				if (!mappApplication.isLogin) {
					showToast(getResources().getString(R.string.please_login_before_the_operation));
				} else if (edi_comment.getText().toString().equals("")) {
					showToast(getResources().getString(R.string.publish_content_cannot_empty));
				}else if (NetworkUtil.getConnFlag() != 2) {
					showToast(getResources().getString(R.string.network_not_connect));
				} else {
					inputMethodManager.hideSoftInputFromWindow(edi_comment.getWindowToken(), 0);
					new Thread(publishRunnable).start();
					dismiss();
				}

			}
		};

		final Runnable publishRunnable = new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread. The review's user name comes from the photo's record
				// and its user id from the signed-in phone number.
				FileReview fileReview = new FileReview();
				fileReview.setFile_id(fileRecord.getFile_id());
				fileReview.setContent(edi_comment.getText().toString());
				fileReview.setUser_name(fileRecord.getUser_name());
				fileReview.setUser_id(mappApplication.getPhoneNum());
				String result = client.insertFileReview(fileReview);
				// The field is cleared on the UI thread once the request returns, whatever the
				// result.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						edi_comment.getText().clear();
					}
				});
				// A null reply is reported as FAILURE_COMMENT; any other reply is parsed as the
				// result code.
				if (result == null) {
					handler.sendEmptyMessage(FAILURE_COMMENT);
					Logger.e(TAG, "<<<==提交评论 返回null==>>>>");
				} else {
					handler.sendEmptyMessage(Integer.parseInt(result));
				}
			}
		};

		public CommentPopupWindow(Activity context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuView = inflater.inflate(R.layout.popwindow_comment, null);
			edi_comment = (EditText) mMenuView.findViewById(R.id.edi_comment);
			bt_comment = (Button) mMenuView.findViewById(R.id.bt_comment);
			// 设置弹出窗体的View
			this.setContentView(mMenuView);
			// 设置弹出窗体的宽
			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			// 设置弹出窗体的高
			this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			this.setFocusable(true);
			this.setOutsideTouchable(false);
			// 设置弹出窗体动画效果
			this.setAnimationStyle(R.style.AnimBottom);
			// 实例化一个透明的ColorDrawable
			ColorDrawable dw = new ColorDrawable(0x00000000);
			// 设置弹出窗体的背景
			this.setBackgroundDrawable(dw);
			// ADJUST_RESIZE resizes the window for the soft keyboard, so the keyboard does not
			// cover the popup's field.
			this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			bt_comment.setOnClickListener(OnCommentClickListener);
			
		}
	}

	// Ends both the load-more and refresh indicators when no page was loaded, so neither keeps
	// spinning.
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
			// The request runs whenever getConnFlag is not 1. With 1 it returns at once, leaving
			// page and the list indicators untouched.
			if (NetworkUtil.getConnFlag() != 1) {
				// A pull-down that clears the list before this page arrives makes the handler drop it.
				final int clearCount = adapter.clearCount;
				// page is raised before the request and lowered again on each failure path, so it
				// counts only pages actually delivered.
				page++;
				String result = client.findFileReview(fileRecord.getFile_id(), page, LOAD_COUNT);
				if (result != null) {
					try {
						// A reply without total only logs, and total keeps its earlier value,
						// which the load-more stop check reads.
						total = new JSONObject(result).getInt("total");
						Logger.d(TAG, "total is:" + total);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					JSONArray array = null;
					try {
						array = new JSONObject(result).getJSONArray("comments");
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply without the comments array loads no page, as a null reply.
						page--;
						runOnUiThread(loadFailRunnable);
						return;
					}
					// Each page is built in a list of its own. The adapter accumulates pages
					// through addItem, and the pull-down refresh clears it.
					List<FileReview> reviews = new ArrayList<FileReview>();
					Gson gson = new Gson();
					for (int i = 0; i < array.length(); i++) {
						// Each element is turned back into JSON text and mapped onto FileReview by
						// Gson, using field names.
						JSONObject object = (JSONObject) array.opt(i);
						Logger.d(TAG, object.toString());
						FileReview fileReview = gson.fromJson(object.toString(), FileReview.class);
						reviews.add(fileReview);
					}
					Logger.e(TAG, "<<<==sendEmptyMessage==>>>");
					// The page travels in obj and the clearCount snapshot in arg1, so the UI
					// thread can tell whether the list was cleared in the meantime.
					loadCommentHandler.obtainMessage(LOAD_INFO_OVER, clearCount, 0, reviews).sendToTarget();
				} else {
					Logger.e(TAG, "<<<==文件信息获取异常 result is null==>>>");
					// The page was not loaded, so the next load asks for it again.
					page--;
					runOnUiThread(loadFailRunnable);
				}
			}

		}
	};

	/**
	 * Created during activity construction, so it runs on the main thread. It appends a page and
	 * ends both list indicators.
	 */
	private Handler loadCommentHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOAD_INFO_OVER:
				Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>");
				// A page asked for before the list was last cleared belongs to the old list.
				if (msg.arg1 != adapter.clearCount) {
					break;
				}
				fileReviews = (List<FileReview>) msg.obj;
				// Pages are appended, never replaced; only the pull-down refresh empties the
				// adapter.
				adapter.addItem(fileReviews);
				adapter.notifyDataSetChanged();
				listView.setLoadMoreSuccess();
				listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
				break;
			}
		};
	};

	/**
	 * Reports one more view to the server, then shows the new count: the cached view count if one
	 * exists, else the record's play_num, plus one. For example, play_num "7" with no cache shows
	 * and caches "8", and the next visit reads "8" and shows "9". The local count rises whatever
	 * addPlayNum returns. Any exception, such as from a non-numeric count, is logged and the text
	 * is left as it was.
	 */
	private Runnable addPlayTotalRunnable = new Runnable() {

		public void run() {
			try {
				client.addPlayNum(fileRecord.getFile_id());
				final int total;
				String totalStr = mappApplication.getLookCach(fileRecord.getFile_id());
				Logger.e(TAG, "fileID is:" + fileRecord.getFile_id());
				Logger.e(TAG, "TOTAL1:" + totalStr);
				if (totalStr.equals("")) {
					total = Integer.parseInt(fileRecord.getPlay_num()) + 1;
				} else {
					total = Integer.parseInt(totalStr) + 1;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mappApplication.setLookCach(fileRecord.getFile_id(), String.valueOf(total));
						cb_look.setText(String.valueOf(total));
						Logger.e(TAG, "TOTAL2:" + String.valueOf(total));
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				Logger.printStackTrace(TAG, e);
			}

		}
	};

	/**
	 * Receives publish result codes from publishRunnable on the main thread; codes other than 0 to
	 * 3 match no case.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUCCESS_COMMENT:
				showToast(getResources().getString(R.string.publish_success));
				// The comment count follows the same rule as the view count: the cached value, or
				// the record's comment_count, plus one. It is stored back so later visits for this
				// file show it. listView.refresh() then asks the list to reload the comments.
				String totalStr = mappApplication.getPublichCach(fileRecord.getFile_id());
				final int total;
				if (totalStr.equals("")) {
					total = (int) (fileRecord.getComment_count() + 1);
				} else {
					total = Integer.parseInt(totalStr) + 1;
				}
				mappApplication.setPublichCach(fileRecord.getFile_id(), String.valueOf(total));
				listView.refresh();
				cb_comment.setText(String.valueOf(total));
				break;
			case FAILURE_COMMENT:
				showToast(getResources().getString(R.string.publish_failure));
				break;
			case FORBID_COMMENT:
				showToast(getResources().getString(R.string.publish_forbid));
				break;
			case ILLEGAL_COMMENT:
				showToast(getResources().getString(R.string.publish_illegal));
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picdetails);
		initView();
		initData();
		// The first page loads here only when getConnFlag returns 2; otherwise the list stays
		// empty until a later pull-down.
		if (NetworkUtil.getConnFlag() == 2) {
			new Thread(loadCommentInfoRunnable).start();
		}
		popupWindow = new CommentPopupWindow(PicDetailsActivity.this);
	}

	/**
	 * Finds the views and wires the listeners. It must run before initData, which fills these
	 * views and relies on appreciate_dra's bounds.
	 */
	private void initView() {
		iv_head = (ImageView) findViewById(R.id.headIcon);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		tv_nick = (TextView) findViewById(R.id.nick);
		tv_date = (TextView) findViewById(R.id.date);
		tv_describe = (TextView) findViewById(R.id.describe);
		iv_back = (ImageView) findViewById(R.id.back);
		listView = (ZrcListView) findViewById(R.id.listView);

		cb_look = (CheckBox) findViewById(R.id.cb_look);
		cb_appreciate = (CheckBox) findViewById(R.id.cb_appreciate);
		cb_comment = (CheckBox) findViewById(R.id.cb_comment);
		cb_share = (CheckBox) findViewById(R.id.cb_share);

		iv_back.setOnClickListener(onBackListener);
		listView.setDivider(getResources().getDrawable(R.drawable.list_shap));
		listView.setDividerHeight(30);
		listView.setOnRefreshStartListener(onPulldownRefreshListener);
		listView.setOnLoadMoreStartListener(onPullRefreshListener);
		listView.setOnScrollListener(this);
		cb_appreciate.setOnCheckedChangeListener(this);
		cb_comment.setOnCheckedChangeListener(this);
		cb_share.setOnCheckedChangeListener(this);
		iv_image.setOnClickListener(onShowOriginalListener);

		appreciate_dra = getResources().getDrawable(R.drawable.appreciate);
		appreciate_dra.setBounds(0, 0, appreciate_dra.getMinimumWidth(), appreciate_dra.getMinimumHeight());
	}

	private void initData() {
		// Requires a FileRecord under the "fileRecord" extra; the rest of the screen reads from
		// it.
		fileRecord = (FileRecord) getIntent().getSerializableExtra("fileRecord");
		tv_nick.setText(ValidatorTool.hidPhoneNum(fileRecord.getUser_name()));
		tv_date.setText(fileRecord.getDate());
		String description = fileRecord.getDescription();
		if (description == null || description.equals("")) {
			description = getResources().getString(R.string.to_look_my_share);
		}
		tv_describe.setText(description);

		cb_look.setText(fileRecord.getPlay_num());
		cb_appreciate.setText(String.valueOf(fileRecord.getUp_count()));
		cb_appreciate.setCompoundDrawables(appreciate_dra, null, null, null);

		// Only for a logged-in user is the like box bound through CheckboxLoader with that user's
		// phone number.
		if (mappApplication.isLogin) {
			CheckboxLoader.build(PicDetailsActivity.this).bind(fileRecord.getFile_id(), cb_appreciate, String.valueOf(fileRecord.getUp_count()),
					mappApplication.getPhoneNum(), true);
		}

		// Counts cached in the application override the record's values, so increments from
		// earlier visits still show.
		String totalStr = mappApplication.getPublichCach(fileRecord.getFile_id());
		if (totalStr.equals("")) {
			cb_comment.setText(String.valueOf(fileRecord.getComment_count()));
		} else {
			cb_comment.setText(totalStr);
		}

		String lookTotal = mappApplication.getLookCach(fileRecord.getFile_id());
		if (lookTotal.equals("")) {
			cb_look.setText(fileRecord.getPlay_num());
		} else {
			cb_look.setText(lookTotal);
		}

		// Each opening of this screen while the flag is 2 counts one more view.
		if (NetworkUtil.getConnFlag() == 2) {
			new Thread(addPlayTotalRunnable).start();
		}

		// 计算图片的宽高比例
		int screenWidth = MyUtils.getScreenMetrics(this).widthPixels;
		int mImageWidth = screenWidth;
		// For example, a 1080 px screen gives a 1080 x 607 image, because the int cast truncates
		// 607.5.
		int mImageHeight = (int) (screenWidth * 0.5625);
		ViewGroup.LayoutParams rl = iv_image.getLayoutParams();
		rl.width = mImageWidth;
		rl.height = mImageHeight;
		iv_image.setLayoutParams(rl);

		ImageLoader imageLoader = BaseApplication.getInstance().getLoader();
		// The head icon is requested as a square of ICON_PIX (60) pixels.
		imageLoader.bindBitmap(fileRecord.getUser_image(), iv_head, ICON_PIX, ICON_PIX, true, null);
		imageLoader.bindBitmap(fileRecord.getUrl(), iv_image, mImageWidth, mImageHeight, true, null);

		TextView tv_title = (TextView) findViewById(R.id.file_manage_titile);
		tv_title.setText(R.string.pic_details);
		findViewById(R.id.tv_options).setVisibility(View.GONE);

		// The adapter exists only from here on, although initView already registered the list
		// listeners that use it.
		adapter = new CommentAdapter(this);
		listView.setAdapter(adapter);

		// Fill the pull animation resource : circleColor can be set
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(getResources().getColor(R.color.bottom_text_white));
		header.setCircleColor(getResources().getColor(R.color.bottom_text_white));
		listView.setHeadable(header);

		// 设置加载更多的样式（可选）
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(getResources().getColor(R.color.bottom_text_white));
		listView.setFootable(footer);

		listView.startLoadMore(); // 开启自动加载更多数据
		// Used by the popup's send button to hide the keyboard before publishing.
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
		// The adapter's isGridViewIdle flag follows the scroll state. On becoming idle, the rows
		// are redrawn with the flag set.
		if (scrollState == SCROLL_STATE_IDLE) {// 空闲
			adapter.isGridViewIdle = true;
			adapter.notifyDataSetChanged();
		} else {
			adapter.isGridViewIdle = false;
		}
	}

	@Override
	public void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Fires on every state change, checked or unchecked. Each tap on cb_comment therefore
		// shows the popup, and cb_share only shows a toast when the flag is not 2.
		switch (buttonView.getId()) {
		case R.id.cb_appreciate:
			mappApplication.updateAppreciate(this, fileRecord.getFile_id(), cb_appreciate);
			break;
		case R.id.cb_comment:
			popupWindow.showAtLocation((View) findViewById(R.id.parent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			break;
		case R.id.cb_share:
			if (NetworkUtil.getConnFlag() != 2) {
				showToast(getResources().getString(R.string.network_not_connect));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Encodes the bitmap as PNG in memory and returns the bytes. PNG is lossless, so the quality
	 * value 100 has no effect.
	 */
	public byte[] BitmapToBytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	
}
