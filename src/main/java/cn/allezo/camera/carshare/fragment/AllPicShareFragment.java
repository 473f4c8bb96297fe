/*
 * Shows pages of picture share records in a ZrcListView, with pull-down refresh, load-more, and an
 * item click that opens the detail screen. Every load runs loadFileInfoRunnable on a new thread:
 * it increments page, fetches that page with orderBy and sysTime, parses the JSON with Gson, and
 * posts the records, together with the adapter's clearCount taken at its start, to
 * loadFileHandler. The handler appends the page on the UI thread only if no clear happened in the
 * meantime. page, total, orderBy and sysTime are shared between the UI thread and the loader
 * threads. onActivityCreated must run initView before initData, because initData sets the adapter
 * on the list found by initView, and both must come before the first refresh.
 */
package cn.allezo.camera.carshare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcAbsListView;
import zrc.widget.ZrcListView;

public class AllPicShareFragment extends BaseFragment implements ZrcListView.OnScrollListener {

    private final String TAG = AllPicShareFragment.class.getSimpleName();
    /**
     * Records asked per page; together with total this decides when load-more stops.
     */
    private final int LOAD_COUNT = 8;

    private ZrcListView listView;
    private ImageAdapter adapter;

    private int mImageWidth, mImageHeight;
    /**
     * page is the last page requested (0 before any load); total is the record count from the last
     * reply that carried one.
     */
    private int page = 0,total;
    private View view;

    /**
     * Sort keys sent to the server; orderBy holds one of them.
     */
    private final String ORDERBY_HOTTEST = "play_num",ORDERBY_NETEST = "date";
    private String orderBy = ORDERBY_NETEST,FILE_TYPE = "picture";

    private WebwerviceClient client;
    private final int LOAD_INFO_OVER = 1;
    private List<FileRecord> fileRecords = new ArrayList<FileRecord>();
    private BaseApplication mApplication;
    private String sysTime;

