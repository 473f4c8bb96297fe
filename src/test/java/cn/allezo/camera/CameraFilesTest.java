/*
 * Tests the camera's file list, reached from the live view, against DashCam serving a temporary
 * card of 12 normal and 2 event clips. It covers the loop and event grids, paging by pull-up and
 * refresh by pull-down, downloads with confirmation, progress and cancel, playback of a tapped
 * clip, device stream playback, and the back routes. Helpers read the grid through its
 * sticky-header adapter wrapper and compare it with the card's own folder listings. Setup,
 * polling, toasts and the static teardown list come from CameraLiveTest, so the live view's
 * surfaces are destroyed here before the list screen is built.
 */
package cn.allezo.camera;

import static cn.allezo.camera.CameraLiveTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import cn.allezo.camera.activity.SplashActivity;
import cn.allezo.camera.album.view.MediaController;
import cn.allezo.camera.album.view.StickyGridHeadersGridView;
import cn.allezo.camera.device.CameraFileListActivity;
import cn.allezo.camera.device.LiveBackPlayActivity;
import cn.allezo.camera.device.LiveCameraActivity;
import cn.allezo.camera.device.PlayVideoActivity;
import cn.allezo.camera.device.adapter.FileListAdapter;
import cn.allezo.camera.device.entity.GridItem;
import cn.allezo.camera.device.view.PullToRefreshView;
import cn.allezo.cameradv.R;
import stubs.camera.DashCam;

