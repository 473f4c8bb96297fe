/*
 * Shows a paged list of shared videos fetched through WebwerviceClient and opens a detail screen
 * for a tapped row. Each load runs loadFileInfoRunnable on a new thread, which requests the next
 * page and posts the parsed records to loadFileHandler. When every record is in state normal, the
 * handler shows the page at once. Otherwise it asks the Youku show_basic endpoint for each other
 * record's current state and thumbnail on a shared thread pool, then updates or deletes the server
 * record and shows the normal ones once every reply has arrived. The page counter, total, sort
 * order and timestamp are shared between worker threads and the handler, and both handler messages
 * carry the adapter's clearCount so that results for a list cleared since are dropped.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcAbsListView;
import zrc.widget.ZrcListView;

/**
 * 说明：视频全部
 */
public class AllVideoShareFragment extends BaseFragment implements ZrcListView.OnScrollListener {
    private final String TAG = AllVideoShareFragment.class.getSimpleName();
    private View view;
    private ZrcListView listView;
    /**
     * Created in initData. It holds the rows shown, and its isGridViewIdle flag decides whether
     * item clicks are acted on.
     */
    private VideoAdapter adapter;
    /**
     * Used for page requests and for updating or deleting records after a Youku check; created in
     * initData.
     */
    private WebwerviceClient client;

    /**
     * Sent as client_id with each Youku show_basic request.
     */
    private String CLIENT_ID = YouKuUpload.getCLIENT_ID();

    //加载数量
    private final int LOAD_COUNT = 8;

    //页码
    private int page = 0;

    //调用优酷接口上传视频唯一id
    private final String URL_YOUKU = System.getProperty("youku.api", "https://openapi.youku.com") + "/v2/videos/show_basic.json";

    //排序 最热||最新
    private final String ORDERBY_HOTTEST = "play_num";
    private final String ORDERBY_NETEST = "date";
    /**
     * Sort key passed to findAllFileNew with every page; only OnSortOrderChang changes it.
     */
    private String orderBy = ORDERBY_NETEST;

    //最新||最热
    public String HOTTEST = "", NETEST = "";

    //视频类型
    private String FILE_TYPE = "video";

    //加载信息完毕
    private final int LOAD_INFO_OVER = 0x01;

    //优酷单条信息加载完毕
    private final int LOAD_YOUKU_SINGLE_OVER = 0x02;

    //遍历优酷单条状态完毕
    private boolean isTraversedOver;

    //文件信息集合
    private List<FileRecord> fileRecords = new ArrayList<FileRecord>();

    //视频总数
    private int total;

    //状态不正常的文件个数
    private int count_unnormal;

    //从服务器更新的文件个数
    private int count_update_to_server;

    //重新加载次数
    private int count_load_again;

    //状态：正常 、 转码失败 、 已被屏蔽
    private final String NORMAL = "normal";
    /**
     * A Youku reply with state FAIL or BLOCKED makes the handler delete the server record, and any
     * other state updates it.
     */
    private final String FAIL = "fail";
    private final String BLOCKED = "blocked";

    //获取更新UI时时间
    private String sysTime;

    /**
     * Set in onActivityCreated; its isFristNotWifiNotiy flag and dialog helper drive the
     * mobile-data warning on item click.
     */
    private BaseApplication mApplication;

    //刷新首页频率
    private boolean isRefershAble = true;

