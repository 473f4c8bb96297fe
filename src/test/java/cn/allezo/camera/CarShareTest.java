/*
 * Drives the car-share tab end to end under Robolectric against StandinServer, which runs on a
 * fresh port for every test. Each test seeds users, shares, videos, comments and play counts
 * straight through WebwerviceClient, then opens MainActivity with open(), moves through tabs and
 * screens with clicks and made-up touch events, and waits with idle and until. It checks both what
 * the lists and detail screens show and what the server's records hold afterwards. server() must
 * run before any helper that builds a URL from base, and open() keeps its controller in main so
 * that later steps can pause, resume or recreate the same activity. stop() undoes the server, the
 * system properties and NetworkUtil's flag so that no test sees another's state.
 */
package cn.allezo.camera;

import static cn.allezo.camera.StartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import cn.allezo.camera.activity.UserInfoActivity;
import cn.allezo.camera.carshare.PicDetailsActivity;
import cn.allezo.camera.carshare.ShowOriginalImgActivity;
import cn.allezo.camera.carshare.VideoDetailsActivity;
import cn.allezo.camera.carshare.fragment.AllPicShareFragment;
import cn.allezo.camera.carshare.fragment.AllVideoShareFragment;
import cn.allezo.camera.carshare.fragment.MyPicShareFragment;
import cn.allezo.camera.carshare.fragment.MyVideoShareFragment;
import cn.allezo.camera.carshare.fragment.RankingFragment;
import cn.allezo.camera.common.FileRanking;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.common.FileReview;
import cn.allezo.camera.common.UserApp;
import cn.allezo.camera.service.NetworkCheckService;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.camera.youku.player.up.YouKuUpload;
import cn.allezo.cameradv.R;
import stubs.server.StandinServer;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * Issue 8: the car-share tab (videos and pictures: all, mine, ranking, details) against the stand-in server, which
 * holds users, shares put there through its own operations as the upload does, and the videos on the Youku stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CarShareTest {
	/**
	 * The phone numbers are also the user ids, and both users get the one password PWD, which
	 * open() stores as the saved login.
	 */
	static final String P1 = "13800000001", P2 = "13800000002", PWD = "abc123";
	/**
	 * Seeds data and reads server records directly, without the UI, so the asserts can compare
	 * what a screen shows with what the server holds.
	 */
	final WebwerviceClient client = new WebwerviceClient();
	/**
	 * Root URL of the server for the current test; it is empty until server() knows the port.
	 */
	String base;
	/**
	 * Controller of the MainActivity most recently built by open(); myShares pauses and resumes
	 * it, and sortAfterRotation recreates it.
	 */
	ActivityController<MainActivity> main;

	@Before
	public void server() throws Exception {
		// start(0) returns the port the server listens on, and base and both properties are built
		// from that port.
		int port = StandinServer.start(0);
		base = "http://127.0.0.1:" + port;
		// The web service is reached under /synfirst/ and the video API at the root, both on the
		// same server; reconnect and guard tests later point allezo.server at a dead address.
		System.setProperty("allezo.server", base + "/synfirst/");
		System.setProperty("youku.api", base);
		// The app's connectivity check must see the server before any test relies on it; this also
		// fails early if the property is not picked up.
		assertTrue(NetworkUtil.isNetWorkConnected(RuntimeEnvironment.getApplication()));
		// Every test starts with the same two users, each with a solid-colour avatar, so rows
		// owned by different users look different.
		user(P1, "老王", Color.RED);
		user(P2, "小李", Color.BLUE);
	}

	@After
	public void stop() {
		// Stops the server first; clearing the properties and setting the connection flag back to
		// 0 keeps reconnectReloadsVisibleLists' start value of 0 true for every test.
		StandinServer.stop();
		System.clearProperty("allezo.server");
		System.clearProperty("youku.api");
		NetworkUtil.setConnFlag(0);
	}

	/**
	 * Registers a user, then stores a 200x200 avatar filled with the given colour; each call must
	 * answer "1", so a seeding failure stops the test here and not in a later UI wait.
	 */
	void user(String phone, String name, int color) {
		UserApp u = new UserApp();
		u.setUser_id(phone);
		u.setUser_name(name);
		u.setUser_password(PWD);
		assertEquals("1", client.insertUserApp(u));
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// Passing the phone twice stores the avatar at images/<phone>_<phone>.jpg, the path that
		// share() uses as a picture's default url.
		assertEquals("1", client.uploadImage(phone, phone, b));
	}

	/**
	 * The shared picture is the sharer's own avatar, so the image loads from the server with no
	 * extra upload.
	 */
	String share(String phone, String type, String id, String text) {
		return share(phone, type, id, text, base + "/synfirst/images/" + phone + "_" + phone + ".jpg");
	}

	/**
	 * Title and description both get the text, and the screens show the description; the id is
	 * returned so that callers can chain it into play counts and comments.
	 */
	String share(String phone, String type, String id, String text, String url) {
		FileRecord r = new FileRecord();
		r.setFile_id(id);
		r.setFile_type(type);
		r.setUser_id(phone);
		r.setDescription(text);
		r.setTitle(text);
		r.setUrl(url);
		assertEquals("1", client.insertFileRecord(r));
		return id;
	}

	/** A video uploaded to the Youku stand-in (then in the given state there) and shared under its id, as the upload does. */
	String video(String phone, String title, String state) throws Exception {
		// Builds a multipart/form-data request by hand with boundary BB: a client_id part, a title
		// part, a file part holding the sample video, and the closing --BB--.
		HttpURLConnection c = (HttpURLConnection) new URL(base + "/v2/videos/upload").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=BB");
		// Closing the output stream in the try block ends the request body before the response is
		// read below.
		try (OutputStream out = c.getOutputStream(); InputStream in = getClass().getResourceAsStream("/media/sample.mp4")) {
			out.write(("--BB\r\nContent-Disposition: form-data; name=\"client_id\"\r\n\r\n" + YouKuUpload.getCLIENT_ID()
					+ "\r\n--BB\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n" + title
					+ "\r\n--BB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"v.mp4\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// Copies the bundled sample.mp4 from the test resources straight into the file part.
			in.transferTo(out);
			out.write("\r\n--BB--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The reply's video_id becomes the share's file id, which links the web-service record to
		// the video on the server.
		String id = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("video_id").getAsString();
		// With null, the video keeps the state the server gives new uploads; blocked, fail and
		// in_review are set here to drive the list filtering that allVideos checks.
		if (state != null) StandinServer.youku.setState(id, state);
		// The url is the play address, which videoDetails expects the player to receive unchanged.
		return share(phone, "video", id, title, base + "/v2/videos/play/" + id + ".mp4");
	}

	/** A video record as the server's list gives it, or null. */
	FileRecord record(String id) {
		// Page 1 with 99 per page ordered by date covers every video these tests create (at most
		// twelve); the records sit under the reply's "videos" key.
		List<FileRecord> all = new Gson().fromJson(JsonParser.parseString(client.findAllFileNew("video", "date", 1, 99, null))
				.getAsJsonObject().get("videos"), new TypeToken<List<FileRecord>>() {}.getType());
		for (FileRecord r : all)
			if (r.getFile_id().equals(id)) return r;
		return null;
	}

	/** MainActivity (first logged in with the saved phone and password, as the app does on start), then the car-share tab and a sub-tab. */
	MainActivity open(String phone, int subTab) throws Exception {
		// Setting phone and password before the activity is built lets the startup login use them;
		// with null nothing is set and the test runs logged out.
		BaseApplication app = BaseApplication.getInstance();
		if (phone != null) {
			app.setPhoneNum(phone);
			app.setPassword(PWD);
		}
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the work that startup posted; with a phone, the wait for isLogin follows so that
		// the sub-tab's first load is made as the logged-in user.
		idle(0);
		if (phone != null) until(() -> app.isLogin);
		// The first click selects the car-share tab and the second picks the sub-tab, for example
		// picRb or videoRb.
		click(main.get(), R.id.carshareRb);
		click(main.get(), subTab);
		return main.get();
	}

	/**
	 * Idling after the click runs the work the click posted, so the next assert sees its effect.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(0);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Finds the tab fragment by its tag, then among its child fragments the one of the given page
	 * class, and returns that page's list; null if the pager has not created that page.
	 */
	static ZrcListView list(MainActivity a, String tab, Class<? extends Fragment> page) {
		for (Fragment f : a.getSupportFragmentManager().findFragmentByTag(tab).getChildFragmentManager().getFragments())
			if (page.isInstance(f)) return (ZrcListView) f.getView().findViewById(R.id.listView);
		return null;
	}

	/** The text of a view in the row of an adapter position, as shown. */
	static String shown(ZrcListView l, int position, int id) {
		// null when the row is scrolled off screen.
		View row = row(l, position);
		return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Adapter positions leave out header rows, while children include headers and only visible
	 * rows. For example, position 0 with one header and first visible 0 is child 1. getChildAt
	 * returns null past the last visible child.
	 */
	static View row(ZrcListView l, int position) {
		return l.getChildAt(position + l.getHeaderViewsCount() - l.getFirstVisiblePosition());
	}

	/** A finger pulls the list down from its top by half its height. */
	static void pull(ZrcListView l) {
		// Down 20 px from the top, five moves each a tenth of the height further down, 20 ms
		// apart, then up at half the height. With a 600 px list the moves reach 80, 140, 200, 260
		// and 320, and the finger lifts at 320.
		long t = SystemClock.uptimeMillis();
		float x = l.getWidth() / 2f, y = 20;
		l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			l.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + i * l.getHeight() / 10f, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + l.getHeight() / 2f, 0));
		idle(0);
	}

	/** The sort button's menu of a sub-tab: 0 newest, 1 hottest. */
	static void sort(MainActivity a, String tab, int item) {
		// The sort button opens a popup, and the newest popup's content holds the menu list; the
		// item is clicked by its index, which is also its position and id.
		a.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(R.id.sortBt).performClick();
		ListView items = StartTest.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		items.performItemClick(items.getChildAt(item), item, item);
		idle(0);
	}

	/**
	 * Once the list has headers or footers, its adapter is a HeaderViewListAdapter; unwrapping it
	 * makes getCount and getItem cover data rows only.
	 */
	static BaseAdapter rows(ZrcListView l) {
		ListAdapter a = l.getAdapter();
		return (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	/**
	 * Returns the refresh message while the SimpleHeader is a child of the list, else null; tests
	 * treat null as no refresh result shown.
	 */
	static String header(ZrcListView l) {
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i) instanceof SimpleHeader) return ((SimpleHeader) l.getChildAt(i)).getText().toString();
		return null;
	}

	@Test
	public void allPictures() throws Exception {
		// Ten pictures with alternating owners (even i belong to P2), so the newest, pic10, is
		// P2's.
		for (int i = 1; i <= 10; i++) share(i % 2 == 0 ? P2 : P1, "picture", "pic" + i, "图" + i);
		MainActivity a = open(null, R.id.picRb);
		ZrcListView l = list(a, "PictureFragment", AllPicShareFragment.class);
		// The first page holds 8 of the 10 shares.
		until(() -> rows(l).getCount() == 8);
		assertEquals(a.getString(R.string.load_successfully), header(l));
		assertEquals("图10", shown(l, 0, R.id.describe));
		assertEquals("小李", shown(l, 0, R.id.nick));
		// load more: the last row shows, the footer runs, the next page follows
		l.setSelection(l.getCount() - 1);
		idle(20);
		assertEquals(1, l.getFooterViewsCount());
		idle(800);
		until(() -> rows(l).getCount() == 10);
		assertEquals("图1", ((FileRecord) rows(l).getItem(9)).getDescription());
		// With all 10 loaded, the footer is removed because no page is left.
		assertEquals(0, l.getFooterViewsCount());
		// pull down shows a share posted meanwhile
		Thread.sleep(1000);
		share(P1, "picture", "pic11", "图11");
		// The pull only refreshes from the top, so the list is scrolled back first; the refresh
		// replaces the list with the first 8 again.
		l.setSelection(0);
		idle(20);
		pull(l);
		assertNotNull(header(l));
		until(() -> rows(l).getCount() == 8 && "图11".equals(shown(l, 0, R.id.describe)));
		// hottest, then newest again
		for (int i = 0; i < 3; i++) client.addPlayNum("pic3");
		client.addPlayNum("pic5");
		sort(a, "PictureFragment", 1);
		until(() -> rows(l).getCount() == 8 && "图3".equals(shown(l, 0, R.id.describe)));
		assertEquals("3", shown(l, 0, R.id.cb_look));
		assertEquals("图5", ((FileRecord) rows(l).getItem(1)).getDescription());
		sort(a, "PictureFragment", 0);
		until(() -> rows(l).getCount() == 8 && "图11".equals(shown(l, 0, R.id.describe)));
	}

	@Test
	public void allVideos() throws Exception {
		// Index 0 is unused so that v[i] and states[i] match video i: v1 blocked, v2 fail, v3
		// normal, v4 in_review, the rest left in their upload state.
		String[] v = new String[12];
		String[] states = {null, "blocked", "fail", "normal", "in_review", null, null, null, null, null, null, null};
		for (int i = 1; i <= 11; i++) v[i] = video(i % 2 == 0 ? P2 : P1, "视频" + i, states[i]);
		MainActivity a = open(null, R.id.videoRb);
		ZrcListView l = list(a, "VideoFragment", AllVideoShareFragment.class);
		// page 1: the 8 newest, all "encoding" on the server, checked on the video service; in_review is left out
		until(() -> rows(l).getCount() == 7);
		assertEquals(a.getString(R.string.load_successfully), header(l));
		assertEquals("视频11", shown(l, 0, R.id.describe));
		// Header rows come first among the children, so this is the first data row's thumbnail.
		ImageView thumb = l.getChildAt(l.getHeaderViewsCount()).findViewById(R.id.iv_image);
		until(() -> thumb.getDrawable() instanceof BitmapDrawable);
		// Checking each video on the server writes back its state and a thumbnail URL built from
		// the video id.
		until(() -> "in_review".equals(record(v[4]).getState()));
		assertEquals(base + "/v2/videos/thumbnail/" + v[11] + ".jpg", record(v[11]).getThumjbnail());
		assertEquals("normal", record(v[11]).getState());
		// page 2: fail and blocked are deleted from the server, the normal one is shown
		l.setSelection(l.getCount() - 1);
		idle(820);
		until(() -> rows(l).getCount() == 8);
		assertEquals("视频3", ((FileRecord) rows(l).getItem(7)).getDescription());
		until(() -> record(v[1]) == null && record(v[2]) == null);
		assertEquals("normal", record(v[3]).getState());
		// too few normal ones on page 2, so page 3 (empty) is fetched: the load-more ends with it
		until(() -> l.getFooterViewsCount() == 0);
		// a pull loads page 1 again; another one within 30 s only ends
		video(P1, "视频12", null);
		// Waiting 30 s puts the next pull outside the 30 s window, so it really reloads page 1;
		// the pull right after it falls inside the window, and the list stays at 8.
		l.setSelection(0);
		idle(30000);
		pull(l);
		until(() -> rows(l).getCount() == 8 && "视频12".equals(shown(l, 0, R.id.describe)));
		pull(l);
		assertEquals(a.getString(R.string.load_successfully), header(l));
		assertEquals(8, rows(l).getCount());
		// hottest, then newest
		client.addPlayNum(v[7]);
		client.addPlayNum(v[7]);
		client.addPlayNum(v[9]);
		sort(a, "VideoFragment", 1);
		until(() -> rows(l).getCount() == 8 && "视频7".equals(shown(l, 0, R.id.describe)));
		assertEquals("2", shown(l, 0, R.id.cb_look));
		assertEquals("视频9", ((FileRecord) rows(l).getItem(1)).getDescription());
		sort(a, "VideoFragment", 0);
		until(() -> rows(l).getCount() == 8 && "视频12".equals(shown(l, 0, R.id.describe)));
	}

	@Test
	public void myShares() throws Exception {
		share(P1, "picture", "pic1", "我的图");
		share(P2, "picture", "pic2", "别人的图");
		// Both of P1's videos should be listed, and P2's video should not; review is the newer of
		// the two and so comes first.
		String mine = video(P1, "我的视频", null), review = video(P1, "审核中", "in_review");
		video(P2, "别人的视频", null);
		MainActivity a = open(P1, R.id.videoRb);
		click(a, R.id.myVideoRb);
		ZrcListView mv = list(a, "VideoFragment", MyVideoShareFragment.class);
		// my videos: each checked on the video service and kept, the one in review labelled
		until(() -> rows(mv).getCount() == 2);
		assertEquals("审核中", shown(mv, 0, R.id.describe));
		assertEquals(a.getString(R.string.video_inreview), shown(mv, 0, R.id.tv_review));
		assertEquals(View.GONE, row(mv, 1).findViewById(R.id.tv_review).getVisibility());
		until(() -> "in_review".equals(record(review).getState()) && "normal".equals(record(mine).getState()));
		// Tapping the video still in review starts no detail screen.
		tapRow(mv, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
		click(a, R.id.picRb);
		click(a, R.id.myPicRb);
		ZrcListView mp = list(a, "PictureFragment", MyPicShareFragment.class);
		until(() -> rows(mp).getCount() == 1);
		assertEquals("我的图", shown(mp, 0, R.id.describe));
		// logging out on the user screen; both lists are cleared when the main screen comes back
		click(a, R.id.mineRb);
		click(a, R.id.infoRl);
		main.pause();
		Activity info = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		click(info, R.id.logout);
		// Confirming the logout dialog logs out and finishes the user screen; resuming main is
		// what empties both "mine" lists.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		until(() -> info.isFinishing());
		main.resume();
		idle(0);
		assertFalse(BaseApplication.getInstance().isLogin);
		assertEquals(0, rows(mp).getCount());
		assertEquals(0, rows(mv).getCount());
	}

	@Test
	public void ranking() throws Exception {
		// Eleven more users share one picture each; the ids run from …11 to …21, so r5 belongs to
		// the user ending 0015.
		for (int i = 1; i <= 11; i++) share("139000000" + (10 + i), "picture", "r" + i, "");
		share(P1, "picture", "mine", "");
		// Counts become r5 = 3, r7 = 2, mine = 1, the others 0, so P1 ranks third. The first page
		// shows 10 of the 12 users who share, with phone-number nicknames masked.
		for (String id : new String[] {"r5", "r5", "r5", "r7", "r7", "mine"}) client.addPlayNum(id);
		MainActivity a = open(P1, R.id.videoRb);
		click(a, R.id.rankRb);
		ZrcListView l = list(a, "VideoFragment", RankingFragment.class);
		// tx2 shows the rank label once the user's own rank has arrived.
		until(() -> rows(l).getCount() == 10 && a.getString(R.string.rank).equals(text(a, R.id.tx2)));
		assertEquals("139****0015", shown(l, 0, R.id.tv_nick));
		assertEquals("1", shown(l, 0, R.id.tv_rank));
		assertEquals("老王", shown(l, 2, R.id.tv_nick));
		assertEquals("老王", text(a, R.id.tv_mynick));
		assertEquals("3", text(a, R.id.tv_myrank));
		l.setSelection(l.getCount() - 1);
		idle(820);
		// Load-more brings the last 2 users; the 12th carries rank 12.
		until(() -> rows(l).getCount() == 12);
		assertEquals(12, ((FileRanking) rows(l).getItem(11)).getRangking());
	}

	@Test
	public void pictureDetails() throws Exception {
		// P2 shares and makes the first comment, and P1 views them, so the nick and comment rows
		// belong to P2.
		share(P2, "picture", "pic1", "风景");
		comment(P2, "pic1", "第一条");
		MainActivity a = open(P1, R.id.picRb);
		ZrcListView l = list(a, "PictureFragment", AllPicShareFragment.class);
		until(() -> rows(l).getCount() == 1);
		tapRow(l, 0);
		Activity d = next(a, PicDetailsActivity.class);
		assertEquals(d.getString(R.string.pic_details), text(d, R.id.file_manage_titile));
		assertEquals("小李", text(d, R.id.nick));
		assertEquals("风景", text(d, R.id.describe));
		assertEquals("1", text(d, R.id.cb_comment));
		// the look count goes up by one, here and on the server
		until(() -> "1".equals(text(d, R.id.cb_look)));
		// Opening the details raises play_num on the server, not only the shown count.
		assertTrue(client.findAllFileNew("picture", "date", 1, 8, null).contains("\"play_num\":\"1\""));
		ZrcListView c = d.findViewById(R.id.listView);
		until(() -> rows(c).getCount() == 1);
		assertEquals("第一条", shown(c, 0, R.id.tv_comment));
		assertEquals("小李", shown(c, 0, R.id.tv_nick));
		like(d, "pic1");
		publish(d, c);
		// the original picture: zoomed by two fingers, closed by a tap
		click(d, R.id.iv_image);
		Activity o = next(d, ShowOriginalImgActivity.class);
		ImageView z = o.findViewById(R.id.image);
		until(() -> z.getDrawable() instanceof BitmapDrawable);
		// fit is the scale before the gesture. The pinch spreads the fingers from 200 to 340 px
		// apart and must raise the scale by more than 20%.
		float fit = scale(z);
		pinch(z, 100, 170);
		assertTrue(scale(z) > fit * 1.2f);
		// After the pinch settles, a single tap closes the screen, but not at once: it is still
		// open at the up and is finishing 400 ms later.
		idle(600);
		long t = SystemClock.uptimeMillis();
		z.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		z.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		assertFalse(o.isFinishing());
		idle(400);
		assertTrue(o.isFinishing());
	}

	/** Opens the comment box and sends a text. */
	static void send(Activity d, String text) {
		// The comment box opens in a popup window, which is found as the application's latest
		// popup.
		click(d, R.id.cb_comment);
		View box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) box.findViewById(R.id.edi_comment)).setText(text);
		box.findViewById(R.id.bt_comment).performClick();
		idle(0);
	}

	/** A comment: refused when empty, then published, counted and listed first under the commenter's name. */
	void publish(Activity d, ZrcListView c) throws Exception {
		// n is taken first so that the counts are checked against the list before this comment.
		int n = rows(c).getCount();
		// An empty text gives the empty-content toast, and the text field count stays n.
		send(d, "");
		assertEquals(d.getString(R.string.publish_content_cannot_empty), toast());
		send(d, "拍得好");
		until(() -> d.getString(R.string.publish_success).equals(toast()));
		assertEquals(String.valueOf(n + 1), text(d, R.id.cb_comment));
		until(() -> rows(c).getCount() == n + 1 && "拍得好".equals(shown(c, 0, R.id.tv_comment)));
		assertEquals("老王", shown(c, 0, R.id.tv_nick));
		// The new comment is first, under the logged-in user's name, with the just-now date text.
		assertEquals("刚刚", shown(c, 0, R.id.tv_date));
	}

	/** Like, then unlike: the count and the icon follow, and the server holds the like. */
	void like(Activity d, String id) throws Exception {
		CheckBox like = d.findViewById(R.id.cb_appreciate);
		// The like state for the id is cached only after the details load it; the checkbox is
		// checked after that.
		until(() -> BaseApplication.getInstance().getAppreciateCach().containsKey(id));
		assertTrue(icon(like, R.drawable.appreciate));
		like.performClick();
		until(() -> "1".equals(like.getText().toString()));
		assertTrue(icon(like, R.drawable.appreciatebyme));
		// validFileGood answers "0" while P1's like is stored and "1" after the unlike.
		assertEquals("0", client.validFileGood(id, P1));
		Thread.sleep(800);
		like.performClick();
		until(() -> "0".equals(like.getText().toString()));
		assertTrue(icon(like, R.drawable.appreciate));
		assertEquals("1", client.validFileGood(id, P1));
	}

	static boolean icon(CheckBox b, int res) {
		// Drawables loaded from the same resource share one constant state, so this tells which
		// icon is the left compound drawable.
		return b.getCompoundDrawables()[0].getConstantState() == b.getResources().getDrawable(res).getConstantState();
	}

	void comment(String phone, String id, String text) {
		FileReview r = new FileReview();
		r.setFile_id(id);
		r.setUser_id(phone);
		r.setContent(text);
		assertEquals("1", client.insertFileReview(r));
	}

	static void tapRow(ZrcListView l, int position) {
		// ListView item clicks count header rows in the position, so the header count is added
		// before the click is sent.
		int p = position + l.getHeaderViewsCount();
		l.performItemClick(l.getChildAt(p - l.getFirstVisiblePosition()), p, p);
		idle(0);
	}

	static String toast() {
		// The app's toasts use a custom view; the text is read from its TextViewInfo child, and
		// null means no toast was shown.
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.TextViewInfo)).getText().toString();
	}

	static float scale(ImageView v) {
		// Reads the horizontal scale from the image's matrix, which changes when the picture is
		// zoomed.
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	/** Two fingers across the middle of the view, from a distance of 2 * from to 2 * to. */
	static void pinch(View v, float from, float to) {
		// For pinch(z, 100, 170) the fingers start at cx - 100 and cx + 100, move out 7 px per
		// step over 10 moves 16 ms apart, and lift at cx - 170 and cx + 170.
		float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, cx - from, cy));
		// Shifting 1 into the pointer-index bits marks the second finger as the one going down;
		// the same is done for its lift below.
		v.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - from, cy, cx + from, cy));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(touch(t, t + 10 + 16 * i, MotionEvent.ACTION_MOVE, cx - from - (to - from) * i / 10, cy, cx + from + (to - from) * i / 10, cy));
		v.dispatchTouchEvent(touch(t, t + 200, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - to, cy, cx + to, cy));
		v.dispatchTouchEvent(touch(t, t + 210, MotionEvent.ACTION_UP, cx - to, cy));
		idle(0);
	}

	/**
	 * xy holds x,y pairs, one pair per pointer. Pointer ids run from 0, pressure and size are 1,
	 * and the source is the touchscreen, as a real multi-touch event would carry.
	 */
	static MotionEvent touch(long down, long t, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		return MotionEvent.obtain(down, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test
	public void videoDetails() throws Exception {
		String id = video(P2, "夜景", null);
		comment(P2, id, "第一条");
		MainActivity a = open(P1, R.id.videoRb);
		ZrcListView l = list(a, "VideoFragment", AllVideoShareFragment.class);
		until(() -> rows(l).getCount() == 1);
		// on mobile data the first opening asks
		tapRow(l, 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.not_wifi_use_data_notify), ((TextView) ask.findViewById(R.id.tv_message)).getText().toString());
		ask.findViewById(R.id.confirm).performClick();
		Activity d = next(a, VideoDetailsActivity.class);
		assertEquals("小李", text(d, R.id.nick));
		assertEquals("夜景", text(d, R.id.describe));
		// the player plays the video the video service holds for the shared id
		ViewGroup player = d.findViewById(R.id.full_holder);
		// Child 0 of the holder is the VideoView and child 1 the full-screen button.
		VideoView video = (VideoView) player.getChildAt(0);
		String uri = base + "/v2/videos/play/" + id + ".mp4";
		// The player gets the play URL stored with the share and has been started.
		assertEquals(uri, shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		until(() -> "1".equals(text(d, R.id.cb_look)));
		ZrcListView c = d.findViewById(R.id.listView);
		until(() -> rows(c).getCount() == 1);
		assertEquals("第一条", shown(c, 0, R.id.tv_comment));
		// full screen, and back to the small player
		player.getChildAt(1).performClick();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
		assertEquals(View.GONE, c.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, d.getRequestedOrientation());
		click(d, R.id.iv_back);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, player.getLayoutParams().height);
		assertEquals(View.VISIBLE, c.getVisibility());
		assertFalse(d.isFinishing());
		like(d, id);
		publish(d, c);
		click(d, R.id.iv_back);
		assertTrue(d.isFinishing());
	}

	@Test
	public void reconnectReloadsVisibleLists() throws Exception {
		video(P2, "视频1", null);
		share(P1, "picture", "pic1", "图1");
		// Nothing listens on port 1, so the connectivity check fails and the first loads end empty
		// with no header message.
		System.setProperty("allezo.server", "http://127.0.0.1:1/synfirst/");
		assertFalse(NetworkUtil.isNetWorkConnected(RuntimeEnvironment.getApplication()));
		MainActivity a = open(null, R.id.videoRb);
		ZrcListView all = list(a, "VideoFragment", AllVideoShareFragment.class), rank = list(a, "VideoFragment", RankingFragment.class);
		idle(1000);
		assertEquals(0, rows(all).getCount());
		assertNull(header(all));
		// the network comes back: the app's receiver (registered 10 s after start) runs the probe
		System.setProperty("allezo.server", base + "/synfirst/");
		// The receiver exists only 10 s after start, so the broadcast is sent after that. It sets
		// the flag to 0 and starts NetworkCheckService, which is then run by hand.
		idle(10000);
		a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertEquals(0, NetworkUtil.getConnFlag());
		Intent probe = shadowOf(a).getNextStartedService();
		assertEquals(NetworkCheckService.class.getName(), probe.getComponent().getClassName());
		Robolectric.buildService(NetworkCheckService.class, probe).create().startCommand(0, 1);
		// The probe ends with flag 2 and reloads the shown lists: one video and two ranked users,
		// P2 for the video and P1 for the picture.
		until(() -> rows(all).getCount() == 1 && rows(rank).getCount() == 2);
		assertEquals(2, NetworkUtil.getConnFlag());
		assertEquals("视频1", shown(all, 0, R.id.describe));
		// Logged out, the own-rank line says the user has not logged in.
		assertEquals(a.getString(R.string.had_not_login), text(a, R.id.tx2));
	}

	/** Logged out, a like or a comment asks for a login; offline, share and pulls say so. On Wi-Fi a video opens without asking. */
	/** Logged out, the "mine" pages end their first refresh and stay empty. */
	@Test
	public void myPagesLoggedOut() throws Exception {
		share(P1, "picture", "pic1", "图");
		MainActivity a = open(null, R.id.videoRb);
		ZrcListView mv = list(a, "VideoFragment", MyVideoShareFragment.class);
		// Logged out, each "mine" page ends its first refresh with load_failure and shows no rows,
		// although P1 has a share.
		until(() -> a.getString(R.string.load_failure).equals(header(mv)));
		click(a, R.id.picRb);
		ZrcListView mp = list(a, "PictureFragment", MyPicShareFragment.class);
		until(() -> a.getString(R.string.load_failure).equals(header(mp)));
		assertEquals(0, rows(mv).getCount() + rows(mp).getCount());
	}

	@Test
	public void guardsWhenLoggedOutOrOffline() throws Exception {
		video(P2, "视频", null);
		MainActivity a = open(null, R.id.videoRb);
		ZrcListView l = list(a, "VideoFragment", AllVideoShareFragment.class);
		until(() -> rows(l).getCount() == 1);
		// On Wi-Fi, tapping the video opens the details without the mobile-data dialog.
		StartTest.onWifi(a, "Home");
		tapRow(l, 0);
		assertNull(ShadowDialog.getLatestDialog());
		Activity d = next(a, VideoDetailsActivity.class);
		click(d, R.id.cb_appreciate);
		// A like and a comment while logged out both give the login toast, and the like count
		// stays 0.
		assertEquals(a.getString(R.string.please_login_before_the_operation), toast());
		assertEquals("0", text(d, R.id.cb_appreciate));
		send(d, "你好");
		assertEquals(a.getString(R.string.please_login_before_the_operation), toast());
		// With the server address dead, sharing gives the not-connected toast, and pulls on the
		// comments and on the list end with the try-again message while the list keeps its row.
		System.setProperty("allezo.server", "http://127.0.0.1:1/synfirst/");
		assertFalse(NetworkUtil.isNetWorkConnected(RuntimeEnvironment.getApplication()));
		click(d, R.id.cb_share);
		assertEquals(a.getString(R.string.network_not_connect), toast());
		ZrcListView c = d.findViewById(R.id.listView);
		pull(c);
		assertEquals(a.getString(R.string.please_try_again_after_networking), header(c));
		pull(l);
		assertEquals(a.getString(R.string.please_try_again_after_networking), header(l));
		assertEquals(1, rows(l).getCount());
	}

	/** Two rows bound to one picture at once (as a list binds its first row while it lays itself out) both show it. */
	@Test
	public void oneUrlBoundTwiceAtOnce() throws Exception {
		ImageView first = new ImageView(RuntimeEnvironment.getApplication()), second = new ImageView(RuntimeEnvironment.getApplication());
		String url = base + "/synfirst/images/" + P1 + "_" + P1 + ".jpg";
		// Both binds start before either load ends; each view must get the picture, not only the
		// first one bound.
		BaseApplication.getInstance().getLoader().bindBitmap(url, first, 100, 100, true, null);
		BaseApplication.getInstance().getLoader().bindBitmap(url, second, 100, 100, true, null);
		until(() -> first.getDrawable() != null && second.getDrawable() != null);
	}

	@Test
	public void rankingWithoutOwnShares() throws Exception {
		// P2 has no share, so the ranking lists only P1, and tx2 says P2 has no rank while the
		// own-nick panel is hidden.
		share(P1, "picture", "pic1", "");
		MainActivity a = open(P2, R.id.videoRb);
		click(a, R.id.rankRb);
		ZrcListView l = list(a, "VideoFragment", RankingFragment.class);
		until(() -> rows(l).getCount() == 1 && a.getString(R.string.had_not_my_rank).equals(text(a, R.id.tx2)));
		assertEquals(View.GONE, a.findViewById(R.id.rl_nick).getVisibility());
	}

	/** A comment with a banned word is refused; with the server gone, a comment, a like and the loads fail. */
	@Test
	public void refusalsAndFailures() throws Exception {
		share(P2, "picture", "pic1", "图");
		MainActivity a = open(P1, R.id.picRb);
		ZrcListView l = list(a, "PictureFragment", AllPicShareFragment.class);
		until(() -> rows(l).getCount() == 1);
		tapRow(l, 0);
		Activity d = next(a, PicDetailsActivity.class);
		// Adding a word to the server's sensitive list makes a comment that contains it come back
		// as illegal, and the comment count stays 0.
		StandinServer.synfirst.sensitive.add("坏话");
		send(d, "说坏话");
		until(() -> a.getString(R.string.publish_illegal).equals(toast()));
		assertEquals("0", text(d, R.id.cb_comment));
		// Waits for the like state before stopping the server, so that the later like click makes
		// a request that fails.
		until(() -> BaseApplication.getInstance().getAppreciateCach().containsKey("pic1"));
		StandinServer.stop();
		send(d, "好");
		until(() -> a.getString(R.string.publish_failure).equals(toast()));
		click(d, R.id.cb_appreciate);
		until(() -> a.getString(R.string.oprecation_failure).equals(toast()));
		assertEquals("0", text(d, R.id.cb_appreciate));
		ZrcListView c = d.findViewById(R.id.listView);
		pull(c);
		until(() -> a.getString(R.string.load_failure).equals(header(c)));
		pull(l);
		until(() -> a.getString(R.string.load_failure).equals(header(l)));
		// The failed reload empties the list as well as showing load_failure.
		assertEquals(0, rows(l).getCount());
	}

	/** A web service that answers every call with a count but no list: {"total":0}. */
	static HttpServer countOnly() throws Exception {
		// Listens on an ephemeral port of the loopback address. Every path drains the request and
		// answers a return element whose JSON has a total but no list; the property points the app
		// at it, and the caller must stop it.
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.createContext("/", x -> {
			x.getRequestBody().readAllBytes();
			byte[] b = "<r><return>{\"total\":0}</return></r>".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		System.setProperty("allezo.server", "http://127.0.0.1:" + s.getAddress().getPort() + "/");
		return s;
	}

	/** A reply without its list fails the load as no reply does: the lists' and the comments' pulls end in load_failure. */
	@Test
	public void repliesWithoutTheirList() throws Exception {
		MainActivity a = open(P1, R.id.videoRb);
		List<ZrcListView> video = List.of(list(a, "VideoFragment", RankingFragment.class), list(a, "VideoFragment", AllVideoShareFragment.class),
				list(a, "VideoFragment", MyVideoShareFragment.class));
		// Waits until every first load has finished and its header is gone; the 30 s idle then
		// moves the pulls outside the window in which a repeat pull only ends.
		for (ZrcListView l : video) until(() -> header(l) == null);
		idle(30000);
		HttpServer bare = countOnly();
		try {
			for (ZrcListView l : video) {
				pull(l);
				until(() -> a.getString(R.string.load_failure).equals(header(l)));
			}
			// Both detail screens are built directly with a record of id v1 as the "fileRecord"
			// extra, so their comment pulls also reach the server that gives no list.
			FileRecord r = new FileRecord();
			r.setFile_id("v1");
			for (Class<? extends Activity> screen : List.of(PicDetailsActivity.class, VideoDetailsActivity.class)) {
				Activity d = Robolectric.buildActivity(screen, new Intent().putExtra("fileRecord", r)).setup().get();
				ZrcListView c = d.findViewById(R.id.listView);
				idle(100);
				pull(c);
				until(() -> d.getString(R.string.load_failure).equals(header(c)));
			}
		} finally {
			bare.stop(0);
		}
	}

	/** The list's next page is loaded but not yet shown when the sort changes: only the new order's first page shows. */
	static void sortDuringLoadMore(MainActivity a, String tab, Class<? extends Fragment> page, int item, String first) throws Exception {
		// The first page must be in, 8 rows, before load-more is started.
		ZrcListView l = list(a, tab, page);
		until(() -> rows(l).getCount() == 8);
		l.setSelection(l.getCount() - 1);
		// 820 ms starts the next page's request, and the real-time sleep lets its reply arrive on
		// its background thread; the sort then comes before that page is shown.
		idle(820);
		Thread.sleep(500);
		sort(a, tab, item);
		until(() -> rows(l).getCount() >= 8);
		assertEquals(first, ((FileRecord) rows(l).getItem(0)).getDescription());
		// Only the new order's first page shows: still 8 rows, not 8 plus the stale next page.
		assertEquals(8, rows(l).getCount());
	}

	@Test
	public void sortDuringLoadMore() throws Exception {
		String v3 = null;
		for (int i = 1; i <= 10; i++) {
			share(P1, "picture", "pic" + i, "图" + i);
			String v = video(P1, "视频" + i, null);
			if (i == 3) v3 = v;
		}
		// pic3 and the third video get one play each, so hottest puts 图3 first, while with no play
		// counts the newest, 视频10, heads the list.
		client.addPlayNum("pic3");
		client.addPlayNum(v3);
		MainActivity a = open(null, R.id.picRb);
		sortDuringLoadMore(a, "PictureFragment", AllPicShareFragment.class, 1, "图3");
		// the video tab takes the hottest order on, then goes back to the newest
		click(a, R.id.videoRb);
		sortDuringLoadMore(a, "VideoFragment", AllVideoShareFragment.class, 0, "视频10");
	}

	/** After a rotation the pager shows the pages the fragment manager restored, and a sort change reaches them. */
	@Test
	public void sortAfterRotation() throws Exception {
		share(P1, "picture", "pic1", "图1");
		share(P1, "picture", "pic2", "图2");
		// pic1 gets one play, so newest shows 图2 first and hottest 图1 first, which tells the two
		// orders apart after the recreate.
		client.addPlayNum("pic1");
		MainActivity a = open(null, R.id.picRb);
		until(() -> rows(list(a, "PictureFragment", AllPicShareFragment.class)).getCount() == 2);
		// Recreating stands in for a rotation; the tab is clicked again on the new activity, and
		// its list comes from the restored fragments.
		main.recreate();
		idle(0);
		MainActivity b = main.get();
		click(b, R.id.picRb);
		ZrcListView l = list(b, "PictureFragment", AllPicShareFragment.class);
		until(() -> rows(l).getCount() == 2 && "图2".equals(((FileRecord) rows(l).getItem(0)).getDescription()));
		sort(b, "PictureFragment", 1);
		until(() -> rows(l).getCount() == 2 && "图1".equals(((FileRecord) rows(l).getItem(0)).getDescription()));
	}
}
