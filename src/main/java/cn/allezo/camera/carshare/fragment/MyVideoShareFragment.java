/*
 * Shows the signed-in user's own shared videos in a pull-to-refresh list, fetched from the app's
 * web service eight records per page. Each load runs loadFileInfoRunnable on a new thread. It
 * increments page, parses the JSON reply into FileRecord objects and hands the page to
 * loadFileHandler on the main thread. For each record whose state is not "normal", the handler
 * asks the Youku basic-info endpoint for a fresh state and thumbnail on a shared pool, then
 * deletes or updates that record on the server. The page reaches the adapter only after every such
 * reply is back. page, total and the adapter's clearCount are shared between these threads and
 * decide which page is asked for next and which replies are kept.
 */
package cn.allezo.camera.carshare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.carshare.VideoDetailsActivity;
import cn.allezo.camera.carshare.adapter.VideoAdapter;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.fragment.BaseFragment;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.camera.youku.player.up.YouKuUpload;
import cn.allezo.cameradv.R;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcAbsListView;
import zrc.widget.ZrcListView;

public class MyVideoShareFragment extends BaseFragment implements ZrcListView.OnScrollListener {
	private View view;
	private final String TAG =MyVideoShareFragment.class.getSimpleName();
	private BaseApplication mApplication;
	private WebwerviceClient client;
	private ZrcListView listView;
	private VideoAdapter adapter;
    private int mImageWidth  ;
    private int mImageHeight ;	
	/**
	 * Page size sent to findMyFile; together with page it decides whether more pages remain, since
	 * page * LOAD_COUNT is compared with total.
	 */
	private final int LOAD_COUNT = 8;
	/**
	 * Number of the last page requested: loadFileInfoRunnable increments it before each request,
	 * so after a reset to 0 the first request asks for page 1, and a failed load decrements it
	 * again.
	 */
	private int page = 0;
	/**
	 * Record count reported by the server's last reply; refreshData skips reloading while it is
	 * above zero.
	 */
	private int total;

	private final String ORDERBY_HOTTEST ="comment_count";
	private final String ORDERBY_NETEST ="date";
	/**
	 * Sort key sent with each request; the date order is the only value assigned in this class.
	 */
	private String orderBy = ORDERBY_NETEST;
	
	private String FILE_TYPE ="video";
	
	/**
	 * Message codes for loadFileHandler: a whole page parsed, and one Youku check finished.
	 */
	private final int LOAD_INFO_OVER =1;
	private final int LOAD_YOUKU_SINGLE_OVER =2;
	
	/**
	 * Records of the page being processed by loadFileHandler; replaced by each new page and
	 * patched by position as Youku replies arrive.
	 */
	private  List<FileRecord> fileRecords = new ArrayList<FileRecord>();
	
