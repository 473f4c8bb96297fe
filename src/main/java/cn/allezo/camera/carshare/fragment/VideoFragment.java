/*
 * Hosts a three-page ViewPager of share lists under a RadioGroup tab bar, with a sliding underline
 * and a sort button. onActivityCreated runs initView, then initData, then initPopMenu: initData
 * needs the views that initView finds, and the pop menu needs the two sort labels that initData
 * loads. Tab and page stay in step by id arithmetic, where the page index is the checked id minus
 * R.id.rankRb, so the radio ids must be consecutive in page order. The chosen sort order is kept
 * in currentSort and in the application object, and each change is pushed to the child pages that
 * are visible.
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

public class VideoFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener {
	private final String TAG = VideoFragment.class.getSimpleName();
	private RadioGroup radioGroup;
	private ViewPager viewPager;
	private Button sortBt;
	private List<Fragment> fragments = new ArrayList<Fragment>();
	public String NETEST = "";
	public String HOTTEST = "";
	private FragmentPagerAdapter adapter;
	private int screenWidth;
	/**
	 * Gap that centres the underline image inside a quarter-screen slot; it is added to every tab
	 * offset.
	 */
	private int lineHalfWidth;
	private ImageView iv_bottom_line;
	/**
	 * Sort label last applied; a new order equal to it notifies no child page.
	 */
	private String currentSort = "";
	private BaseApplication mApplication;
	private PopMenu popMenu;
	private TranslateAnimation animation;
	private View view;
	/**
	 * X position where the last underline animation ended, used as the start of the next one; it
	 * is 0 before the first move.
	 */
	private int preOffset = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d(TAG, "<<<==onCreateView==>>>");
		view = inflater.inflate(R.layout.fragment_videoshare, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mApplication = BaseApplication.getInstance();
		initView();
		initData();
		initPopMenu();
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "<<<==onResume==>>>");
	}

	private void initData() {
		NETEST = getResources().getString(R.string.newest_share);
		HOTTEST = getResources().getString(R.string.hottest_share);
		mApplication.setSortOrder(NETEST);
		currentSort = NETEST;
		sortBt.setText(NETEST);
		// 初始化动画所需数据
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		screenWidth = displayMetrics.widthPixels;
		ViewGroup.LayoutParams params = iv_bottom_line.getLayoutParams();
		// The underline slot is a quarter of the screen width.
		params.width = screenWidth / 4;
		iv_bottom_line.setLayoutParams(params);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.roller);
		int bmpW = bmp.getWidth();
		// Example: a screen 1080 px wide and an image 60 px wide give (270 - 60) / 2 = 105.
		lineHalfWidth = (screenWidth / 4 - bmpW) / 2;
		// 投入数据
		// A view built again starts the list again; the pager adapter then puts in the pages the
		// child manager still holds.
		fragments.clear();
		fragments.add(0, new RankingFragment());
		fragments.add(1, new AllVideoShareFragment());
		fragments.add(2, new MyVideoShareFragment());
		adapter = new MyPagerAdapter(getChildFragmentManager(), fragments);
		viewPager.setAdapter(adapter);
		// 页面监听器
		viewPager.setOnPageChangeListener(pageChangeListener);
		// 滚动条位置
		radioGroup.check(R.id.allVideoRb);
		// With three pages, a limit of 2 keeps every page alive off screen whichever page is
		// shown.
		viewPager.setOffscreenPageLimit(2);
		// 初始化条目和排序方式
		onIndexOrSortChang(mApplication.getCurrentIndex(),
				mApplication.getSortOrder());
	}

	private void animation(int checkedId) {
		// Example: with the numbers above, the tab with id rankRb + 1 gives 1 * 1080 / 4 + 105 =
		// 375.
		int offset = (checkedId - R.id.rankRb) * screenWidth / 4
				+ lineHalfWidth;
		Logger.d(TAG, "offset is:" + offset);
		// Starts from the previous end point so the line slides from tab to tab; setFillAfter
		// keeps it at the new position once the animation ends.
		animation = new TranslateAnimation(preOffset, offset, 0, 0);
		Logger.d(TAG, "preOffset is:" + preOffset);
		preOffset = offset;
		animation.setDuration(100);
		animation.setFillAfter(true);
		iv_bottom_line.setAnimation(animation);
		iv_bottom_line.startAnimation(animation);
	}

	private void initView() {
		iv_bottom_line = (ImageView) view.findViewById(R.id.iv_bottom_line);
		radioGroup = (RadioGroup) view.findViewById(R.id.rg_video);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		sortBt = (Button) view.findViewById(R.id.sortBt);
		radioGroup.setOnCheckedChangeListener(this);
		sortBt.setOnClickListener(onSortClickListener);
	}

	private void initPopMenu() {
		Typeface mFace = Typeface
				.createFromAsset(getActivity().getAssets(),
						"fonts/fangzhengheiti.TTF");
		popMenu = new PopMenu(getActivity(), mFace);
		popMenu.addItems(new String[] { NETEST, HOTTEST });
		popMenu.setOnItemClickListener(onPopMenuClickListener);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		animation(checkedId);
		// Maps the checked id back to a page index; the page listener below does the reverse.
		viewPager.setCurrentItem(checkedId - R.id.rankRb);
	}

	final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			radioGroup
					.check(R.id.rankRb + position);
			// Stores the index so a rebuilt view reopens on the same page, since initData passes
			// the stored index to onIndexOrSortChang.
			mApplication.setCurrentIndex(position);
			Logger.d(TAG, "position is:" + position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private void update(int position) {
		// Popup row 0 is NETEST and any other row is HOTTEST, matching the order given to
		// addItems.
		String sortType = (position == 0 ? NETEST : HOTTEST);
		// Picking the order already in force does nothing, so child pages are not reloaded.
		if (!currentSort.equals(sortType)) {
			mApplication.setSortOrder(sortType);
			sortBt.setText(sortType);
			currentSort = sortType;
			for (int i = 0; i < fragments.size(); i++) {
				BaseFragment fragment = (BaseFragment) fragments
						.get(i);
				// Only visible children are told of the new order.
				if (null != fragment && fragment.isVisible()) {
					fragment.OnSortOrderChang(sortType);
					Logger.d(TAG, "<<<=OnSortOrderChang=>>>");
				}
			}
		}
	}

	final View.OnClickListener onSortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The sort menu opens only on page 1; on the other pages the button does nothing.
			if (viewPager.getCurrentItem() == 1) {
				popMenu.showAsDropDown(sortBt);
			}
		}
	};

	final AdapterView.OnItemClickListener onPopMenuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			update(position);
			popMenu.dismiss();
		}
	};

	@Override
	public void onIndexOrSortChang(int index, String sortOrder) {
		super.onIndexOrSortChang(index, sortOrder);
		Logger.d(TAG, "<<<=onIndexOrSortChang=>>>");
		if (null != viewPager) {
			viewPager.setCurrentItem(index);
			if (!currentSort.equals(sortOrder)) {
				sortBt.setText(sortOrder);
				currentSort = sortOrder;
				for (int i = 0; i < fragments.size(); i++) {
					BaseFragment fragment = (BaseFragment) fragments
							.get(i);
					if (null != fragment && fragment.isVisible()) {
						fragment.OnSortOrderChang(sortOrder);
						Logger.d(TAG, "<<<=OnSortOrderChang1=>>>");
					}
				}
			}
		}else{
			Logger.e(TAG, "<<<==viewPager is null==>>>");
		}
	}

	@Override
	public void isConnected(){
		super.isConnected();
		if (null != fragments) {
			for (int i = 0; i < fragments.size(); i++) {
				BaseFragment fragment = (BaseFragment) fragments
						.get(i);
				if (null != fragment && fragment.isVisible()) {
					fragment.refreshData();
				}
			}
		}else{
			Logger.d(TAG, "<<<==isConnected==>>>");
		}
	}
}