    final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            // When getConnFlag() is not 2, the refresh ends as failed and nothing is loaded.
            if(NetworkUtil.getConnFlag() != 2){
                listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
            }else{
                // Page is reset and the list cleared before loading, so the request that follows
                // asks for page 1. A new sysTime lets shares posted since the last load in.
                sysTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                page = 0;
                adapter.clearAllItem();
                new Thread(loadFileInfoRunnable).start();
            }
        }
    };

    final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            if(NetworkUtil.getConnFlag() != 2){
                // Without connection flag 2 the footer is simply closed.
                listView.setLoadMoreSuccess();
            }else {
                // Example: total 20, after three pages 3 * 8 = 24 >= 20, so load-more ends without
                // a request.
                if(page * LOAD_COUNT >= total){
                    listView.setLoadMoreSuccess();
                }else{
                    // The thread starts 800 ms later on loadFileHandler's thread; the loader
                    // itself still runs off the UI thread.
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
        @Override public void onItemClick(ZrcListView parent, View view, int position, long id) {
            // Clicks are ignored while the scroll listener has marked the list as not idle.
            if(adapter.isGridViewIdle) {
                Logger.d(TAG, "<<<==onItemClick==>>>" + position);
                FileRecord fileRecord = (FileRecord) adapter.getItem(position);
                Intent intent = new Intent(MainActivity.activity, PicDetailsActivity.class);
                // putExtra accepts the record, so FileRecord is Serializable or Parcelable.
                intent.putExtra("fileRecord", fileRecord);
                startActivity(intent);
                Logger.e(TAG, "fileID is:" + fileRecord.getFile_id());
            }
        }
    };

    // Ends both refresh and load-more indicators on the UI thread when no page was loaded.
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
            // When getConnFlag() is 1, nothing is loaded and no indicator is ended.
            if(NetworkUtil.getConnFlag() != 1){
                // A pull-down or sort change that clears the list before this page arrives makes
                // the handler drop it.
                final int clearCount = adapter.clearCount;
                page++;
                // Blocking network call, which is why this runnable only runs on its own thread.
                String result = client.findAllFileNew(FILE_TYPE,orderBy,page,LOAD_COUNT,sysTime);
                if (result != null) {
                    try {
                        // If the reply has no total, the previous total is kept and the page is
                        // still parsed.
                        total = new JSONObject(result).getInt("total");
                        Logger.d(TAG,"total is:"+total);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONArray array = null;
                    try {
                        array = new JSONObject(result).getJSONArray("videos");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply without the array loads no page and fails as a null reply does.
                        page--;
                        MainActivity.activity.runOnUiThread(loadFailRunnable);
                        return;
                    }
                    // Each page is built in a list of its own and handed to the handler thread,
                    // which appends it to the adapter's own list.
                    List<FileRecord> records = new ArrayList<FileRecord>();
                    Gson gson = new Gson();
                    // Each element is turned back into a string and mapped to a FileRecord by
                    // Gson.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.opt(i);
                        FileRecord fileRecord = gson.fromJson(object.toString(), FileRecord.class);
                        records.add(fileRecord);
                    }
                    // arg1 carries the clear count seen at the start of the load; obj carries the
                    // page.
                    loadFileHandler.obtainMessage(LOAD_INFO_OVER, clearCount, 0, records).sendToTarget();
                } else {
                    Logger.e(TAG, "<<<==文件信息获取异常 result is null==>>>");
                    // The page was not loaded, so the next load asks for it again.
                    page--;
                    MainActivity.activity.runOnUiThread(loadFailRunnable);
                }
            }
        }
    };

    /**
     * Built without a Looper, so it uses the thread creating the fragment; handleMessage touches
     * views, so that must be the UI thread.
     */
    private Handler loadFileHandler =  new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_INFO_OVER:
                    Logger.d(TAG,"<<<==LOAD_INFO_OVER==>>>");
                    // A page asked for before the list was last cleared belongs to the old list.
                    if (msg.arg1 != adapter.clearCount) {
                        break;
                    }
                    // The field keeps only the latest page; the adapter keeps the full list.
                    fileRecords = (List<FileRecord>) msg.obj;
                    adapter.addItem(fileRecords);
                    adapter.notifyDataSetChanged();
                    listView.setLoadMoreSuccess();
                    // Both indicators are ended because the page may have come from either a
                    // refresh or a load-more.
                    listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG,"<<<==onCreateView==>>>");
        view = inflater.inflate(R.layout.fragment_allpic, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mApplication = BaseApplication.getInstance();
        SimpleDateFormat    df      = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // sysTime is sent with every page request; a pull-down renews it, sort changes reuse it.
        sysTime = df.format(new Date());

        // Order matters: initData needs listView from initView.
        initView();
        initData();
        if (NetworkUtil.getConnFlag() == 2) {
            listView.refresh();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG,"<<<==onResume==>>>");
        adapter.notifyDataSetChanged();
    }

    private void initData() {

        // NETEST and HOTTEST hold localized labels that are compared with the stored sort order
        // and with sortType.
        NETEST = getResources().getString(R.string.newest_share);
        HOTTEST  = getResources().getString(R.string.hottest_share);

        DisplayMetrics dm = MyUtils.getScreenMetrics(getActivity());
        mImageWidth = dm.widthPixels;
        // Height is 0.5625 of the screen width, e.g. width 1080 gives (int) 607.5 = 607.
        mImageHeight = (int) (mImageWidth * 0.5625);

        client = new WebwerviceClient();

        adapter = new ImageAdapter(getActivity(), mImageWidth, mImageHeight);
        listView.setAdapter(adapter);

        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.bottom_text_white));
        header.setCircleColor(getResources().getColor(R.color.bottom_text_white));
        listView.setHeadable(header);
        // 设置加载更多的样式（可选）
        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(getResources().getColor(R.color.bottom_text_white));
        listView.setFootable(footer);
        listView.startLoadMore();
        listView.setOnItemClickListener(itemClickListener);

        // A saved sort order equal to the NETEST label selects the date key; any other value
        // selects play_num.
        orderBy = mApplication.getSortOrder().equals(NETEST)?ORDERBY_NETEST:ORDERBY_HOTTEST;
    }

    private void initView() {
        listView = (ZrcListView) view.findViewById(R.id.listView);

        listView.setOnScrollListener(this);
        listView.setOnRefreshStartListener(onPulldownRefreshListener);
        listView.setOnLoadMoreStartListener(onPullRefreshListener);
    }

    @Override
    public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
        // 0: scrolling has stopped
        if (scrollState == SCROLL_STATE_IDLE) {
            // Going idle redraws the rows so their images get bound; while scrolling, only the
            // flag changes.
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
    public void OnSortOrderChang(String sortType) {
        super.OnSortOrderChang(sortType);
        Logger.d(TAG,"<<<==OnSortOrderChang==>>>");

        // sortType is compared with the localized label, not with the server key.
        if(sortType.equals(NETEST)){
            orderBy = ORDERBY_NETEST;
        }else{
            orderBy = ORDERBY_HOTTEST;
        }
        // Resetting page and clearing bumps clearCount, so a page still loading for the old order
        // is dropped; sysTime is kept.
        page = 0;
        adapter.clearAllItem();
        if (NetworkUtil.getConnFlag() == 2) {
            new Thread(loadFileInfoRunnable).start();
        }
    }

    /**
     * Empty until initData fills them from resources.
     */
    public String NETEST = "",HOTTEST  = "";

    @Override
    public void refreshData() {
        super.refreshData();
        Logger.d(TAG, "<<<==refreshData==>>>");
        // A positive total means a reply has already listed records, so nothing is reloaded.
        if (total > 0) {
            Logger.d(TAG, "<<<==已有数据 不刷新==>>>");
        } else {
            // The clear runs on the UI thread because clearAllItem notifies the adapter.
            MainActivity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtil.getConnFlag() == 2) {
                        page = 0;
                        adapter.clearAllItem();
                        new Thread(loadFileInfoRunnable).start();
                    }
                }
            });
        }
    }







}