	private String CLIENT_ID = YouKuUpload.getCLIENT_ID();
	/**
	 * Youku basic-info endpoint; its base can be overridden through the youku.api system property.
	 */
	private final String URL_YOUKU=System.getProperty("youku.api", "https://openapi.youku.com") + "/v2/videos/show_basic.json";
	/**
	 * States compared with FileRecord.getState(): only normal records skip the Youku check and
	 * open on tap, while fail and blocked ones are deleted from the server.
	 */
	private final String NORMAL ="normal";
	private final String FAIL ="fail";
	private final String BLOCKED ="blocked";
	/**
	 * Phone number of the account the list was loaded for; onResume compares it with the current
	 * one to notice an account switch.
	 */
	private  String currentPhone;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d(TAG, "<<<==onCreateView==>>>");
		view = inflater.inflate(R.layout.fragment_allpic, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list view must exist before initData attaches the adapter, and the first refresh
		// starts only when getConnFlag() returns 2, the value every network check here requires.
		mApplication = BaseApplication.getInstance();
		currentPhone = mApplication.getPhoneNum();
		initView();
		initData();
		if(NetworkUtil.getConnFlag() == 2){
    		listView.refresh();
    	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "<<<==onResume==>>>");
		// Reloads when the user is logged out or the account changed since the list was filled;
		// otherwise the list is only redrawn.
		if(!mApplication.isLogin || !currentPhone.equals(mApplication.getPhoneNum())){//登录状态改变需更新数据
			if(!mApplication.isLogin){
				Logger.d(TAG, "<<<==未登录清除数据==>>>");
				currentPhone = "";
				adapter.clearAllItem();
			}else{
				Logger.d(TAG, "<<<==账户切换后更新数据==>>>");
				// currentPhone changes only when the reload starts, so without the network the
				// switch is seen again on the next resume.
				if(NetworkUtil.getConnFlag() == 2){
		    		page = 0;
		    		adapter.clearAllItem();
		    		new Thread(loadFileInfoRunnable).start();
					currentPhone = mApplication.getPhoneNum();
		    	}
			}
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	private void initData(){
		NETEST =getResources().getString(R.string.newest_share);
		HOTTEST =getResources().getString(R.string.hottest_share);
        // Thumbnail height is width * 0.5625, a 16:9 frame: a 1080-pixel-wide screen gives 607
        // after the cast truncates 607.5.
        int mImageWidth = MyUtils.getScreenMetrics(getActivity()).widthPixels;
        int mImageHeight = (int) ( mImageWidth * 0.5625);
		client =new WebwerviceClient();
		adapter = new VideoAdapter(getActivity(),mImageWidth,mImageHeight);
		listView.setAdapter(adapter);
        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.bottom_text_white));
        header.setCircleColor(getResources().getColor(R.color.bottom_text_white));
        listView.setHeadable(header);
        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(getResources().getColor(R.color.bottom_text_white));
        listView.setFootable(footer);
        listView.startLoadMore();
		listView.setOnItemClickListener(itemClickListener);
	}
    
	private void initView(){
        listView = (ZrcListView) view.findViewById(R.id.listView);
        listView.setOnScrollListener(this);
        listView.setOnRefreshStartListener(onPulldownRefreshListener);
		listView.setOnLoadMoreStartListener(onPullRefreshListener);
	}
	
