/*
 * Hosts a three-page ViewPager (ranking, all shared pictures, own shared pictures) kept in step
 * with a RadioGroup and an animated underline, plus a sort button whose pop-up menu is offered
 * only on page 1. Checking a radio button moves the pager and underline; a swipe checks the
 * matching button and stores the page index in the application object, which also keeps the sort
 * order restored at start-up. onActivityCreated must run initView, initData and initPopMenu in
 * that order. A sort choice, an index or sort change from outside, and a reconnection are each
 * passed on to the child pages that are currently visible.
 */
package cn.allezo.camera.carshare.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.carshare.adapter.MyPagerAdapter;
import cn.allezo.camera.carshare.view.PopMenu;
import cn.allezo.camera.fragment.BaseFragment;
import cn.allezo.camera.utils.Logger;
import cn.allezo.cameradv.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @ClassName: PictureFragment
 * @Description: 图片分享操作功能界面，从网络服务器获取最新最热的图片，同时可查看自己分享的图片
 */

public class PictureFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Radio button ids are treated as the base value R.id.rankPicRb plus 0, 1 and 2. They map to the
     * page index by subtracting that base here, in animation() and in onPageSelected().
     */
    private final String TAG = PictureFragment.class.getSimpleName();
    //底部线条
    private ImageView iv_bottom_line;
    //分享选项按钮组
    private RadioGroup radioGroup;
    //分享内容显示区
    private ViewPager viewPager;
    /**
     * Child pages in pager order; the same list is walked to pass sort changes and reconnection
     * refreshes to the visible pages.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    //排序弹出窗口
    private PopMenu popMenu;
    //排序按钮
    private Button sortBt;
    /**
     * Labels of the two sort choices; empty until initData reads them from string resources, and
     * update() compares them with currentSort.
     */
    public String NETEST = "";
    public String HOTTEST = "";
    //应用程序类
    private BaseApplication mApplication;
    //当前排序方式
    private String currentSort = "";
    //当前布局
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "<<<==onCreateView==>>>");
        view = inflater.inflate(R.layout.fragment_picshare, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mApplication = BaseApplication.getInstance();
        // initView must come first because initData uses the views it finds; initPopMenu comes
        // last because it reads NETEST and HOTTEST, which initData fills, so a menu built earlier
        // would hold two empty items.
        initView();
        initData();
        initPopMenu();
    }

    /**
     * @MethodName   : initPopMenu
     * @Description  : 初始化弹出菜单
     */
    private void initPopMenu() {
        Typeface mFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fangzhengheiti.TTF");
        popMenu = new PopMenu(getActivity(), mFace);
        // Item positions 0 and 1 are the values update() maps to newest and hottest, so this array
        // order must stay.
        popMenu.addItems(new String[]{NETEST, HOTTEST});
        popMenu.setOnItemClickListener(onPopMenuClickListener);

    }

    /**
     * @MethodName   : initData
     * @Description  : 初始化数据源
     */
    private int screenWidth, lineHalfWidth;
    private FragmentPagerAdapter adapter;

    private void initData() {
        NETEST = getResources().getString(R.string.newest_share);
        HOTTEST = getResources().getString(R.string.hottest_share);
        currentSort = mApplication.getSortOrder();
        sortBt.setText(currentSort);

        DisplayMetrics metrics = new DisplayMetrics();
        // The full display width in pixels; the tab slots and the underline offsets are all
        // computed as quarters of it.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        //滚动条宽度一半
        ViewGroup.LayoutParams params = iv_bottom_line.getLayoutParams();
        params.width = screenWidth / 4;
        iv_bottom_line.setLayoutParams(params);
        // The bitmap is decoded only to read its width for the offset below.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.roller);
        int bmpW = b.getWidth();
        // Example: a 1080 px screen gives a 270 px slot; with a 90 px wide roller image the result
        // is (270 - 90) / 2 = 90, the inset from a slot's left edge.
        lineHalfWidth = (screenWidth / 4 - bmpW) / 2;// 计算偏移量

        // List order must match the radio button order and the ViewPager position. Index 1 is the
        // page with the sort menu. A view built again starts the list again; the pager adapter then
        // puts in the pages the child manager still holds.
        fragments.clear();
        fragments.add(0, new RankingFragment());
        fragments.add(1, new AllPicShareFragment());
        fragments.add(2, new MyPicShareFragment());

        adapter = new MyPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageChangeListener);

        int index = mApplication.getCurrentIndex();
        // When the stored index differs from the button already checked, check() fires
        // onCheckedChanged, which moves the pager and the underline to the saved page.
        radioGroup.check(R.id.rankPicRb + index);
        sortBt.setText(mApplication.getSortOrder());
        // With three pages, a limit of 2 keeps every page alive whichever one is shown, so
        // switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     * 底部滚动条动画
     *
     * @param radioId
     */
    private TranslateAnimation animation;
    private int preOffset = 0;

    private void animation(int radioId) {
        // Example with a 1080 px screen and a 90 px inset: the third button (index 2) gives 2 *
        // 1080 / 4 + 90 = 630. The multiplication runs before the division, so no fraction is lost
        // per step.
        int offset = (radioId - R.id.rankPicRb) * screenWidth / 4 + lineHalfWidth;// 计算偏移量
        // The move starts where the last one ended; preOffset begins at 0, so the first move
        // starts from the left edge.
        animation = new TranslateAnimation(preOffset, offset, 0, 0);
        preOffset = offset;
        animation.setDuration(100);
        // setFillAfter keeps the line drawn at the end point after the 100 ms move, since the view
        // itself is not relocated.
        animation.setFillAfter(true);
        iv_bottom_line.setAnimation(animation);
        iv_bottom_line.startAnimation(animation);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "<<<==onResume==>>>");

    }

    /**
     * @MethodName   : initView
     * @Description  : 初始化UI
     */
    private void initView() {
        iv_bottom_line = (ImageView) view.findViewById(R.id.iv_bottom_line);
        radioGroup = (RadioGroup) view.findViewById(R.id.rg_pic);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        sortBt = (Button) view.findViewById(R.id.sortBt);
        radioGroup.setOnCheckedChangeListener(this);
        sortBt.setOnClickListener(onSortClickListener);
    }

    /**
     * 点击单选按钮 动画 切换到视图
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        animation(checkedId);
        // 滚到相应的页面
        viewPager.setCurrentItem(checkedId - R.id.rankPicRb);
    }


    final AdapterView.OnItemClickListener onPopMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position is the menu item index, 0 for newest and 1 for hottest; the menu is closed
            // after the choice is applied.
            update(position);
            popMenu.dismiss();
        }
    };


    /**
     * @MethodName        : pageChangeListener
     * @Description  : 实现OnPageChangeListener接口,切换view
     */
    final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }


        @Override
        public void onPageSelected(int position) {
            // Keeps the buttons and underline in step with swipes; the saved index is what
            // initData restores the next time the view is built.
            radioGroup.check(R.id.rankPicRb + position);
            mApplication.setCurrentIndex(position);
        }


        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    final View.OnClickListener onSortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only page 1 offers the sort menu; on the other pages the click has no effect.
            if (viewPager.getCurrentItem() == 1) {
                popMenu.showAsDropDown(sortBt);
            }
        }
    };

    /**
     * @MethodName      : update
     * @Description     : 当点击底部菜单 选择排序方式后  更新顶部的按钮务本信息，i =0表述最新分享 i=1表示最热分享
     */
    private void update(int i) {
        String str;
        if (i == 0) {
            str = NETEST;
        } else {
            str = HOTTEST;
        }
        // Choosing the sort already in use does nothing. Otherwise, the choice is saved in the
        // application object, shown on the button and sent to each visible page. Example:
        // currentSort is newest and i = 1, so hottest is saved and pushed.
        if (!currentSort.equals(str)) {
            mApplication.setSortOrder(str);
            sortBt.setText(str);
            currentSort = str;
            for (int j = 0; j < fragments.size(); j++) {
                BaseFragment fragment = (BaseFragment) fragments.get(j);
                // Pages not added or not shown are skipped, since isVisible is false for them.
                if (fragment != null && fragment.isVisible()) {
                    fragment.OnSortOrderChang(str);
                    Logger.d(TAG, "<<<=OnSortOrderChang=>>>");
                }
            }
        }
    }


    @Override
    public void onIndexOrSortChang(int index, String sort) {
        super.onIndexOrSortChang(index, sort);
        Logger.d(TAG, "<<<=onIndexOrSortChang=>>>");
        // This can be called before onActivityCreated has found the views; the request is then
        // only logged and dropped.
        if (viewPager == null) {
            Logger.e(TAG, "<<<==viewPager is null==>>>");
        } else {
            viewPager.setCurrentItem(index);
            // This path syncs the button, currentSort and the visible pages, but does not write
            // the sort to the application object as update() does.
            if (!currentSort.equals(sort)) {
                sortBt.setText(sort);
                currentSort = sort;
                for (int j = 0; j < fragments.size(); j++) {
                    BaseFragment fragment = (BaseFragment) fragments.get(j);
                    if (fragment != null && fragment.isVisible()) {
                        fragment.OnSortOrderChang(sort);
                        Logger.d(TAG, "<<<=OnSortOrderChang1=>>>");
                    }
                }
            }
        }
    }

    @Override
    public void isConnected() {
        super.isConnected();
        if(fragments==null){
            Logger.d(TAG, "<<<==isConnected==>>>");
        }else{
            // Each visible child page reloads its data after the connection returns; hidden pages
            // are left as they are.
            for (int j = 0; j < fragments.size(); j++) {
                BaseFragment fragment = (BaseFragment) fragments.get(j);
                if (fragment != null && fragment.isVisible()) {
                    fragment.refreshData();
                }

            }
        }

    }


}
