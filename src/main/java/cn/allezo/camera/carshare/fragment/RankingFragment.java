/*
 * Shows a paged ranking of shared pictures fetched from a web service, plus a header with the
 * signed-in user's own rank. A pull-down resets the page counter and the adapter and starts two
 * worker threads, one for the list and one for the user's rank. A load-more starts the next page
 * after 800 ms unless all total rows are already loaded. The list thread parses JSON into
 * FileRanking rows and sends each page to loadRankHandler, which appends it on the UI thread
 * unless the list was cleared since the request began. page, total and the adapter are shared
 * between worker threads and the UI thread, and worker threads reach the UI only through
 * MainActivity.activity.runOnUiThread.
 */
package cn.allezo.camera.carshare.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.carshare.adapter.RankAdapter;
import cn.allezo.camera.common.FileRanking;
import cn.allezo.camera.fragment.BaseFragment;
import cn.allezo.camera.utils.ImageUtil;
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

/**
 * @ClassName      : RankingFragment
 * @Description      : 排名界面功能，包括：分享图片排名，个人图片排名
 */

public class RankingFragment extends BaseFragment implements ZrcListView.OnScrollListener {
    private final String TAG = RankingFragment.class.getSimpleName();
    private View view;
    private RelativeLayout rl_nick;
    /**
     * Holds every row loaded so far; pages are only appended to it, by loadRankHandler.
     */
    private RankAdapter adapter;
    //  ListView  显示分享图片排名
    private ZrcListView listView;
    // 网络服务器操作WebService客户端类
    private WebwerviceClient client = new WebwerviceClient();
    // 每次数据加载数量
    private final int LOAD_COUNT = 10;
    // 数据加载页码默认 0
    private int page = 0;
    /**
     * Message code telling loadRankHandler that a parsed page is attached.
     */
    private final int LOAD_INFO_OVER = 1;
    // 当前页加载的排名数据
    private List<FileRanking> fileRankings = new ArrayList<FileRanking>();

    private TextView tv_nick, tv_rank, tv_tx2;
    private ImageView iv_myHead;
    private BaseApplication mApplication;
    /**
     * Phone number the shown rank belongs to; onResume compares it with the current account to
     * notice a switch.
     */
    private String currentPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.d(TAG, "<<<==onCreateView==>>>");
        view = inflater.inflate(R.layout.fragment_ranking, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mApplication = BaseApplication.getInstance();
        currentPhone = mApplication.getPhoneNum();
        initView();
        initData();
        // Loading starts only when the connection flag is 2. listView.refresh() runs the pull-down
        // listener registered in initView, so initView must run before this. In every other case
        // the personal rank area stays hidden.
        if (NetworkUtil.getConnFlag() == 2) {
            listView.refresh();
        } else {
            tv_tx2.setVisibility(View.GONE);
            rl_nick.setVisibility(View.GONE);
            tv_nick.setVisibility(View.GONE);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "<<<==onResume==>>>");
        // A signed-in user whose phone number differs from the stored one reloads only the
        // personal rank; the list itself is unchanged.
        if (mApplication.isLogin && !currentPhone.equals(mApplication.getPhoneNum())) {
                Logger.d(TAG, "<<<==账户切换后更新数据==>>>");
                currentPhone = mApplication.getPhoneNum();
                if (NetworkUtil.getConnFlag() == 2) {
                    new Thread(loadMyRankRunnable).start();
                }
        } else if (!mApplication.isLogin) {
            Logger.d(TAG, "<<<==未登录清除数据==>>>");
            // Clearing the stored number makes any later login count as an account switch in the
            // branch above.
            currentPhone = "";
            rl_nick.setVisibility(View.GONE);
            tv_nick.setVisibility(View.GONE);
            tv_rank.setVisibility(View.GONE);
            tv_tx2.setVisibility(View.VISIBLE);
            tv_tx2.setText(R.string.had_not_login);

        }
    }