	@Override
	public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
    	// While the list scrolls, isGridViewIdle is false and the click listener ignores taps;
    	// once it comes to rest the adapter is redrawn.
    	if(scrollState == SCROLL_STATE_IDLE){
    		adapter.isGridViewIdle = true;
    		adapter.notifyDataSetChanged();
    	}else{
    		adapter.isGridViewIdle = false;
    	}
	}
	@Override
	public void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public void refreshData() {
		super.refreshData();
		Logger.d(TAG, "<<<==refreshData==>>>");
		// A list that already has a server total is kept; only one never loaded or reporting zero
		// is reloaded, on the UI thread since it touches the list view.
		if(total >0){
			Logger.d(TAG, "<<<==已有数据 不刷新==>>>");
		}else{
			MainActivity.activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(NetworkUtil.getConnFlag() != 2){
						listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
			    	}else{
			    		page = 0;
			    		adapter.clearAllItem();
			    		new Thread(loadFileInfoRunnable).start();
			    	}
				}
			});
			
		}
	}
	
	final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {
		@Override
		public void onStart() {
			Logger.d(TAG, "<<<==onPulldownRefreshListener==>>>");
			if(NetworkUtil.getConnFlag() != 2){
				listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
	    	}else{
		    	// Pull-down reloads are limited to one every 30 seconds; a pull inside that window
		    	// just ends the spinner with the success text and asks nothing.
		    	if(!isRefershAble){
		    		listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
		    		Logger.d(TAG, "<<<==刷新太频繁 限制刷新频率==>>>");
		    		return;
		    	}
		    	isRefershAble = false;
		    	page = 0;
	    		adapter.clearAllItem();
	    		new Thread(loadFileInfoRunnable).start();
	    		// The Handler is made on the thread running this listener, so isRefershAble is set
	    		// back on that thread.
	    		new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						isRefershAble = true;
					}
				}, 30 * 1000);//30s后恢复可刷新状态
	    	}
		}
	};
	
	/**
	 * 上拉加载更多
	 */
	final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {
		@Override
		public void onStart() {
			// Without the network the footer is just closed. With two pages loaded and total 14, 2
			// * 8 = 16 >= 14 so nothing more is asked; with total 20 the third page is requested
			// after an 800 ms delay.
			if(NetworkUtil.getConnFlag() != 2){
				listView.setLoadMoreSuccess();
	    	}else{
	    		if(page * LOAD_COUNT >= total){
					listView.setLoadMoreSuccess();
				}else{
					loadFileHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							new Thread(loadFileInfoRunnable).start();
						}
					}, 800);
				}
	    	}
		}
	};
	
	final ZrcListView.OnItemClickListener itemClickListener = new ZrcListView.OnItemClickListener() {
		@Override
		public void onItemClick(ZrcListView parent, View view, final int position, long id) {
			// Taps during scrolling and taps on records not in the normal state are ignored.
			if(!adapter.isGridViewIdle)return;
			if(!((FileRecord)adapter.getItem(position)).getState().equals(NORMAL))return;
	    	// The mobile-data warning shows only while isFristNotWifiNotiy is set; OK clears it so
	    	// later taps open the details at once, while cancel leaves it set and opens nothing.
	    	if(NetworkUtil.getConnFlag() == 2
	    			&& !MyUtils.isWifi(MainActivity.activity) && mApplication.isFristNotWifiNotiy){
				String title =MainActivity.activity.getResources().getString(R.string.flow_admire);
			    String message =MainActivity.activity.getResources().getString(R.string.not_wifi_use_data_notify);
			    String okStr = MainActivity.activity.getResources().getString(R.string.look_continue);
			    String cancleStr=MainActivity.activity.getResources().getString(R.string.cancel);
			    mApplication.ShowMessageDialog(MainActivity.activity, title, message, okStr, cancleStr, new BaseApplication.MessageCallBack(){
					@Override
					public void onMessageCallBackOK() {
						mApplication.isFristNotWifiNotiy = false;
						Logger.d(TAG, "<<<==onMessageCallBackOK==>>>"+position);
						FileRecord fileRecord= (FileRecord)adapter.getItem(position);
						Intent mIntent = new Intent(MainActivity.activity,VideoDetailsActivity.class);
						mIntent.putExtra("fileRecord", fileRecord);
						startActivity(mIntent);
					}
					@Override
					public void onMessageCallBackNO() {	
					}});
			}else{
				Logger.d(TAG, "<<<==onItemClick==>>>"+position);
				FileRecord fileRecord= (FileRecord)adapter.getItem(position);
				Intent mIntent = new Intent(MainActivity.activity,VideoDetailsActivity.class);
				mIntent.putExtra("fileRecord", fileRecord);
				startActivity(mIntent);
			}
		}
	};
	
	// Ends both indicators on the UI thread when no page was loaded.
	final Runnable loadFailRunnable = new Runnable() {
		@Override
		public void run() {
			listView.setLoadMoreSuccess();
			listView.setRefreshFail(getResources().getString(R.string.load_failure));
		}
	};
	
	final Runnable loadFileInfoRunnable = new Runnable() {
		@Override
		public void run() {
			// Gives up at once when getConnFlag() returns 1 or no one is logged in; page is not
			// yet incremented, so nothing needs undoing.
			if(NetworkUtil.getConnFlag() == 1 || !mApplication.isLogin){
				MainActivity.activity.runOnUiThread(loadFailRunnable);
				return;
			}
			// A pull-down, account switch or logout that clears the list before this page arrives
			// makes the handler drop it.
			final int clearCount = adapter.clearCount;
			page++;
			String result =client.findMyFile(FILE_TYPE,orderBy,mApplication.getPhoneNum(),page,LOAD_COUNT);
			if(result!=null){
				try {
					// If total is missing from the reply, the previous total stays and the videos
					// array is still read.
					total = new JSONObject(result).getInt("total");
					Logger.d(TAG, "total is:"+total);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				JSONArray videos = null;
				try {
					videos = new JSONObject(result).getJSONArray("videos");
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply without the array loads no page, as a null reply.
					page--;
					MainActivity.activity.runOnUiThread(loadFailRunnable);
					return;
				}
				// Each page is built here in a list of its own and then handed to loadFileHandler
				// on the main thread.
				List<FileRecord> records = new ArrayList<FileRecord>();
				Gson gson = new Gson();
				// Each element is turned back into JSON text and read by Gson into a FileRecord;
				// an empty array gives an empty page.
				for(int i = 0;i<videos.length();i++){
					JSONObject obj = (JSONObject) videos.opt(i);
					FileRecord fileRecord = gson.fromJson(obj.toString(), FileRecord.class);
					records.add(fileRecord); //数据加到集合中
				}
				// The captured clearCount travels in arg1 and the page in obj.
				loadFileHandler.obtainMessage(LOAD_INFO_OVER, clearCount, 0, records).sendToTarget();
			}else{
				Logger.e(TAG, "<<<==文件信息获取异常 result is null==>>>");
				// The page was not loaded, so the next load asks for it again.
				page--;
				MainActivity.activity.runOnUiThread(loadFailRunnable);
			}
		}
	};

	private int count_unnormal; //审核未通过的个数
	private int count_update_to_server; //已处理完的未通过个数
	private boolean isTraversedOver;//List循环是否结束
	/**
	 * Created when the fragment is built, so messages run on that thread's looper; fileRecords and
	 * both counters are changed only here, so the counters need no locking.
	 */
	private Handler loadFileHandler =new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case LOAD_INFO_OVER:
				Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>");
				// A page asked for before the list was last cleared belongs to the old list.
				if (msg.arg1 != adapter.clearCount) {
					break;
				}
				// This page takes the place of any page a clear left waiting for replies, so the
				// counts start again.
				final int clearCount = msg.arg1;
				fileRecords = (List<FileRecord>) msg.obj;
				count_unnormal = 0;
				count_update_to_server = 0;
				// Youku replies post back to this same handler, so none is handled before this
				// loop ends; isTraversedOver is therefore already set when the first reply is
				// counted.
				for(int i = 0;i<fileRecords.size();i++){
					final FileRecord fileRecord = fileRecords.get(i);
					if(!fileRecord.getState().equals(NORMAL)){
						//优酷审核未通过的需要重新获取信息并更新服务器数据
						Logger.d(TAG, "<<<==审核未通过的==>>>");
						count_unnormal++;
						// The index and record are captured so the reply can put the refreshed
						// record back in its slot.
						final int position =i;
						final String VIDEOID = fileRecord.getFile_id();
						Runnable reqThumRunnable = new Runnable() {
							public void run() {
								Logger.d(TAG, "<<<==reqThumRunnable==>>>");
								// POSTs a UTF-8 form with client_id and video_id. On a non-200
								// status or any exception the record keeps its old state and
								// thumbnail.
								HttpPost request = new HttpPost(URL_YOUKU);
								List<NameValuePair> params = new ArrayList<NameValuePair>();
							    params.add(new BasicNameValuePair("client_id", CLIENT_ID));        
							    params.add(new BasicNameValuePair("video_id",VIDEOID));
							    Logger.d(TAG, "VIDEOID is:"+VIDEOID);
							    try {  
							        request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));  
							        HttpResponse httpResponse = new DefaultHttpClient().execute(request);    
							        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
							            String result = EntityUtils.toString(httpResponse.getEntity());
							            JSONObject jsonObject = new JSONObject(result);
							            String state = jsonObject.getString("state");
							            String thumbnail = jsonObject.getString("thumbnail");
							            Logger.d(TAG, "state is:"+state);
							            fileRecord.setState(state);
							            fileRecord.setThumjbnail(thumbnail); //更新缩略图url
							        }
							    } catch (Exception e) {  
							        e.printStackTrace();
							        Logger.printStackTrace(TAG, e);
							    }
							    // The reply is sent even after a failure so the count can
							    // complete; it carries this page's clearCount so a reply for a
							    // cleared list is dropped.
							    Message lodinMsg = loadFileHandler.obtainMessage(LOAD_YOUKU_SINGLE_OVER,clearCount,0,fileRecord);
							    Bundle bundle = new Bundle();
							    bundle.putInt("position", position);
							    lodinMsg.setData(bundle);
							    lodinMsg.sendToTarget();
							    Logger.d(TAG, "<<<==reqThumRunnable finish==>>>");
							}
					    };
				    	// Runs on the static pool shared with the delete and update tasks.
				    	THREAD_POOL_EXECUTOR.execute(reqThumRunnable);
				    	Logger.d(TAG, "<<<==THREAD_POOL_EXECUTOR.execute(reqThumRunnable)==>>>");
					}
					isTraversedOver = true;
				}
				// A page with no record to check, including an empty page, goes straight to the
				// adapter.
				if(count_unnormal==0){
	        		Logger.d(TAG, "<<<==所有视频都通过审核 直接刷新UI==>>>");
	        		adapter.addItem(fileRecords);
	        		listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
	        		listView.setLoadMoreSuccess();
	    	    	adapter.notifyDataSetChanged();
	    	    	isTraversedOver = false;
				}
				break;
			case LOAD_YOUKU_SINGLE_OVER:
				Logger.d(TAG, "<<<==LOAD_YOUKU_SINGLE_OVER==>>>");
				// A reply for a page of a list since cleared is not counted for the next page.
				if (msg.arg1 != adapter.clearCount) {
					break;
				}
				count_update_to_server++;
				FileRecord fileRecord =(FileRecord)msg.obj;
				int position = (Integer)msg.getData().get("position");
				// Removing and re-adding at the same index swaps in the record sent by the Youku
				// task.
				fileRecords.remove(position);
				fileRecords.add(position, fileRecord);
			    // Any other state, including the old state of a record whose Youku request failed,
			    // is sent to the server as an update.
			    if(fileRecord.getState().equals(FAIL) || fileRecord.getState().equals(BLOCKED)){
		    		Logger.d(TAG, "<<<==视频转码失败或已被屏蔽 删除服务器对应数据==>>>");
					Runnable deleteRunnable =new Runnable() {
						public void run() {
							// The server's answer is only logged, so a failed delete or update
							// leaves the list as it is.
							String result = client.deleteFileRecord(fileRecord.getFile_id());
							Logger.d(TAG, "deleteFileRecord result is:"+result);
						}
					};
					THREAD_POOL_EXECUTOR.execute(deleteRunnable);
			    }else{//未失败或屏蔽 更新服务器数据
		    		Logger.d(TAG, "<<<==更新服务器数据==>>>");
			    	Runnable updateRunnable =new Runnable() {
						@Override
						public void run() {
							String result = client.updateFileRecord(fileRecord);
							Logger.d(TAG, "updateFileRecord result is:"+result);
						}
					};
					THREAD_POOL_EXECUTOR.execute(updateRunnable);
			    }
			    if(isTraversedOver){
					// When the reply count equals the count of checked records, the whole page is
					// added, fail and blocked records included, and the counters start again from
					// zero.
					if(count_update_to_server==count_unnormal){//刷新UI
						Logger.d(TAG, "<<<==从优酷取数据完毕，开始刷新UI==>>>");
			    		adapter.addItem(fileRecords);
			    		Logger.d(TAG, "显示条数 is:"+fileRecords.size());
			    		listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
			    		listView.setLoadMoreSuccess();
			    	    adapter.notifyDataSetChanged();
			    		isTraversedOver = false;
			    		count_unnormal = 0;
			    		count_update_to_server = 0;
					}
			    }
				break;
			}
		};
	};
	/*******************************多线程请求************************/
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final long KEEP_ALIVE = 10L;
    /**
     * Names pool threads YOUKUTHUMLoader#1, #2 and onward; the AtomicInteger keeps the numbers
     * distinct when threads start concurrently.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "YOUKUTHUMLoader#" + mCount.getAndIncrement());
        }
    };
    /**
     * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor never grows past CORE_POOL_SIZE
     * threads and extra tasks wait in the queue. Being static, the pool is shared by every
     * instance of this fragment.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);
	/**
	 * Labels for the newest and hottest orders, read from string resources in initData.
	 */
	public String NETEST = "";
	public String HOTTEST = "";
	/**
	 * Cleared by each pull-down reload and set back 30 seconds later by the posted Runnable.
	 */
	private boolean isRefershAble = true; //是否能下拉刷新
}