    /**
     * Pool sizes follow the processor count: with 4 processors the core size is 5 and the maximum
     * is 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final long KEEP_ALIVE = 10L;
    /**
     * Names pool threads YOUKUTHUMLoader#1, #2 and so on; the factory is static, so the numbering
     * runs across all instances.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "YOUKUTHUMLoader#" + mCount.getAndIncrement());
        }
    };
    /**
     * Static, so every instance of the fragment shares one pool for Youku queries and server
     * updates and deletes. Because the LinkedBlockingQueue has no bound, extra tasks wait in the
     * queue instead of raising the pool above its core size.
     */
    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);



    /**
     * Keeps the inflated root in view so that initView can find the list inside it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "<<<==onCreateView==>>>");
        view = inflater.inflate(R.layout.fragment_allpic, container, false);
        return view;
    }

    /**
     * Stamps sysTime, sets up the list, then starts a refresh when the connection flag is 2.
     * initView must run before initData, because initData sets the adapter, header and footer on
     * the listView that initView looks up.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApplication = BaseApplication.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        // sysTime goes with every page request and is stamped again only by a pull-down refresh,
        // so later pages and sort changes reuse this value.
        sysTime = df.format(new Date());
        Logger.d(TAG, "sysTime is:" + sysTime);
        initView();
        initData();
        //自动刷新
        if (NetworkUtil.getConnFlag() == 2) {
            // With any flag other than 2 nothing loads here.
            listView.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "<<<==onResume==>>>");
        // The adapter already exists here, because onActivityCreated runs before onResume.
        adapter.notifyDataSetChanged();
    }

    private void initData() {
        // The localized labels are kept because OnSortOrderChang compares its argument with
        // NETEST.
        NETEST = getResources().getString(R.string.newest_share);
        HOTTEST = getResources().getString(R.string.hottest_share);
        int screenWidth = MyUtils.getScreenMetrics(getActivity()).widthPixels;
        int mImageWidth = screenWidth;
        // Rows use a 16:9 ratio of the screen width. For example, 1080 px wide gives 1080 * 0.5625
        // = 607.5, cut to 607 px high.
        int mImageHeight = (int) (screenWidth * 0.5625);
        Logger.d(TAG, "mImageWidth is:" + mImageWidth);
        client = new WebwerviceClient();
        adapter = new VideoAdapter(getActivity(), mImageWidth, mImageHeight);
        listView.setAdapter(adapter);
        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.bottom_text_white));
        header.setCircleColor(getResources().getColor(R.color.bottom_text_white));
        listView.setHeadable(header);
        // 设置加载更多的样式（可选）
        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(getResources().getColor(R.color.bottom_text_white));
        listView.setFootable(footer);

        // 自动加载更多
        listView.startLoadMore();
        // Clicks go through itemClickListener, which ignores them while the list is scrolling.
        listView.setOnItemClickListener(itemClickListener);

    }

    private void initView() {
        // Needs the view saved in onCreateView.
        listView = (ZrcListView) view.findViewById(R.id.listView);
        listView.setOnScrollListener(this);
        // 下拉刷新事件回调（可选）
        listView.setOnRefreshStartListener(onPulldownRefreshListener);
        // 加载更多事件回调（可选）
        listView.setOnLoadMoreStartListener(onPullRefreshListener);
    }

    @Override
    public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
        // When scrolling stops, the adapter is marked idle and redrawn. Any other state clears the
        // flag, which also blocks item clicks until the list is idle again.
        if (scrollState == SCROLL_STATE_IDLE) {
            adapter.isGridViewIdle = true;
            adapter.notifyDataSetChanged();
        } else {
            adapter.isGridViewIdle = false;
        }
    }

    @Override
    public void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Handles a pull-down refresh. Without connection flag 2 it shows a retry message. Otherwise
     * it stamps a new sysTime, restarts at page 0, clears the rows and loads the first page on a
     * new thread.
     */
    final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {

        @Override
        public void onStart() {
            if (NetworkUtil.getConnFlag() != 2) {
                listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
            } else {
                if (isRefershAble) {
                    isRefershAble = false;
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                    sysTime = df.format(new Date());
                    page = 0;
                    adapter.clearAllItem();
                    new Thread(loadFileInfoRunnable).start();
                    // 30秒内不允许再次刷新
                    Handler handler = new Handler();
                    // The Handler posts to the looper of the thread running onStart and lets
                    // refresh run again 30 * 1000 ms later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isRefershAble = true;
                        }
                    }, 30 * 1000);
                } else {
                    // A refresh inside the 30 second window only stops the indicator and keeps the
                    // current rows.
                    listView.setRefreshSuccess(getResources().
                            getString(R.string.load_successfully));
                    Logger.d(TAG, "<<<==刷新太频繁 限制刷新频率==>>>");
                }
            }
        }
    };

    /**
     * Handles load-more. It stops the footer when there is no connection or every record has
     * already been requested. For example, with total 20 and page 3, 3 * 8 = 24 >= 20 ends paging.
     * Before any page reports a total, total is 0, so 0 >= 0 stops load-more at once.
     */
    final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {

        @Override
        public void onStart() {
            if (NetworkUtil.getConnFlag() != 2) {
                listView.setLoadMoreSuccess();
            } else {
                if (page * LOAD_COUNT >= total) {
                    listView.setLoadMoreSuccess();
                } else {
                    // 加载更多数据
                    loadFileHandler.postDelayed(
                            new Runnable() {
                                public void run() {
                                    new Thread(loadFileInfoRunnable).start();
                                }
                            }, 800);
                }
            }
        }
    };
    private int mImageWidth;
    private int mImageHeight;

    /**
     * Any sortType other than the NETEST label selects play-count order. The list restarts at page
     * 0 but keeps the current sysTime, and a load starts only with connection flag 2.
     */
    @Override
    public void OnSortOrderChang(String sortType) {
        super.OnSortOrderChang(sortType);
        Logger.d(TAG, "<<<==OnSortOrderChang==>>>");
        if (sortType.equals(NETEST)) {
            orderBy = ORDERBY_NETEST;
        } else {
            orderBy = ORDERBY_HOTTEST;
        }
        page = 0;
        adapter.clearAllItem();
        if (NetworkUtil.getConnFlag() == 2) {
            new Thread(loadFileInfoRunnable).start();
        }
    }

    @Override
    public void refreshData() {
        super.refreshData();
        Logger.d(TAG, "<<<==refreshData==>>>");
        // total stays 0 until a page reply has given one, so this loads only while nothing has
        // been fetched. The work is posted to the main activity's UI thread, where the adapter is
        // cleared.
        if (total > 0) {
            Logger.d(TAG, "<<<==已有数据 不刷新==>>>");
        } else {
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

    final ZrcListView.OnItemClickListener itemClickListener = new ZrcListView.OnItemClickListener() {
        @Override
        public void onItemClick(ZrcListView parent, View view, int position, long id) {
            // A tap counts only while the list is idle.
            if (adapter.isGridViewIdle) {

                // On a connection with flag 2 that is not Wi-Fi, the first tap shows a data-use
                // dialog. Confirming clears isFristNotWifiNotiy so that later taps open directly,
                // and cancelling opens nothing.
                if (NetworkUtil.getConnFlag() == 2 && !MyUtils.isWifi(MainActivity.activity) && mApplication.isFristNotWifiNotiy) {
                    String title = MainActivity.activity.getResources().getString(R.string.flow_admire);
                    String message = MainActivity.activity.getResources().getString(R.string.not_wifi_use_data_notify);
                    String okStr = MainActivity.activity.getResources().getString(R.string.look_continue);
                    String cancleStr = MainActivity.activity.getResources().getString(R.string.cancel);
                    mApplication.ShowMessageDialog(MainActivity.activity, title, message, okStr, cancleStr,
                            new BaseApplication.MessageCallBack() {
                                @Override
                                public void onMessageCallBackOK() {
                                    //只提示一次
                                    mApplication.isFristNotWifiNotiy = false;
                                    Logger.d(TAG, "<<<==onMessageCallBackOK==>>>" + position);
                                    FileRecord fileRecord = (FileRecord) adapter.getItem(position);
                                    Intent intent = new Intent(MainActivity.activity, VideoDetailsActivity.class);
                                    intent.putExtra("fileRecord", fileRecord);
                                    AllVideoShareFragment.this.startActivity(intent);
                                }

                                @Override
                                public void onMessageCallBackNO() {

                                }
                            });
                } else {
                    Logger.d(TAG, "<<<==onItemClick==>>>" + position);
                    // The tapped FileRecord is passed to VideoDetailsActivity as the fileRecord
                    // extra.
                    FileRecord fileRecord = (FileRecord) adapter.getItem(position);
                    Intent intent = new Intent(MainActivity.activity, VideoDetailsActivity.class);
                    intent.putExtra("fileRecord", fileRecord);
                    AllVideoShareFragment.this.startActivity(intent);
                }

            }

        }
    };

    /**
     * Posted to the UI thread after a failed page request, because it touches listView.
     */
    final Runnable loadFailRunnable = new Runnable() {
        @Override
        public void run() {
            // Resetting the retry count lets a later load start fresh. Both the load-more and
            // refresh indicators are stopped.
            count_load_again = 0;
            listView.setLoadMoreSuccess();
            listView.setRefreshFail(getResources()
                    .getString(R.string.load_failure));
        }
    };

    /**
     * Runs on a new thread for each load and does nothing while the connection flag is 1. page is
     * raised before the request, so the first request after a reset asks for page 1. It is lowered
     * again when the reply yields no page.
     */
    final Runnable loadFileInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (NetworkUtil.getConnFlag() != 1) {
                // A pull-down or sort change that clears the list before this page arrives makes
                // the handler drop it.
                final int clearCount = adapter.clearCount;
                page++;
                String result = client.findAllFileNew(FILE_TYPE,
                        orderBy, page, LOAD_COUNT, sysTime);
                if (result != null) {
                    try {
                        // If total fails to parse, the previous total stays, and load-more goes on
                        // using it.
                        total = new JSONObject(result).getInt("total");
                        Logger.d(TAG, "total is:" + total);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    JSONArray array = null;
                    try {
                        array = new JSONObject(result).getJSONArray("videos");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply without the array loads no page, as a null reply.
                        page--;
                        MainActivity.activity.runOnUiThread(loadFailRunnable);
                        return;
                    }
                    // Each page is built in a list of its own. Rows already shown live in the
                    // adapter, which receives each finished batch through addItem.
                    List<FileRecord> records = new ArrayList<FileRecord>();
                    Gson gson = new Gson();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = (JSONObject) array.opt(i);
                        // Gson maps each array entry onto FileRecord from its JSON text.
                        FileRecord fileRecord = gson.fromJson(object.toString(), FileRecord.class);
                        records.add(fileRecord);
                    }
                    // arg1 carries the clearCount read before the request, which the handler
                    // compares with the adapter's current value.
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
     * Created with the looper of the thread that builds the fragment, so handleMessage runs there
     * and can touch the adapter and list. It handles two messages: a fetched page (LOAD_INFO_OVER)
     * and one Youku reply (LOAD_YOUKU_SINGLE_OVER).
     */
    private Handler loadFileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_INFO_OVER:
                    Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>");
                    // A page asked for before the list was last cleared belongs to the old list.
                    if (msg.arg1 != adapter.clearCount) {
                        break;
                    }
                    // This page takes the place of any page a clear left waiting for replies, so
                    // the counts start again.
                    final int clearCount = msg.arg1;
                    // fileRecords, count_unnormal and count_update_to_server describe only the
                    // page being checked, and replies are counted against them.
                    fileRecords = (List<FileRecord>) msg.obj;
                    count_unnormal = 0;
                    count_update_to_server = 0;
                    for (int i = 0; i < fileRecords.size(); i++) {
                        final FileRecord fileRecord = fileRecords.get(i);
                        // Each record not in state normal gets its own Youku query on the pool.
                        // The query carries the record's index in the page and the page's
                        // clearCount.
                        if (!fileRecord.getState().equals(NORMAL)) {
                            Logger.d(TAG, "<<<==审核未通过的==>>>");
                            count_unnormal++;
                            final String VIDEOID = fileRecord.getFile_id();
                            final int position = i;
                            final Runnable reqThumRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d(TAG, "<<<==reqThumRunnable==>>>");
                                    // 创建HttpPost对象。
                                    HttpPost httpPost = new HttpPost(URL_YOUKU);
                                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                                    params.add(new BasicNameValuePair("client_id", CLIENT_ID));
                                    params.add(new BasicNameValuePair("video_id", VIDEOID));
                                    Logger.d(TAG, "VIDEOID is:" + VIDEOID);
                                    try {
                                        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                                        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
                                        HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
                                        // Only an HTTP 200 reply changes the record. On another
                                        // status or any exception the record keeps its old state,
                                        // and the reply message is still sent, so the reply count
                                        // can still reach count_unnormal.
                                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                                            String result = EntityUtils.toString(httpResponse.getEntity());
                                            JSONObject object = new JSONObject(result);
                                            String state = object.getString("state");
                                            String thumbnail = object.getString("thumbnail");
                                            Logger.d(TAG, "state is:" + state);
                                            // The record object is changed in place on the pool
                                            // thread and then handed back to the handler as
                                            // msg.obj.
                                            fileRecord.setState(state);
                                            fileRecord.setThumjbnail(thumbnail);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.printStackTrace(TAG, e);
                                    }

                                    // position travels in the message's Bundle so the handler can
                                    // put the record back at the same index.
                                    Message msg = loadFileHandler.obtainMessage(LOAD_YOUKU_SINGLE_OVER, clearCount, 0, fileRecord);
                                    Bundle data = new Bundle();
                                    data.putInt("position", position);
                                    msg.setData(data);
                                    msg.sendToTarget();
                                    Logger.d(TAG, "<<<==reqThumRunnable finish==>>>");
                                }
                            };
                            THREAD_POOL_EXECUTOR.execute(reqThumRunnable);
                            Logger.d(TAG, "<<<==THREAD_POOL_EXECUTOR.execute(reqThumRunnable)==>>>");
                        }
                    }
                    // Marks that every query for this page has been submitted; the completion
                    // check in LOAD_YOUKU_SINGLE_OVER requires it.
                    isTraversedOver = true;
                    // With no record to check, the page is shown now and the retry counter starts
                    // over.
                    if (count_unnormal == 0) {
                        Logger.d(TAG, "<<<==所有视频都通过审核 直接刷新UI==>>>");
                        adapter.addItem(fileRecords);
                        listView.setRefreshSuccess(getResources().
                                getString(R.string.load_successfully));
                        listView.setLoadMoreSuccess();
                        adapter.notifyDataSetChanged();
                        isTraversedOver = false;
                        count_load_again = 0;
                    }
                    break;
                case LOAD_YOUKU_SINGLE_OVER:
                    Logger.d(TAG, "<<<==更新服务器数据==>>>");
                    // A reply for a page of a list since cleared is not counted for the next page.
                    if (msg.arg1 != adapter.clearCount) {
                        break;
                    }
                    // Each reply counts once, whatever its result.
                    count_update_to_server++;
                    final FileRecord fileRecord = (FileRecord) msg.obj;
                    int position = (int) msg.getData().get("position");
                    // The stored index stays valid because records are removed from fileRecords
                    // only after the last reply has arrived.
                    fileRecords.remove(position);
                    fileRecords.add(position, fileRecord);
                    // Any state other than FAIL or BLOCKED updates the server record, including a
                    // state left unchanged by a failed query. FAIL or BLOCKED deletes the record
                    // by its file id.
                    if (!fileRecord.getState().equals(FAIL) && !fileRecord.getState().equals(BLOCKED)) {
                        Logger.d(TAG, "<<<==更新服务器数据==>>>");
                        Runnable updateRunnable = new Runnable() {
                            @Override
                            public void run() {
                                String result = client.updateFileRecord(fileRecord);
                                Logger.d(TAG, "updateFileRecord result is:" + result);
                            }
                        };
                        THREAD_POOL_EXECUTOR.execute(updateRunnable);
                    } else {
                        Logger.d(TAG, "<<<==视频转码失败或已被屏蔽 删除服务器对应数据==>>>");
                        Runnable deleteRunnable = new Runnable() {
                            @Override
                            public void run() {
                                String result = client.deleteFileRecord(fileRecord.getFile_id());
                                Logger.d(TAG, "deleteFileRecord result is:" + result);
                            }
                        };
                        THREAD_POOL_EXECUTOR.execute(deleteRunnable);
                    }
                    // True once, on the last reply of the page. For example, a page with 3
                    // non-normal records finishes on the third reply.
                    if (isTraversedOver && count_update_to_server == count_unnormal) {
                        Logger.d(TAG, "<<<==从优酷取数据完毕，再次遍历审核通过数==>>>");
                        for (int i = 0; i < fileRecords.size(); i++) {
                            // After a removal, i is decremented so the record that shifted into
                            // slot i is not skipped.
                            if (!fileRecords.get(i).getState().equals(NORMAL)) {
                                Logger.d(TAG, "<<<==再次遍历  视频未审核通过==>>>");
                                fileRecords.remove(i);
                                i--;
                            }
                        }
                        // Fewer than 2 remaining records also fetch the next page. For example, a
                        // page of 8 with 7 not normal leaves 1 and triggers another load.
                        if (fileRecords.size() < 2) {//审核通过数据太少不够一屏 加载下一页
                            Logger.d(TAG, "<<<==审核通过数据太少不够一屏 加载下一页==>>>");
                            // The 0-1 normal records are shown before the next page replaces them.
                            adapter.addItem(fileRecords);
                            adapter.notifyDataSetChanged();
                            count_load_again++;
                            isTraversedOver = false;
                            count_unnormal = 0;
                            count_update_to_server = 0;
                            // At most 3 extra loads in a row; the fourth ends in a refresh failure and resets the counter.
                            if (count_load_again > 3) {//最多再加载三次 防止死循环
                                Logger.d(TAG, "<<<==加载次数超限，通知刷新失败==>>>");
                                listView.setLoadMoreSuccess();
                                listView.setRefreshFail();
                                count_load_again = 0;
                                break;
                            } else {
                                Logger.d(TAG, "数据太少 加载第" + count_load_again + "次");
                                // page is not reset, so this load fetches the following page with
                                // the same sort order and sysTime.
                                new Thread(loadFileInfoRunnable).start();
                            }
                        } else {
                            // With two or more normal records, the page is shown and every counter
                            // starts over for the next load.
                            Logger.d(TAG, "显示条数 is:" + fileRecords.size());
                            Logger.d(TAG, "<<<==刷新UI==>>>");
                            adapter.addItem(fileRecords);
                            listView.setRefreshSuccess(getResources().
                                    getString(R.string.load_successfully));
                            listView.setLoadMoreSuccess();
                            adapter.notifyDataSetChanged();
                            isTraversedOver = false;
                            count_unnormal = 0;
                            count_update_to_server = 0;
                            count_load_again = 0;
                        }
                    }
                    break;


            }
        }
    };

}