/** Issue 5: the camera's files from the live view's files button: lists, pages, refresh, download, playback. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The folder DashCam serves; tests read it directly for the expected clip names and bytes.
	 */
	File card;
	DashCam cam;

	@Before
	public void startCamera() throws IOException {
		// Twelve normal clips make more than one page, while the 2 event clips fit one.
		cam = host(card = tmp.newFolder("card"), 12, 2);
	}

	@After
	public void stopCamera() {
		hostDown();
	}

	/** The live view's files button. */
	static CameraFileListActivity fileList() {
		LiveCameraActivity live = liveView();
		live.findViewById(R.id.ll_camera_vid_client).performClick();
		assertTrue(live.isFinishing());
		// the live view leaves the screen: its surface goes, and with it the stream
		for (Runnable r : teardown) r.run();
		// Cleared so hostDown does not destroy the same surfaces a second time after the test.
		teardown.clear();
		// build also asserts that the live view started CameraFileListActivity.
		return build(CameraFileListActivity.class, shadowOf(live).getNextStartedActivity());
	}

	static StickyGridHeadersGridView grid(CameraFileListActivity files, int id) {
		StickyGridHeadersGridView grid = files.findViewById(id);
		// The adapter is only set once the camera's listing has arrived, so it is polled; idle(0)
		// then runs the layout the new adapter posted.
		until(() -> grid.getAdapter() != null, 3000);
		StartTest.idle(0);
		return grid;
	}

	static StickyGridHeadersBaseAdapter shown(StickyGridHeadersGridView grid) {
		// The grid holds a wrapper around the app's adapter; unwrapping gives the app's own item
		// and header counts without the positions the wrapper adds for headers.
		return ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
	}

	static List<String> names(StickyGridHeadersGridView grid) {
		List<String> l = new ArrayList<>();
		// Names come from the adapter, not the child views, so items scrolled off screen are
		// included.
		for (int i = 0; i < shown(grid).getCount(); i++) l.add(((GridItem) shown(grid).getItem(i)).getName());
		return l;
	}

	static List<String> headers(StickyGridHeadersGridView grid) {
		List<String> l = new ArrayList<>();
		// Each header view is built fresh, with no view to reuse, and read as a TextView.
		for (int h = 0; h < shown(grid).getNumHeaders(); h++) l.add(((TextView) shown(grid).getHeaderView(h, null, grid)).getText().toString());
		return l;
	}

	/** The card's clips of a folder, newest first. */
	List<String> clips(String dir) {
		// File.list gives no order. Clip names share a prefix followed by a time stamp, so reverse
		// lexical order is newest first.
		String[] n = new File(card, dir + "/M_video").list();
		Arrays.sort(n, Collections.reverseOrder());
		return Arrays.asList(n);
	}

	static String date(String ymd) {
		android.content.Context c = RuntimeEnvironment.getApplication();
		// Digits 0 to 3, 4 to 5 and 6 onward of a yyyyMMdd string, each followed by its unit
		// string from resources, as the headers show them.
		return ymd.substring(0, 4) + c.getString(R.string.years) + ymd.substring(4, 6) + c.getString(R.string.month) + ymd.substring(6)
				+ c.getString(R.string.day);
	}

	/** The index of the grid's child that shows the clip. */
	static int cell(StickyGridHeadersGridView grid, String name) {
		// Only children laid out now are searched, by the name text in their ViewHolder tag, so a
		// clip scrolled out of view fails here.
		StartTest.idle(0);
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object tag = grid.getChildAt(i).getTag();
			if (tag instanceof FileListAdapter.ViewHolder && ((FileListAdapter.ViewHolder) tag).tv_pic_file_name.getText().toString().equals(name)) return i;
		}
		throw new AssertionError(name + " not shown");
	}

	/** A finger on the grid cell that shows the clip. */
	static void tap(StickyGridHeadersGridView grid, String name) {
		// A child's adapter position is the first visible position plus its index; the item id is
		// read at that same wrapped position.
		int i = cell(grid, name), at = grid.getFirstVisiblePosition() + i;
		grid.performItemClick(grid.getChildAt(i), at, grid.getAdapter().getItemId(at));
	}

	/** A drag from y to y on the view, as a finger. */
	static void drag(View v, int from, int to) {
		// Down, four even moves and up share one down time and come 10 ms apart at x 100. A drag
		// from 400 to 0 moves through y 300, 200, 100 and 0.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int k = 1; k <= 4; k++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, 100, from + (to - from) * k / 4, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, to, 0));
	}

	@Test
	public void listsShowClipsNewestFirstUnderDatesWithThumbnails() {
		CameraFileListActivity files = fileList();
		StickyGridHeadersGridView loop = grid(files, R.id.loop_grid);
		// The first page holds only the 8 newest normal clips.
		assertEquals(clips("NORMAL").subList(0, 8), names(loop));
		assertEquals(List.of(date("20240502"), date("20240501")), headers(loop));
		String first = names(loop).get(0);
		// The thumbnail URL swaps the A.MP4 ending for T.JPG under the folder's Thumb directory on
		// the camera's address.
		assertEquals("http://" + DashCam.IP + "/NORMAL/Thumb/" + first.replace("A.MP4", "T.JPG"), ((GridItem) shown(loop).getItem(0)).getIconURL());
		ImageView icon = ((FileListAdapter.ViewHolder) loop.getChildAt(cell(loop, first)).getTag()).mIcon;
		// The placeholder drawable shows until the thumbnail loads, so any other resource means
		// the image arrived.
		until(() -> icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.pre_view_no_photo, 5000);
		assertEquals(View.GONE, files.findViewById(R.id.rl_camera_file_not_data).getVisibility());
		// Tab 1 shows the event grid; both event clips come in one listing under one header.
		files.getTabHost().setCurrentTab(1);
		StickyGridHeadersGridView event = grid(files, R.id.gsensor_grid);
		assertEquals(clips("EVENT"), names(event));
		assertEquals(List.of(date("20240502")), headers(event));
	}

	@Test
	public void emptyCardShowsNoData() throws IOException {
		// Sent before the list opens, so the listing the list then fetches comes back empty.
		camSet(0xB9, "");
		CameraFileListActivity files = fileList();
		toast(R.string.temporarily_no_data);
		assertEquals(View.VISIBLE, files.findViewById(R.id.rl_camera_file_not_data).getVisibility());
	}

	@Test
	public void pullUpLoadsNextPageAndPullDownAddsNewerClips() throws Exception {
		CameraFileListActivity files = fileList();
		StickyGridHeadersGridView loop = grid(files, R.id.loop_grid);
		PullToRefreshView pull = files.findViewById(R.id.loop_pull_refresh);
		// The grid is scrolled to its end first, so the upward drag asks for more instead of
		// scrolling.
		loop.setSelection(loop.getAdapter().getCount() - 1);
		StartTest.idle(0);
		drag(pull, 400, 0);
		// the pull's 300 ms pass on the main thread without it waiting for the camera: the page comes after
		StartTest.idle(300);
		assertEquals(8, names(loop).size());
		// The next page brings the other 4 clips, giving the whole folder in order.
		until(() -> names(loop).size() == 12, 3000);
		assertEquals(clips("NORMAL"), names(loop));
		// These two commands, half a second apart, leave one more clip on the card before the
		// refresh.
		camSet(0xA1, "");
		Thread.sleep(500);
		camSet(0xA2, "");
		loop.setSelection(0);
		StartTest.idle(0);
		// At the top, a downward drag refreshes. The list stays at 12 past the 300 ms, then the
		// newer clip makes 13 under a third header.
		drag(pull, 100, 400);
		StartTest.idle(300);
		assertEquals(12, names(loop).size());
		until(() -> names(loop).size() == 13, 3000);
		assertEquals(clips("NORMAL"), names(loop));
		assertEquals(3, headers(loop).size());
	}

	@Test
	public void selectedClipDownloadsIntoVid() throws IOException {
		CameraFileListActivity files = fileList();
		StickyGridHeadersGridView loop = grid(files, R.id.loop_grid);
		String name = names(loop).get(0);
		files.findViewById(R.id.tv_dev_video_file_select).performClick();
		assertTrue(files.findViewById(R.id.rl_dev_video_download).isShown());
		tap(loop, name);
		files.findViewById(R.id.rl_dev_video_download).performClick();
		// dialog takes the newest showing dialog that holds the id, so the confirm dialog here and
		// the progress dialog next are told apart.
		Dialog ask = dialog(R.id.confirm);
		assertEquals(files.getString(R.string.whether_download), text(ask.getWindow().getDecorView(), R.id.tv_message));
		ask.findViewById(R.id.confirm).performClick();
		Dialog progress = dialog(R.id.mProgressBar);
		toast(R.string.download_successful);
		// Once the success toast has shown, the progress dialog must read 100 and 100%, and the
		// saved copy must match the card's clip byte for byte.
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.mProgressBar)).getProgress());
		assertEquals("100%", text(progress.getWindow().getDecorView(), R.id.tv_progress_num));
		assertArrayEquals(Files.readAllBytes(new File(card, "NORMAL/M_video/" + name).toPath()),
				Files.readAllBytes(new File(BaseApplication.SDCARDPATH + "/VID/" + name).toPath()));
		// Toasts are cleared so the latest one comes from the second download, which finds the
		// file already saved.
		ShadowToast.reset();
		// the clip is still selected
		files.findViewById(R.id.rl_dev_video_download).performClick();
		assertEquals(files.getString(R.string.file_item_exist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emergencyClipGoesToLockAndCancelRemovesPartialFile() {
		CameraFileListActivity files = fileList();
		files.getTabHost().setCurrentTab(1);
		StickyGridHeadersGridView event = grid(files, R.id.gsensor_grid);
		files.findViewById(R.id.tv_dev_video_file_select).performClick();
		for (String name : names(event)) {
			boolean cancel = !name.equals(names(event).get(0));
			// The first event clip runs at 1 << 20 and completes. The others run at 32 << 10, so
			// each is still in progress when its stop is pressed.
			DashCam.rate = cancel ? 32 << 10 : 1 << 20;
			tap(event, name);
			files.findViewById(R.id.rl_dev_video_download).performClick();
			dialog(R.id.confirm).findViewById(R.id.confirm).performClick();
			if (!cancel) {
				toast(R.string.download_successful);
				// Event clips are saved into Lock, not VID.
				assertTrue(new File(BaseApplication.SDCARDPATH + "/Lock/" + name).isFile());
				continue;
			}
			View stop = dialog(R.id.ll_cancel).findViewById(R.id.ll_cancel);
			// Partial data goes into DownLoad first. The stop is pressed only once bytes have
			// arrived, and again on every poll until the stop toast appears.
			until(() -> new File(BaseApplication.SDCARDPATH + "/DownLoad/" + name).length() > 0, 5000);
			until(() -> {
				if (ShadowToast.showedToast(files.getString(R.string.download_stop))) return true;
				stop.performClick();
				return false;
			}, 5000);
			// A stopped download leaves DownLoad empty and nothing in Lock.
			assertEquals(0, new File(BaseApplication.SDCARDPATH + "/DownLoad").list().length);
			assertFalse(new File(BaseApplication.SDCARDPATH + "/Lock/" + name).exists());
		}
	}

	@Test
	public void tappedClipPlaysCameraSubStream() throws Exception {
		CameraFileListActivity files = fileList();
		StickyGridHeadersGridView loop = grid(files, R.id.loop_grid);
		// The second clip plays from the sub stream: the A.MP4 ending becomes B.MP4 under S_video.
		String name = names(loop).get(1), url = "http://" + DashCam.IP + "/NORMAL/S_video/" + name.replace("A.MP4", "B.MP4");
		tap(loop, name);
		PlayVideoActivity play = build(PlayVideoActivity.class, shadowOf(files).getNextStartedActivity());
		VideoView video = play.findViewById(R.id.surface_view);
		assertEquals(url, shadowOf(video).getVideoPath());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// The VideoView's controller is read by reflection to see that the app's MediaController
		// class is attached.
		assertTrue(ReflectionHelpers.getField(video, "mMediaController") instanceof MediaController);
		play.findViewById(R.id.back).performClick();
		assertTrue(play.isFinishing());
		// Back closes only the player; the file list stays open under it.
		assertFalse(files.isFinishing());
	}

	@Test
	public void devicePlaybackStreamsPausesSeeksAndCloses() throws Exception {
		String path = "/NORMAL/M_video/NOR_20240502020000_20240502020020.MP4";
		// A clip made from the sample is put on the card, so the camera has a real file to stream
		// under this path.
		Files.copy(new File(MEDIA, "sample.mp4").toPath(), new File(card, path).toPath());
		// Set up first, as recorderTab does, because the splash loads the camera library.
		Robolectric.buildActivity(SplashActivity.class).setup();
		ActivityController<LiveBackPlayActivity> c = Robolectric.buildActivity(LiveBackPlayActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveBackPlayActivity.class).putExtra("path", path)).setup();
		LiveBackPlayActivity play = c.get();
		// Gives the playback view its surface and queues its destruction for hostDown.
		surface(play.findViewById(R.id.sv_preview));
		until(() -> path.equals(cam.stream().playing()), 5000);
		until(() -> !decoded.isEmpty(), 10000);
		TextView now = play.findViewById(R.id.tv_current_time);
		until(() -> !now.getText().toString().equals("00:00"), 5000);
		assertEquals(View.GONE, play.findViewById(R.id.iv_camera_wait).getVisibility());
		ImageView button = play.findViewById(R.id.iv_play);
		button.performClick();
		assertEquals(R.drawable.preview_play_nomal, shadowOf(button.getBackground()).getCreatedFromResId());
		// The pause is checked on the camera side, and its position must hold still across 300 ms.
		until(() -> cam.stream().paused(), 3000);
		int at = cam.stream().position();
		Thread.sleep(300);
		assertEquals(at, cam.stream().position());
		button.performClick();
		until(() -> !cam.stream().paused(), 3000);
		assertEquals(R.drawable.preview_stop_nomal, shadowOf(button.getBackground()).getCreatedFromResId());
		SeekBar bar = play.findViewById(R.id.mediacontroller_progress);
		bar.setProgress(15);
		// Only the touch release seeks, so it is called by hand after setting progress 15. The
		// camera's position must then reach 15 × 15 = 225 in its own units.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		until(() -> cam.stream().position() >= 15 * 15, 3000);
		until(() -> now.getText().toString().compareTo("00:15") >= 0, 5000);
		// Pausing the activity must end the camera's stream, clear CLOSE_FILE and finish the
		// screen.
		c.pause();
		until(() -> cam.stream().playing() == null && !BaseApplication.CLOSE_FILE, 3000);
		assertTrue(play.isFinishing());
		// the camera no longer answers: the wait for the clip's info ends in a failure
		DashCam.stop();
		c = Robolectric.buildActivity(LiveBackPlayActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveBackPlayActivity.class).putExtra("path", path)).setup();
		toast(R.string.failed_to_get_file);
		// The waiting image is hidden again after the failure.
		assertEquals(View.GONE, c.get().findViewById(R.id.iv_camera_wait).getVisibility());
		c.pause();
	}

	@Test
	public void backReturnsToLiveView() {
		CameraFileListActivity files = fileList();
		// The back button and the back key both finish the list and start LiveCameraActivity.
		files.findViewById(R.id.camera_dev_file_list_back).performClick();
		assertTrue(files.isFinishing());
		assertEquals(LiveCameraActivity.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
		files = build(CameraFileListActivity.class, new Intent(files, CameraFileListActivity.class));
		files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(files.isFinishing());
		assertEquals(LiveCameraActivity.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
	}
}