    /**
     * @MethodName : initData
     * @Description : 初始化ListView 对应的适配器数据源
     */
    private void initData() {
        // The adapter is created here, after initView, and the scroll listener and both loaders
        // use it.
        adapter = new RankAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setDivider(getResources().getDrawable(R.drawable.list_shap));
        listView.setDividerHeight(10);
        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.bottom_text_white));
        header.setCircleColor(getResources().getColor(R.color.bottom_text_white));
        listView.setHeadable(header);

        // 设置加载更多的样式
        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(getResources().getColor(R.color.bottom_text_white));
        listView.setFootable(footer);
        listView.startLoadMore();

    }

    /**
     * @MethodName      : initView
     * @Description     : 初始化UI
     */
    private void initView() {
        iv_myHead = (ImageView) view.findViewById(R.id.iv_myhead);
        tv_nick = (TextView) view.findViewById(R.id.tv_mynick);
        tv_rank = (TextView) view.findViewById(R.id.tv_myrank);
        rl_nick = (RelativeLayout) view.findViewById(R.id.rl_nick);
        listView = (ZrcListView) view.findViewById(R.id.listView);
        tv_tx2 = (TextView) view.findViewById(R.id.tx2);
        // This fragment receives scroll states so it can tell the adapter when scrolling stops.
        listView.setOnScrollListener(this);
        // 设置下拉刷新的监听
        listView.setOnRefreshStartListener(onPulldownRefreshListener);
        // 设置加载更多的监听（可选，若不需要则无需设置）
        listView.setOnLoadMoreStartListener(onPullRefreshListener);
    }

    @Override
    public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
        // 0 表示滚动停止
        if (scrollState == SCROLL_STATE_IDLE) {
            // The adapter reads this flag; notifyDataSetChanged rebinds the visible rows once
            // scrolling has stopped.
            adapter.isGridViewIdle = true;
            adapter.notifyDataSetChanged();
        } else {
            adapter.isGridViewIdle = false;
        }
    }

    @Override
    public void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }


    // 下拉刷新处理
    final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            // Without a connection the refresh ends with a message, and the list and page counter
            // are left untouched.
            if (NetworkUtil.getConnFlag() != 2) {
                listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
            } else {
                // The page reset comes before the thread starts, so the list request asks for page
                // 1. The list and personal rank loads run in parallel.
                page = 0;
                adapter.clearAllItem();
                new Thread(loadRankRunnable).start();
                new Thread(loadMyRankRunnable).start();
            }
        }
    };

    //上拉刷新处理
    final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {

        @Override
        public void onStart() {
            if (NetworkUtil.getConnFlag() != 2) {
                // Without a connection the load-more indicator is closed and nothing is fetched.
                listView.setLoadMoreSuccess();
            } else {
                // Example: total 25 and page 3 gives 30 >= 25, so there are no more rows; page 2
                // gives 20 < 25, so page 3 is fetched. Before any reply total is 0, so no
                // load-more request is made.
                if (page * LOAD_COUNT >= total) {
                    listView.setLoadMoreSuccess();
                } else {
                    // The request starts after an 800 ms delay on the handler, and then runs on a
                    // new thread so the network call stays off the UI thread.
                    loadRankHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(loadRankRunnable).start();
                        }
                    }, 800);
                }
            }

        }
    };

    /**
     * Row count reported by the server; it stays 0 until a reply carries it, and it stops
     * load-more and lets refreshData skip reloading.
     */
    private int total;

    // Runs on the UI thread. Both indicators are ended because either a refresh or a load-more may
    // have started the request that loaded nothing.
    final Runnable loadFailRunnable = new Runnable() {
        @Override
        public void run() {
            listView.setLoadMoreSuccess();
            listView.setRefreshFail();
        }
    };

    /**
     * @ClassName          : loadRankRunnable
     * @Description  : 在子线程中完成后台HTTP服务器通信，获取分享图片排行信息
     */
    final Runnable loadRankRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.e(TAG, "<<<==loadRankRunnable ==>>>");
            // A pull-down that clears the list before this page arrives makes the handler drop it.
            final int clearCount = adapter.clearCount;
            // page is incremented before the request, so page numbers sent to the server start at
            // 1. This load keeps its own page number, which another load may move page past.
            page = page + 1;
            final int loadPage = page;
            // A blocking network call, made on the worker thread.
            String  result = client.findFileRanking(loadPage, LOAD_COUNT);
            if (result != null) {
                JSONArray array = null;
                try {
                    // If the reply lacks total, the old value stays and the rows are still parsed
                    // below.
                    total = new JSONObject(result).getInt("total");
                    Logger.d(TAG,"total is:"+total);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    array = new JSONObject(result).getJSONArray("files");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without the files array loads no page, as a null reply.
                    page--;
                    MainActivity.activity.runOnUiThread(loadFailRunnable);
                    return;
                }
                // Each page is built in a list of its own. The handler appends it to the adapter,
                // so earlier rows remain.
                List<FileRanking> rankings = new ArrayList<FileRanking>();
                FileRanking fileRanking = null;
                Gson gson = new Gson();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = (JSONObject) array.opt(i);
                    Logger.d(TAG, object.toString());
                    fileRanking = gson.fromJson(object.toString(), FileRanking.class);
                    // Rank number across pages. Example: loadPage 3 with 10 rows per page makes
                    // the first row (i = 0) rank (3 - 1) * 10 + 0 + 1 = 21.
                    fileRanking.setRangking((loadPage - 1) * LOAD_COUNT + i + 1);
                    rankings.add(fileRanking);
                }
                // The clear count goes in arg1 and the page in obj; the handler checks arg1 before
                // appending.
                loadRankHandler.obtainMessage(LOAD_INFO_OVER, clearCount, 0, rankings).sendToTarget();
            }else{
                Logger.e(TAG, "<<<==排名信息获取异常 result is null==>>>");
                // The page was not loaded, so the next load asks for it again. Runs on a worker
                // thread, so UI calls are posted to the activity.
                page--;
                MainActivity.activity.runOnUiThread(loadFailRunnable);
            }
        }
    };
    /**
     * A no-argument Handler binds to the looper of the thread that creates this fragment, here the
     * UI thread, so this is the only place pages join the adapter.
     */
    private Handler loadRankHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_INFO_OVER:
                    // A page asked for before the list was last cleared belongs to the old list.
                    if (msg.arg1 != adapter.clearCount) {
                        break;
                    }
                    // fileRankings is replaced by the delivered page, not added to.
                    fileRankings = (List<FileRanking>) msg.obj;
                    adapter.addItem(fileRankings);
                    adapter.notifyDataSetChanged();
                    // Both indicators are ended, since either a refresh or a load-more may have
                    // started this page.
                    listView.setLoadMoreSuccess();
                    listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
                    Logger.d(TAG,"<<<==LOAD_INFO_OVER==>>>"+fileRankings.size());
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * @ClassName      : loadMyRankRunnable
     * @Description    : 获取个人图片分享排名
     */
    final Runnable loadMyRankRunnable = new Runnable() {
        @Override
        public void run() {

            Logger.e(TAG, "<<<==loadMyRankRunnable ==>>>");
            // All UI changes go through MainActivity.activity, so nothing is fetched or shown
            // while it is null.
            if(MainActivity.activity!=null){
                if(mApplication.isLogin){
                    final String  result = client.findMyFileRanking(mApplication.getPhoneNum());
                    // A "-1" reply is handled apart from a null one in the branch below; only
                    // other replies are parsed as a rank.
                    if (result !=null && !result.equals("-1")) {
                        Gson gson = new Gson();
                        final FileRanking myFileRanking = gson.fromJson(result, FileRanking.class);
                        MainActivity.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_nick.setText(myFileRanking.getUser_name());
                                tv_rank.setText(String.valueOf(myFileRanking.getRangking()));
                                // The head image is decoded from a file named by the phone number
                                // under IMAGE_PATH.
                                iv_myHead.setImageBitmap(ImageUtil.decodeBmp(MainActivity.activity,mApplication.IMAGE_PATH
                                        + mApplication.getPhoneNum() + ".dat"));
                                tv_tx2.setVisibility(View.VISIBLE);
                                tv_tx2.setText(R.string.rank);
                                rl_nick.setVisibility(View.VISIBLE);
                                tv_nick.setVisibility(View.VISIBLE);
                                tv_rank.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        MainActivity.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A "-1" reply shows the no-rank text and ends the refresh with an
                                // empty message.
                                if (result != null && result.equals("-1")) {
                                    listView.setRefreshFail("");
                                    rl_nick.setVisibility(View.GONE);
                                    tv_nick.setVisibility(View.GONE);
                                    tv_rank.setVisibility(View.GONE);
                                    tv_tx2.setVisibility(View.VISIBLE);
                                    tv_tx2.setText(R.string.had_not_my_rank);
                                } else {
                                    // A null reply ends the refresh with the load failure text and
                                    // leaves the header as it was.
                                    listView.setRefreshFail(getResources()
                                            .getString(R.string.load_failure));
                                }
                            }
                        });
                    }
                }else{
                    // Not signed in: the header is hidden and the default head icon is shown.
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rl_nick.setVisibility(View.GONE);
                            tv_nick.setVisibility(View.GONE);
                            tv_rank.setVisibility(View.GONE);
                            tv_tx2.setVisibility(View.VISIBLE);
                            tv_tx2.setText(R.string.had_not_login);
                            iv_myHead.setImageDrawable(getResources().getDrawable(R.drawable.default_head_icon));
                        }
                    });
                }
            }
        }
    };

    @Override
    public void refreshData() {
        super.refreshData();
        Logger.d(TAG, "<<<==refreshData==>>>");
        // total becomes positive only after a reply that carries it, so a reconnection reloads
        // only while nothing has been loaded. Example: the first request failed, total is still 0,
        // so both loads start again.
        if (total>0) {
            Logger.d(TAG, "<<<==已有数据 不刷新==>>>");
        } else {
            // The reset is posted to the UI thread because clearing the adapter changes what the
            // list shows.
            MainActivity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtil.getConnFlag() == 2) {
                        // Same reset as a pull-down, but without the list's refresh indicator.
                        page = 0;
                        adapter.clearAllItem();
                        new Thread(loadRankRunnable).start();
                        new Thread(loadMyRankRunnable).start();
                    }
                }
            });
        }
    }


}
