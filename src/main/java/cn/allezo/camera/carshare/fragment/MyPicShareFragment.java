/*
 * Shows the logged-in account's shared pictures in a pull-to-refresh list that is filled one page
 * at a time from a web service. A pull-down, an account switch or refreshData sets page to 0,
 * clears the adapter and starts loadFileInfoRunnable on a new thread. A load-more does the same
 * without clearing, and only while fewer rows than total have been asked for. The worker advances
 * page, fetches and parses one page, then posts it to loadFileHandler, which appends it on the
 * main thread. The page and total fields are shared between the main thread and these workers.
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
import cn.allezo.camera.carshare.PicDetailsActivity;
import cn.allezo.camera.carshare.adapter.ImageAdapter;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.fragment.BaseFragment;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcAbsListView;
import zrc.widget.ZrcListView;

public class MyPicShareFragment extends BaseFragment implements ZrcListView.OnScrollListener{

    private final String TAG = MyPicShareFragment.class.getSimpleName();

    private BaseApplication mApplication;
    private ZrcListView listView;
    private View view;
    private ImageAdapter adapter;

    private int mImageWidth;
    private int mImageHeight;

    private WebwerviceClient client;

    private String currentPhone;//当前登录的账号 如果登出更新

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "<<<==onCreateView==>>>");
        // The inflated view is kept because initView looks up the list inside it, so this must
        // have run before onActivityCreated.
        view = inflater.inflate(R.layout.fragment_allpic, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApplication= BaseApplication.getInstance();
        currentPhone = mApplication.getPhoneNum();
        // initView has to come before initData, because initData attaches the adapter, header and
        // footer to the listView that initView finds.
        initView();
        initData();
        //判断当前网络状态 如果网络可用则自动加载数据
        if (NetworkUtil.getConnFlag() == 2) {
            listView.refresh();
        }
    }

    /**
     * 当界面重新展示 判断是否需要清除数据
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "<<<==onResume==>>>");
        // A different account triggers a reload only when the network flag is 2. Otherwise
        // currentPhone keeps the old number, so the next onResume tries again. After a logout,
        // currentPhone is blanked so that a later login no longer matches it.
        if (mApplication.isLogin && !currentPhone.equals(mApplication.getPhoneNum())) {
            Logger.d(TAG, "<<<==账户切换后更新数据==>>>");
            if (NetworkUtil.getConnFlag() == 2) {
                // The worker increments page before its request, so this reset makes it ask for
                // page 1.
                page = 0;//分页数据的当前页置为0
                adapter.clearAllItem();
                new Thread(loadFileInfoRunnable).start();
                currentPhone = mApplication.getPhoneNum();
            }
        }else if(!mApplication.isLogin){
            Logger.d(TAG, "<<<==未登录清除数据==>>>");
            currentPhone = "";
            adapter.clearAllItem();
        }else {
            adapter.notifyDataSetChanged();
        }
    }

    private void initData(){
        NETEST=getResources().getString(R.string.newest_share);
        HOTTEST=getResources().getString(R.string.hottest_share);
        int screenWidth = MyUtils.getScreenMetrics(getActivity()).widthPixels;
        int mImageWidth = screenWidth;
        // For example, a 1080-pixel-wide screen gives 1080 × 0.5625 = 607.5, which the int cast
        // truncates to 607.
        int mImageHeight = (int)(screenWidth*0.5625);//按16:9的比例计算图片高度
        client=new WebwerviceClient();
        // The adapter is created here and used by onResume, the listeners and the handler, so none
        // of them may run before initData.
        adapter = new ImageAdapter(getActivity(), mImageWidth, mImageHeight);
        listView.setAdapter(adapter);
        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.bottom_text_white));
        header.setCircleColor(getResources().getColor(R.color.bottom_text_white));
        listView.setHeadable(header);
        SimpleFooter footer=new SimpleFooter(getActivity());
        footer.setCircleColor(getResources().getColor(R.color.bottom_text_white));
        listView.setFootable(footer);
        listView.startLoadMore();
        listView.setOnItemClickListener(itemClickListener);
    }

    private void initView(){
        listView=(ZrcListView)view.findViewById(R.id.listView);
        listView.setOnScrollListener(this);
        listView.setOnRefreshStartListener(onPulldownRefreshListener);
        listView.setOnLoadMoreStartListener(onPullRefreshListener);
    }

    /**
     * LOAD_COUNT is both the page size sent to the service and the step used by the load-more
     * check. total stays 0 until a reply carries it, and refreshData treats 0 as nothing loaded
     * yet.
     */
    private final int LOAD_COUNT=8;
    private int total;
    private int page=0;
    private final String ORDERBY_HOTTEST="comment_count";
    private final String ORDERBY_NETEST="date";
    /**
     * orderBy is sent with every request. It starts as newest-first by date.
     */
    private String orderBy=ORDERBY_NETEST;
    private String FILE_TYPE="picture";

    /**
     * 滚动监听，在滚动停止后开始加载图片
     * @param view
     * @param scrollState
     */
    @Override
    public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // The click listener reads this flag, so taps made while the list is moving are
            // ignored. The redraw on idle rebinds the rows that are visible now.
            adapter.isGridViewIdle = true;
            adapter.notifyDataSetChanged();
        } else {
            adapter.isGridViewIdle = false;
        }
    }

    @Override
    public void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    final ZrcListView.OnStartListener onPulldownRefreshListener=new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            Logger.d(TAG, "<<<==onPulldownRefreshListener==>>>");
            if (NetworkUtil.getConnFlag() != 2) {//判断当前网络状态
                // Ends the header spinner with a message and leaves the current rows in place.
                listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
            } else {
                page=0;//下拉刷新是page置为0 重新加载数据
                //每次上拉加载跟新page值后并保存在一个全局变量中，下拉刷新的时候获取到这个值调用接口获取数据并覆盖列表
                adapter.clearAllItem();//这个会清空掉数据中的数据 要是有多个分块数据的话可用别的方式处理
                new Thread(loadFileInfoRunnable).start();
            }
        }
    };

    final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            if (NetworkUtil.getConnFlag() != 2) {//判断当前网络状态
                // The footer is always ended here so that its indicator does not hang when nothing
                // will be loaded.
                listView.setLoadMoreSuccess();
            } else if(page*LOAD_COUNT >= total){//已加载的条数不少于总数时 没有更多数据 直接结束加载
                listView.setLoadMoreSuccess();
            } else {
                // Waits 800 ms on the handler's thread, then fetches on a new thread so the
                // request stays off the main thread.
                loadFileHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(loadFileInfoRunnable).start();
                    }
                }, 800);
            }
        }
    };

    final ZrcListView.OnItemClickListener itemClickListener = new ZrcListView.OnItemClickListener() {
        @Override
        public void onItemClick(final ZrcListView parent, final View view, final int position, long id) {
            if (adapter.isGridViewIdle) {//列表滚动停止时才响应点击
                Logger.d(TAG, "<<<==onItemClick==>>>" + position);
                // The row is passed whole as the "fileRecord" extra, which the putExtra overload
                // allows only for a Serializable or Parcelable value.
                FileRecord fileRecord= (FileRecord) adapter.getItem(position);
                Intent intent = new Intent(MainActivity.activity, PicDetailsActivity.class);
                intent.putExtra("fileRecord", fileRecord);
                startActivity(intent);
            }
        }
    };

    /**
     * The message code the worker uses to hand a finished page to loadFileHandler.
     */
    private final int LOAD_INFO_OVER=1;
    /**
     * After each message this holds the most recent page that was added, not the whole list.
     */
    private List<FileRecord> fileRecords=new ArrayList<>();
    // Ends both indicators on the UI thread when no page was loaded.
    final Runnable loadFailRunnable = new Runnable() {
        @Override
        public void run() {
            listView.setLoadMoreSuccess();
            listView.setRefreshFail(getResources().getString(R.string.load_failure));
        }
    };
    
    final Runnable loadFileInfoRunnable=new Runnable() {
        @Override
        public void run() {
            // This runs on a worker thread, so every listView call here goes through
            // runOnUiThread.
            if (NetworkUtil.getConnFlag() == 1 || !mApplication.isLogin) {//网络不可用或未登录时不加载
                MainActivity.activity.runOnUiThread(loadFailRunnable);
                return;
            }
            // A pull-down, account switch or logout that clears the list before this page arrives
            // makes the handler drop it.
            final int clearCount = adapter.clearCount;
            page++;
            // page is advanced before the request, so after a reset to 0 the first call asks for
            // page 1. Each later call asks for the next page. A load that fails gives its page
            // back, so the next load-more asks for it again.
            String result=client.findMyFile(FILE_TYPE, orderBy, mApplication.getPhoneNum(), page, LOAD_COUNT);
            if(result!=null){
                try {
                    // If total cannot be parsed, the value from the previous reply stays and the
                    // load-more check keeps using it.
                    total=new JSONObject(result).getInt("total");
                    Logger.d(TAG, "total is:" + total);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray array=null;
                try {
                    // The reply is parsed a second time, so a missing "videos" key fails here on
                    // its own, even when total was read.
                    array=new JSONObject(result).getJSONArray("videos");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without the array loads no page, as a null reply.
                    page--;
                    MainActivity.activity.runOnUiThread(loadFailRunnable);
                    return;
                }
                // Each page is built here in a list of its own and handed to loadFileHandler,
                // which alone adds it to the adapter on the main thread.
                List<FileRecord> records=new ArrayList<>();
                Gson gson=new Gson();
                if(array!=null){
                    for(int i=0;i<array.length();i++){
                        // Each element is assumed to be a JSON object. Gson maps it by field names
                        // onto FileRecord.
                        JSONObject object=(JSONObject)array.opt(i);
                        FileRecord fileRecord=gson.fromJson(object.toString(), FileRecord.class);
                        records.add(fileRecord);
                    }
                }
                // arg1 carries the clear count read before the request. obj carries this page's
                // list for the handler.
                loadFileHandler.obtainMessage(LOAD_INFO_OVER, clearCount, 0, records).sendToTarget();
            }else{
                Logger.e(TAG, "<<<==文件信息获取异常 result is null==>>>");
                page--;
                MainActivity.activity.runOnUiThread(loadFailRunnable);
            }
        }
    };

    /**
     * Created without a Looper, so it is bound to the thread that builds the fragment. The delayed
     * load-more and every LOAD_INFO_OVER message run there.
     */
    private Handler loadFileHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case LOAD_INFO_OVER:
                    Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>");
                    // A page asked for before the list was last cleared belongs to the old list.
                    if (msg.arg1 != adapter.clearCount) {
                        break;
                    }
                    fileRecords = (List<FileRecord>) msg.obj;
                    adapter.addItem(fileRecords);
                    adapter.notifyDataSetChanged();
                    listView.setLoadMoreSuccess();
                    // Both indicators are ended after every page, whether it came from a pull-down
                    // or a load-more.
                    listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
                    break;
            }
        }
    };

    @Override
    public void refreshData() {
        super.refreshData();
        Logger.d(TAG, "<<<==refreshData==>>>");
        // Once a reply has reported a positive total, showing the tab again keeps the list as it
        // is.
        if (total > 0) {
            //这里的total值是为了判断是否有记录可用
            Logger.d(TAG, "<<<==已有数据 不刷新==>>>");
        } else {
            // Posted to the main thread so that clearing the adapter happens there and not on the
            // caller's thread.
            MainActivity.activity.runOnUiThread(new Runnable() {//如果是未加载出数据 点进来则直接出发重置网络数据并填充listview
                @Override
                public void run() {
                    if (NetworkUtil.getConnFlag() == 2) {//判断当前网络状态
                        page = 0;//下拉刷新是page置为0 重新加载数据
                        //每次上拉加载跟新page值后并保存在一个全局变量中，下拉刷新的时候获取到这个值调用接口获取数据并覆盖列表
                        adapter.clearAllItem();//这个会清空掉数据中的数据 要是有多个分块数据的话可用别的方式处理
                        new Thread(loadFileInfoRunnable).start();
                    }
                }
            });
        }
    }

    /**
     * initData fills these labels from resources. They stay empty until then.
     */
    public String NETEST="";
    public String HOTTEST="";

}
