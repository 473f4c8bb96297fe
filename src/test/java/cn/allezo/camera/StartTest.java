/*
 * Robolectric tests of the launch path and main screen: the splash screen preparing storage and
 * opening MainActivity, the bottom tabs swapping fragments and surviving a recreation, the
 * car-share pager and sort menu, tab label layout at a narrow width, and the double-Back exit. All
 * delays are driven by idling the paused main looper for fixed simulated spans, so timing
 * assertions are exact rather than wall-clock. The static helpers are pulled into UploadTest
 * through a static import, so their signatures and behaviour matter beyond this class.
 */
package cn.allezo.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import cn.allezo.camera.activity.AboutActivity;
import cn.allezo.camera.activity.SplashActivity;
import cn.allezo.camera.service.NetworkCheckService;
import cn.allezo.cameradv.R;

/** Issue 2: the start, the main tabs (also after a recreation), the car-share pages and Back on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Advances the main looper's simulated clock by ms and runs every task due in that span;
	 * idle(0) runs only what is already due, which is how the tests flush posted work without
	 * moving time.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits, with a bound, for a worker thread's result to reach the main looper. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// The 20 s bound is real wall time because the awaited work runs on real threads; each
		// pass sleeps 10 ms, then idles 10 ms so results posted back to the main looper are
		// delivered before the next check.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			// Fails the calling test instead of hanging forever when the condition never becomes
			// true.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle(10);
		}
	}

	/** Builds the activity that `from` started last, checking its class. */
	static Activity next(Activity from, Class<? extends Activity> screen) {
		// getNextStartedActivity consumes the recorded intent, so asking again for the same start
		// returns null.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		// The screen is built from that exact Intent so its extras reach it, then taken through
		// create, start and resume before 100 ms of posted work is run.
		Activity a = Robolectric.buildActivity(screen, i).setup().get();
		idle(100);
		return a;
	}

	static MainActivity main() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
		return a;
	}

	static Fragment shown(MainActivity a, String tag) {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
		// A tagged fragment counts only when it is attached and not hidden, which lets the tab
		// tests require that exactly one tab fragment is visible.
		return f != null && f.isAdded() && !f.isHidden() ? f : null;
	}

	/** Puts the phone on the Wi-Fi network ssid and sends the connectivity broadcast. */
	static void onWifi(Context context, String ssid) {
		// The connected Wi-Fi state and the SSID are set in the shadow services before the
		// broadcast, since receivers read these services when CONNECTIVITY_ACTION arrives; idle(0)
		// then delivers the broadcast.
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
	}

	@Test
	public void splashPreparesAndOpensMainAfterDelay() {
		// setup() runs onCreate, so the media folders, the getAvapIs() object and the
		// NetworkCheckService start are all expected before any simulated time passes.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (String dir : new String[] {"PIC", "VID", "Cache", "Share", "DownLoad", "Thumbnail", "Lock"})
			assertTrue(dir, new File(BaseApplication.SDCARDPATH, dir).isDirectory());
		assertNotNull(BaseApplication.getInstance().getAvapIs());
		assertEquals(NetworkCheckService.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		// Back on the splash screen is consumed (returns true), and the checks after it show the
		// pending switch to MainActivity still happens.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// Nothing has started after 2100 ms but MainActivity has after 2200 ms, pinning the splash
		// delay between those two bounds.
		idle(2100);
		assertNull(shadowOf(splash).getNextStartedActivity());
		idle(100);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void eachTabShowsItsFragment() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		idle(0);
		assertTrue(((RadioButton) a.findViewById(R.id.recoderRb)).isChecked());
		assertNotNull(shown(a, "TAG_DeviceFragment"));
		assertNotNull(a.findViewById(R.id.rl_camera_link_bg));
		// The test expects the quoted SSID, as WifiInfo reports it, on screen, and the bare name
		// in BaseApplication.WIFISSID.
		onWifi(a, "Cam_01");
		assertEquals("\"Cam_01\"", ((TextView) a.findViewById(R.id.tv_network_name)).getText().toString());
		assertEquals("Cam_01", BaseApplication.WIFISSID);

		((RadioButton) a.findViewById(R.id.carRb)).performClick();
		// Each tab click is followed by idle(0) because the fragment transaction commits through
		// the main looper, not during performClick.
		idle(0);
		assertNotNull(shown(a, "TAG_MediaFragment"));
		assertNull(shown(a, "TAG_DeviceFragment"));
		assertTrue(a.findViewById(R.id.video_folder).isShown() && a.findViewById(R.id.pic_folder).isShown());

		((RadioButton) a.findViewById(R.id.mineRb)).performClick();
		idle(0);
		assertNotNull(shown(a, "TAG_MineFragment"));
		assertEquals(a.getString(R.string.had_not_login), ((TextView) a.findViewById(R.id.nickName)).getText().toString());
		a.findViewById(R.id.about).performClick();
		// AboutActivity is not built here, so only the target of the recorded intent is checked.
		assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		((RadioButton) a.findViewById(R.id.carshareRb)).performClick();
		idle(0);
		assertNotNull(shown(a, "TAG_CarShareFragment"));
		assertNotNull(a.findViewById(R.id.rg_video));
		((RadioButton) a.findViewById(R.id.picRb)).performClick();
		idle(0);
		assertTrue(a.findViewById(R.id.rg_pic).isShown());

		// recreated, as on a rotation: the restored car-share fragment alone shows
		MainActivity b = c.recreate().get();
		idle(0);
		// Counts the visible tab fragments among the four tags; a restored activity that re-adds
		// or un-hides another tab would push this above 1.
		int showing = 0;
		for (String tag : new String[] {"TAG_CarShareFragment", "TAG_DeviceFragment", "TAG_MediaFragment", "TAG_MineFragment"})
			if (shown(b, tag) != null) showing++;
		assertEquals(1, showing);
		assertNotNull(shown(b, "TAG_CarShareFragment"));
	}

	/** Tapping a page button moves the pager, swiping checks the button; the sort menu changes the sort text. */
	private void checkPages(View root, int firstButton, Runnable settle) {
		// The radio group is found as the parent of the given first button, so the same check
		// serves the video and picture pages whose groups have different ids.
		RadioGroup group = (RadioGroup) ((View) root.findViewById(firstButton).getParent());
		ViewPager pager = (ViewPager) root.findViewById(R.id.viewpager);
		// Both pagers start on the middle page, index 1.
		assertEquals(1, pager.getCurrentItem());
		// For pages 0 to 2, clicking button i must move the pager to i and leave button i checked;
		// settle lets the page scroll finish before checking.
		for (int page = 0; page < 3; page++) {
			((RadioButton) group.getChildAt(page)).performClick();
			settle.run();
			assertEquals(page, pager.getCurrentItem());
			assertEquals(page, group.indexOfChild(root.findViewById(group.getCheckedRadioButtonId())));
		}
		// The reverse direction: setting the pager directly must check the matching button and
		// start the bottom-line indicator animation.
		pager.setCurrentItem(1);
		settle.run();
		assertEquals(group.getChildAt(1).getId(), group.getCheckedRadioButtonId());
		assertNotNull(root.findViewById(R.id.iv_bottom_line).getAnimation());

		Button sort = (Button) root.findViewById(R.id.sortBt);
		String newest = root.getContext().getString(R.string.newest_share), hottest = root.getContext().getString(R.string.hottest_share);
		// other is the menu entry that is not showing: if the button reads the newest label, entry
		// 1 (hottest) is picked, otherwise entry 0 (newest), so the click always changes the text.
		int other = sort.getText().toString().equals(newest) ? 1 : 0;
		sort.performClick();
		// The shadow application records the most recently shown PopupWindow, which is the sort
		// menu just opened by the click.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		ListView items = findList(menu.getContentView());
		// Position and id are both other, simulating a tap on that row; the button text, the sort
		// order kept by BaseApplication and the menu's dismissal must all follow.
		items.performItemClick(items.getChildAt(other), other, other);
		settle.run();
		assertEquals(other == 1 ? hottest : newest, sort.getText().toString());
		assertEquals(sort.getText().toString(), BaseApplication.getInstance().getSortOrder());
		assertFalse(menu.isShowing());
	}

	/**
	 * Depth-first search for the first ListView in a view tree, returning null when none exists;
	 * it is used to reach the list somewhere inside the popup's content view.
	 */
	static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	@Test
	public void carSharePagesFollowButtonsAndSwipes() {
		MainActivity a = main();
		((RadioButton) a.findViewById(R.id.carshareRb)).performClick();
		idle(0);
		// 500 ms of simulated time per step gives each pager scroll time to settle.
		Runnable settle = () -> idle(500);
		View videoRoot = a.getSupportFragmentManager().findFragmentByTag("VideoFragment").getView();
		checkPages(videoRoot, R.id.rankRb, settle);
		((RadioButton) a.findViewById(R.id.picRb)).performClick();
		idle(0);
		View picRoot = a.getSupportFragmentManager().findFragmentByTag("PictureFragment").getView();
		// The first picture button is checked against a literal resource id before that id is used
		// as the group anchor, so the test fails if the generated ids shift.
		assertEquals(0x7f06010c, ((RadioGroup) picRoot.findViewById(R.id.rg_pic)).getChildAt(0).getId());
		checkPages(picRoot, 0x7f06010c, settle);
	}

	@Test
	@Config(qualifiers = "w320dp-h640dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bottomTabLabelsFitOnOneLineAt320dp() {
		// Native graphics mode makes text measurement real, so getLineCount reflects true wrapping
		// on the 320 dp wide screen set in @Config; every tab label must stay on one line.
		RadioGroup tabs = (RadioGroup) main().findViewById(R.id.radioGroup);
		for (int i = 0; i < tabs.getChildCount(); i++)
			assertEquals(((RadioButton) tabs.getChildAt(i)).getText().toString(), 1, ((RadioButton) tabs.getChildAt(i)).getLineCount());
	}

	@Test
	public void backTwiceWithinWindowExits() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		idle(0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back is consumed and only shows the app's custom toast, whose text sits in
		// TextViewInfo, instead of finishing.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(a.isFinishing());
		assertEquals(a.getString(R.string.once_again_exit), ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.TextViewInfo)).getText().toString());
		// A press 1300 ms after the first does not exit, while the press 500 ms after that one
		// does, so the exit window lies between 500 and 1300 ms and restarts on each press.
		idle(1300);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(a.isFinishing());
		idle(500);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(a.isFinishing());
		// gone before its 10 s delay, the screen leaves no connectivity receiver behind
		c.pause().stop().destroy();
		// The full 10 s is idled after destroy so any delayed work has run before the registered
		// receivers are scanned by class-name suffix.
		idle(10000);
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertFalse(w.getBroadcastReceiver().getClass().getName().endsWith("NetWorkChangReceiver"));
	}
}
