/*
 * Feeds a ViewPager from a list of fragments: getItem and getCount read the list, and
 * instantiateItem writes back whichever fragment the manager actually attached at each position.
 */
package cn.allezo.camera.carshare.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * One page per fragment of the list, in list order. The list always holds the fragment each page
 * shows, so its owner reaches the pages through it.
 */
public class MyPagerAdapter extends FragmentPagerAdapter {
	private List<Fragment> fragments;

	public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	/**
	 * A page restored by the fragment manager (after a rotation, or a view built again) is shown
	 * instead of the list's new fragment, so the restored one takes its place in the list.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// set needs a list that supports replacement, as an ArrayList does; a fixed-size or
		// read-only list would throw here.
		fragments.set(position, fragment);
		return fragment;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
