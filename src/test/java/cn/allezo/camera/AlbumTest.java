/*
 * Robolectric tests that drive the album screens the way a user does: each test writes pictures or
 * clips into folders under SDCARDPATH, opens a screen through MainActivity's album tab, then taps,
 * drags and confirms dialogs and checks both the views and the files left on disk. The folders are
 * shared state across tests, so the @Before method empties them, and files must exist before a
 * screen is opened because the screens read their folder when they start. The static helpers find
 * grid cells, replay touches and read toasts, and StartTest's main, idle, until and next supply
 * the screen starts and the looper.
 */
package cn.allezo.camera;

import static cn.allezo.camera.StartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import cn.allezo.camera.album.EditorVideoActivity;
import cn.allezo.camera.album.PictrueManageActivity;
import cn.allezo.camera.album.PreviewImageActivity;
import cn.allezo.camera.album.UploadActivity;
import cn.allezo.camera.album.VideoManageActivity;
import cn.allezo.camera.album.VideoPlayActivity;
import cn.allezo.camera.album.adapter.FileManageAdapter.ViewHolder;
import cn.allezo.camera.album.entity.FileInfoEntity;
import cn.allezo.camera.album.view.ZoomImageView;
import cn.allezo.cameradv.R;

/** Issue 6: the album tab: pictures and videos by date, preview, delete, play, cut. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AlbumTest {
	/**
	 * The digits after the prefix are the date and time the album shows; P2 and P3 share a day and
	 * P3 is later, so a newest-first grid lists P3, P2, then a header and P1.
	 */
	static final String P1 = "CarDV_20160501_080000A.JPG", P2 = "CarDV_20160502_093000A.JPG", P3 = "CarDV_20160502_181500A.JPG";
	/**
	 * V1 to V3 go to VID and L1 to Lock; newest first, the normal list is V3, V2, V1, which the
	 * play test walks with next and prev.
	 */
	static final String V1 = "p_20160501_090000A.MP4", V2 = "p_20160502_101500A.MP4", V3 = "p_20160502_103000A.MP4",
			L1 = "p_20160502_102000A.MP4";

	/**
	 * Runs before every test so that files one test leaves behind cannot show up in another test's
	 * grid or file list.
	 */
	@Before
	public void folders() {
		// SDCARDPATH is fixed when first read; the host gives each test new storage, so point it back
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(BaseApplication.SDCARDPATH).getParent());
		// Share and Thumbnail are emptied too, because the cut tests count the files the editor
		// writes to Share.
		for (String d : new String[] {"PIC", "VID", "Lock", "Share", "Thumbnail"}) {
			File dir = dir(d);
			dir.mkdirs();
			for (File f : dir.listFiles()) f.delete();
		}
	}

	/**
	 * Every folder path is resolved again from SDCARDPATH, so a test that deletes a folder and
	 * recreates it gets the same location the screens read.
	 */
	static File dir(String name) {
		return new File(BaseApplication.SDCARDPATH, name);
	}

	/**
	 * Returns a solid-colour bitmap; only its size and colour matter, for example the 2400 px
	 * width that the preview test uses to check downscaling.
	 */
	static Bitmap picture(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/**
	 * Writes three JPEGs plus a text file; the text file stays on disk after deletes, so file
	 * lists include it while the grids must not show it.
	 */
	static void pictures() throws Exception {
		// Each row is width, height and colour; the large middle one is the picture the preview
		// opens at half size.
		int[][] specs = {{640, 360, Color.RED}, {2400, 1350, Color.GREEN}, {640, 360, Color.BLUE}};
		String[] names = {P1, P2, P3};
		for (int i = 0; i < 3; i++)
			try (FileOutputStream out = new FileOutputStream(new File(dir("PIC"), names[i]))) {
				picture(specs[i][0], specs[i][1], specs[i][2]).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		Files.write(new File(dir("PIC"), "readme.txt").toPath(), "not a picture".getBytes());
	}

	/**
	 * Copies the bundled sample clip under the given name and returns the file, so callers can use
	 * its path for metadata and intents.
	 */
	static File video(String folder, String name) throws Exception {
		File f = new File(dir(folder), name);
		try (InputStream in = AlbumTest.class.getResourceAsStream("/media/sample.mp4")) {
			// REPLACE_EXISTING lets the same name be written again without failing.
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	/**
	 * Three clips go to the normal folder and one goes to the emergency folder, so both tabs have
	 * content.
	 */
	static void videos() throws Exception {
		for (String v : new String[] {V1, V2, V3}) video("VID", v);
		video("Lock", L1);
	}

	/** MainActivity, the album tab, then the folder: the screen it starts. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(int folder, Class<T> screen) {
		MainActivity main = StartTest.main();
		((RadioButton) main.findViewById(R.id.carRb)).performClick();
		// Lets the album tab show its views before the folder is tapped.
		idle(0);
		main.findViewById(folder).performClick();
		// The cast is unchecked: the caller's class must match the screen that the folder tap
		// starts.
		return (T) next(main, screen);
	}

	/** The grid as shown: "#date" for each header, then the file names of its cells. */
	static List<String> cells(GridView g) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++) {
			Object tag = g.getChildAt(i).getTag();
			// A header tag may sit on several children, so a date enters the list only once; cell
			// children carry a ViewHolder instead.
			if (tag instanceof TextView && !out.contains("#" + ((TextView) tag).getText()))
				out.add("#" + ((TextView) tag).getText());
			else if (tag instanceof ViewHolder)
				out.add(((ViewHolder) tag).tv_pic_file_name.getText().toString());
		}
		return out;
	}

	/**
	 * Returns a child index, not an adapter position; the error lists what the grid shows so a
	 * failure is readable.
	 */
	static int cell(GridView g, String name) {
		for (int i = 0; i < g.getChildCount(); i++) {
			Object tag = g.getChildAt(i).getTag();
			if (tag instanceof ViewHolder && ((ViewHolder) tag).tv_pic_file_name.getText().toString().equals(name)) return i;
		}
		throw new AssertionError("no cell " + name + " in " + cells(g));
	}

	static ViewHolder tap(GridView g, String name) {
		// Child indexes count from the first visible row, so the adapter position is that row plus
		// the index, for example 3 + 1 = 4.
		int i = cell(g, name), pos = g.getFirstVisiblePosition() + i;
		g.performItemClick(g.getChildAt(i), pos, g.getItemIdAtPosition(pos));
		idle(0);
		// The tag is read again after the looper has run, so the caller sees the holder after the
		// click has been handled.
		return (ViewHolder) g.getChildAt(i).getTag();
	}

	static void confirm() {
		// Clicks confirm on the newest dialog and runs the tasks it queues.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		idle(0);
	}

	/** Text of the app's own toast (BaseApplication.showToast). */
	static String appToast() {
		// Returns null when no toast has been shown; the app's toast has its own layout, so its
		// text is read from TextViewInfo inside it.
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.TextViewInfo)).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static List<String> files(String folder) {
		// Sorted with the natural order, so comparisons do not depend on the order the file system
		// returns.
		List<String> names = new ArrayList<>(Arrays.asList(dir(folder).list()));
		names.sort(null);
		return names;
	}

	static void touch(View v, int action, long down, long at, float x, float y) {
		// All events of one gesture share the down time, and each event is recycled once it has
		// been dispatched.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Sends a down, five evenly spaced moves 10 ms apart and an up at 60 ms, so the gesture has a
	 * speed; for example from 300 to 60 the moves land at 252, 204, 156, 108 and 60.
	 */
	static void drag(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, t, t, fromX, y);
		for (int i = 1; i <= 5; i++)
			touch(v, MotionEvent.ACTION_MOVE, t, t + 10 * i, fromX + (toX - fromX) * i / 5, y);
		touch(v, MotionEvent.ACTION_UP, t, t + 60, toX, y);
		// the host draws no frames: run the scroll as the frames would
		for (int i = 0; i < 60; i++) {
			v.computeScroll();
			idle(16);
		}
	}

	/**
	 * Pager children are not kept in page order, so the shown page is the child whose left edge
	 * equals the pager's scroll.
	 */
	static ZoomImageView page(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return (ZoomImageView) pager.getChildAt(i);
		throw new AssertionError("no page shown");
	}

	/**
	 * Reads the horizontal scale of the image matrix; tests compare it with the fit scale taken
	 * before a pinch.
	 */
	static float scale(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	/**
	 * Searches depth-first and clicks the first TextView whose text matches, returning whether the
	 * click was handled.
	 */
	static boolean clickText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Duration in seconds of the clip's track of the given handler ("vide", "soun"). */
	static double seconds(Movie m, String handler) {
		for (Track t : m.getTracks())
			if (t.getHandler().equals(handler)) {
				long sum = 0;
				for (long d : t.getSampleDurations()) sum += d;
				return (double) sum / t.getTrackMetaData().getTimescale();
			}
		throw new AssertionError("no " + handler + " track");
	}

	@Test
	public void picturesGroupedByDateNewestFirst() throws Exception {
		// Checks the grouping by day and the newest-first order, then the empty state once only
		// the text file remains.
		pictures();
		PictrueManageActivity a = open(R.id.pic_folder, PictrueManageActivity.class);
		GridView grid = (GridView) a.findViewById(R.id.image_manage_list);
		assertEquals(a.getString(R.string.native_pic), text(a, R.id.file_manage_titile));
		assertEquals(Arrays.asList("#2016-05-02", P3, P2, "#2016-05-01", P1), cells(grid));
		// The time label is built from the time digits of the name.
		assertEquals("18:15:00", ((ViewHolder) grid.getChildAt(cell(grid, P3)).getTag()).tv_pic_time.getText().toString());
		assertFalse(a.findViewById(R.id.tv_none_data).isShown());

		for (String p : new String[] {P1, P2, P3}) new File(dir("PIC"), p).delete();
		a = open(R.id.pic_folder, PictrueManageActivity.class);
		// Only readme.txt is left, which does not count as a picture, so the empty notice shows.
		assertTrue(a.findViewById(R.id.tv_none_data).isShown());
		a.findViewById(R.id.tv_options).performClick();
		// With nothing listed, the options button does not open the bottom menu.
		assertFalse(a.findViewById(R.id.ll_bottom_menu).isShown());
	}

	@Test
	public void selectSelectAllAndDeletePictures() throws Exception {
		// Covers select mode: delete with nothing chosen, select-all toggling both ways, ticking
		// single cells and deleting after a confirm.
		pictures();
		PictrueManageActivity a = open(R.id.pic_folder, PictrueManageActivity.class);
		GridView grid = (GridView) a.findViewById(R.id.image_manage_list);
		a.findViewById(R.id.tv_options).performClick();
		idle(100);
		assertTrue(a.findViewById(R.id.ll_bottom_menu).isShown());
		assertEquals(a.getString(R.string.mine_cancel), text(a, R.id.tv_options));
		a.findViewById(R.id.ll_delete).performClick();
		// Delete with nothing chosen only shows a toast and opens no dialog.
		assertEquals(a.getString(R.string.not_select), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.ll_checkall).performClick();
		assertEquals(a.getString(R.string.cancel_check_all), text(a, R.id.tv_checkall));
		a.findViewById(R.id.ll_checkall).performClick();
		assertEquals(a.getString(R.string.check_all), text(a, R.id.tv_checkall));
		idle(100);
		ViewHolder first = tap(grid, P3);
		assertEquals(View.VISIBLE, first.iv_icon_select.getVisibility());
		// A chosen cell shows the tick and tints its icon.
		assertNotNull(first.mIcon.getColorFilter());
		tap(grid, P1);
		// Two of three cells are chosen, so the label still offers select-all.
		assertEquals(a.getString(R.string.check_all), text(a, R.id.tv_checkall));
		idle(100);

		a.findViewById(R.id.ll_delete).performClick();
		assertEquals(a.getString(R.string.mine_isdelete),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
		confirm();
		// The deletion ends on another thread, so the test waits for the menu to close instead of
		// checking straight away.
		until(() -> !a.findViewById(R.id.ll_bottom_menu).isShown());
		// The unchosen picture and the text file remain.
		assertEquals(Arrays.asList(P2, "readme.txt"), files("PIC"));
		idle(100);
		assertEquals(Arrays.asList("#2016-05-02", P2), cells(grid));
		// Leaving select mode puts back the first label of the options button.
		assertEquals(a.getString(R.string.mine_select), text(a, R.id.tv_options));
	}

	@Test
	public void previewSwipesZoomsDeletesAndBackRescans() throws Exception {
		// The preview replaces the grid: tapping P2 finishes the grid and opens the pager at index
		// 1, its place in the newest-first list.
		pictures();
		PictrueManageActivity grid = open(R.id.pic_folder, PictrueManageActivity.class);
		tap((GridView) grid.findViewById(R.id.image_manage_list), P2);
		assertTrue(grid.isFinishing());
		PreviewImageActivity p = (PreviewImageActivity) next(grid, PreviewImageActivity.class);
		ViewPager pager = (ViewPager) p.findViewById(R.id.pictrue_preview);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("20160502_093000", text(p, R.id.tv_file_name));
		// 2400 px wide, decoded at half size: the largest power-of-two step still >= 1080 px
		assertEquals(1200, ((BitmapDrawable) page(pager).getDrawable()).getBitmap().getWidth());

		// Dragging leftward moves to the next, older picture.
		drag(pager, 300, 60);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("20160501_080000", text(p, R.id.tv_file_name));
		ZoomImageView z = page(pager);
		float fit = scale(z);
		CarShareTest.pinch(z, 100, 170);
		assertTrue(scale(z) > 1.2f * fit);
		// While zoomed in, the drag goes to the image and not to the pager.
		drag(pager, 60, 140); // zoomed: the drag pans the picture, the page stays
		assertEquals(2, pager.getCurrentItem());
		CarShareTest.pinch(z, 170, 100);
		// Pinching back returns to the fit scale.
		assertEquals(fit, scale(z), 0.001);
		drag(pager, 60, 300);
		assertEquals(1, pager.getCurrentItem());

		p.findViewById(R.id.tv_file_editor).performClick();
		assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), p.getString(R.string.delete)));
		confirm();
		idle(100);
		assertFalse(new File(dir("PIC"), P2).exists());
		// After the delete the list is P3 and P1; index 1 now holds P1, so its name is shown.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("20160501_080000", text(p, R.id.tv_file_name));

		// Back finishes the preview and opens the grid again, which reads the folder and no longer
		// lists P2.
		p.findViewById(R.id.back).performClick();
		assertTrue(p.isFinishing());
		PictrueManageActivity again = (PictrueManageActivity) next(p, PictrueManageActivity.class);
		assertEquals(Arrays.asList("#2016-05-02", P3, "#2016-05-01", P1), cells((GridView) again.findViewById(R.id.image_manage_list)));
	}

	@Test
	public void videoTabsSelectSelectAllAndDelete() throws Exception {
		// Covers both tabs; the emergency grid gets no adapter until its tab is first shown.
		videos();
		VideoManageActivity a = open(R.id.video_folder, VideoManageActivity.class);
		GridView normal = (GridView) a.findViewById(R.id.play_local_video_listview);
		GridView lock = (GridView) a.findViewById(R.id.play_local_gsensor_video_listview);
		assertEquals(a.getString(R.string.camera_normal_video), text(a, R.id.titile));
		assertEquals(Arrays.asList("#2016-05-02", V3, V2, "#2016-05-01", V1), cells(normal));
		assertNull(lock.getAdapter());

		a.findViewById(R.id.tv_select).performClick();
		assertTrue(a.findViewById(R.id.rl_bottom_menu).isShown());
		tap(normal, V2);
		a.getTabHost().setCurrentTab(1); // the host's TabHost has no tab views to tap
		idle(100);
		assertEquals(a.getString(R.string.camera_emergency_video), text(a, R.id.titile));
		// Switching tabs leaves select mode, so the tap on V2 does not carry over.
		assertFalse(a.findViewById(R.id.rl_bottom_menu).isShown());
		assertEquals(Arrays.asList("#2016-05-02", L1), cells(lock));

		a.findViewById(R.id.tv_select).performClick();
		a.findViewById(R.id.tv_delete).performClick();
		// Delete with nothing chosen only shows a toast.
		assertEquals(a.getString(R.string.not_select), ShadowToast.getTextOfLatestToast());
		idle(100);
		tap(lock, L1);
		// L1 is the only clip on this tab, so choosing it chooses all and the label flips.
		assertEquals(a.getString(R.string.cancel_check_all), text(a, R.id.tv_check_all));
		idle(100);
		a.findViewById(R.id.tv_delete).performClick();
		confirm();
		until(() -> !a.findViewById(R.id.rl_bottom_menu).isShown());
		assertEquals(Arrays.asList(), files("Lock"));

		// Back on the normal tab, select-all followed by delete empties VID and the grid.
		a.getTabHost().setCurrentTab(0);
		idle(100);
		a.findViewById(R.id.tv_select).performClick();
		a.findViewById(R.id.tv_check_all).performClick();
		assertEquals(a.getString(R.string.cancel_check_all), text(a, R.id.tv_check_all));
		idle(100);
		a.findViewById(R.id.tv_delete).performClick();
		confirm();
		until(() -> !a.findViewById(R.id.rl_bottom_menu).isShown());
		assertEquals(Arrays.asList(), files("VID"));
		idle(100);
		assertEquals(Arrays.asList(), cells(normal));
	}

	@Test
	public void playNextAndPrevWithinTheList() throws Exception {
		// Checks that a played clip knows its place in the list and that next and prev stop at
		// both ends with a toast.
		videos();
		VideoManageActivity m = open(R.id.video_folder, VideoManageActivity.class);
		tap((GridView) m.findViewById(R.id.play_local_video_listview), V2);
		// V2 is second in the newest-first list, so its position is 1.
		assertEquals(1, shadowOf(m).peekNextStartedActivity().getIntExtra("position", -1));
		VideoPlayActivity p = (VideoPlayActivity) next(m, VideoPlayActivity.class);
		VideoView v = (VideoView) p.findViewById(R.id.surface_view);
		assertEquals(new File(dir("VID"), V2).getPath(), shadowOf(v).getVideoPath());

		// The controller is read from VideoView's field and anchored so that its next and prev
		// buttons exist to be clicked.
		MediaController c = ReflectionHelpers.getField(v, "mMediaController");
		c.setAnchorView(v); // what VideoView does once its player is prepared
		View next = c.findViewById(Resources.getSystem().getIdentifier("next", "id", "android"));
		View prev = c.findViewById(Resources.getSystem().getIdentifier("prev", "id", "android"));
		// Next goes toward older clips: from V2 to V1, then at the end a toast and no change.
		next.performClick();
		assertEquals(new File(dir("VID"), V1).getPath(), shadowOf(v).getVideoPath());
		next.performClick();
		assertEquals(p.getString(R.string.mine_last_filst), appToast());
		assertEquals(new File(dir("VID"), V1).getPath(), shadowOf(v).getVideoPath());
		// Two prev steps go from V1 to V3, the newest; a third only shows the first-file toast.
		prev.performClick();
		prev.performClick();
		assertEquals(new File(dir("VID"), V3).getPath(), shadowOf(v).getVideoPath());
		prev.performClick();
		assertEquals(p.getString(R.string.mine_first_filst), appToast());
		assertEquals(new File(dir("VID"), V3).getPath(), shadowOf(v).getVideoPath());

		// an emergency clip plays from its own folder
		m.getTabHost().setCurrentTab(1);
		idle(100);
		tap((GridView) m.findViewById(R.id.play_local_gsensor_video_listview), L1);
		VideoView lock = (VideoView) next(m, VideoPlayActivity.class).findViewById(R.id.surface_view);
		assertEquals(new File(dir("Lock"), L1).getPath(), shadowOf(lock).getVideoPath());
	}

	@Test
	public void cutSavesTheChosenSpanAndOpensUpload() throws Exception {
		// The clip reports 20 s, and the 8 fake frames sit 2.5 s apart in microseconds, one for
		// each strip cell.
		String src = video("VID", V2).getPath();
		ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
		// 360 px hold 15 s and six 60 px cells: one frame each 2.5 s
		for (int k = 1; k <= 8; k++) ShadowMediaMetadataRetriever.addFrame(src, k * 2500000L, picture(320, 180, Color.GRAY));
		VideoManageActivity m = open(R.id.video_folder, VideoManageActivity.class);
		tap((GridView) m.findViewById(R.id.play_local_video_listview), V2);
		VideoPlayActivity p = (VideoPlayActivity) next(m, VideoPlayActivity.class);
		p.findViewById(R.id.tv_file_editor).performClick();
		EditorVideoActivity e = (EditorVideoActivity) next(p, EditorVideoActivity.class);
		assertEquals(src, shadowOf((VideoView) e.findViewById(R.id.vv_video_cut)).getVideoPath());

		RecyclerView strip = (RecyclerView) e.findViewById(R.id.recyclerview_horizontal);
		// Frames load in the background, so the test waits for all 8 to arrive.
		until(() -> strip.getAdapter().getItemCount() == 8);
		idle(100);
		// Six cells of 60 px fit the 360 px strip; the rest are off screen.
		assertEquals(6, strip.getChildCount());
		assertNotNull(((ImageView) strip.getChildAt(0)).getDrawable());
		assertEquals("15.0 s", text(e, R.id.video_new_cut_txt_time));

		// 60 px left on the right handle is one cell, 2.5 s at 24 px per second, so 15.0 s becomes
		// 12.5 s.
		drag(e.findViewById(R.id.video_new_cut_txt_right), 300, 240);
		assertEquals("12.5 s", text(e, R.id.video_new_cut_txt_time));
		// 132 px right on the left handle is 5.5 s, leaving 12.5 minus 5.5, which is 7.0 s.
		drag(e.findViewById(R.id.video_new_cut_txt_left), 10, 142);
		assertEquals("7.0 s", text(e, R.id.video_new_cut_txt_time));
		e.findViewById(R.id.tv_options).performClick();
		until(() -> shadowOf(e).peekNextStartedActivity() != null);
		// Saving starts the upload screen and reports success through the app's toast.
		assertEquals(UploadActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		assertEquals("保存成功", appToast());

		File[] share = dir("Share").listFiles();
		assertEquals(1, share.length);
		// The saved clip is named with 14 digits and goes to Share.
		assertTrue(share[0].getName(), share[0].getName().matches("\\d{14}\\.mp4"));
		FileInfoEntity info = BaseApplication.getInstance().getFileInfoEntity();
		assertEquals(share[0].getPath(), info.getPath());
		assertEquals("vid", info.getFileType());
		// The entity passed to the upload screen carries the file's path, type, the 7 s as minutes
		// and seconds, and its size in KB to two decimals.
		assertEquals("00:07", info.getFileTime());
		assertEquals(String.format("%.2fKB", share[0].length() / 1024.0), info.getFileSize());
		// 5.5 s to 12.5 s, from the key frame before, at 5.0 s: 113 frames at 15 fps, and the sound beside them
		Movie clip = MovieCreator.build(share[0].getPath());
		assertEquals(113 / 15.0, seconds(clip, "vide"), 0.001);
		assertEquals(7.5, seconds(clip, "soun"), 0.1);
	}

	@Test
	public void cutHandlesKeepFiveSecondsAndTheVideoEndAndAFailedSaveStays() throws Exception {
		// An 8 s clip is shorter than the 15 s window, and the editor is started directly with the
		// path and name extras.
		String src = video("VID", V1).getPath();
		ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
		Intent i = new Intent().putExtra("path", src).putExtra("name", V1);
		EditorVideoActivity e = Robolectric.buildActivity(EditorVideoActivity.class, i).setup().get();
		until(() -> text(e, R.id.video_new_cut_txt_time).equals("8.0 s"));
		// 8 s of 15 s: the strip is 192 px, the right shade covers the other 168
		assertEquals(168, e.findViewById(R.id.video_new_cut_img_right).getLayoutParams().width);
		// Handles are held inside the clip: dragging past either end leaves 8.0 s.
		drag(e.findViewById(R.id.video_new_cut_txt_right), 100, 130); // past the end
		drag(e.findViewById(R.id.video_new_cut_txt_left), 100, 80); // before the start
		assertEquals("8.0 s", text(e, R.id.video_new_cut_txt_time));
		drag(e.findViewById(R.id.video_new_cut_txt_left), 10, 90); // toward 3.3 s: it stops at the last step over 5 s
		assertEquals("5.3 s", text(e, R.id.video_new_cut_txt_time));
		// The left handle moves at most 64 px, that is 2.67 s, leaving 5.33 s, shown as 5.3 s.
		assertEquals(64, ((ViewGroup.MarginLayoutParams) e.findViewById(R.id.video_new_cut_container).getLayoutParams()).leftMargin);

		// With the source gone the save fails: a failure toast, no upload screen and no file in
		// Share.
		new File(src).delete();
		e.findViewById(R.id.tv_options).performClick();
		until(() -> "保存失败".equals(appToast()));
		assertNull(shadowOf(e).getNextStartedActivity());
		assertEquals(0, dir("Share").list().length);
	}

	/** Waits for the delete worker to end without running the main looper, so its messages stay queued. */
	static void deleteThreadEnds() throws InterruptedException {
		// Polls every 10 ms for a live thread whose class is named DeleteThread and fails after 20
		// s.
		long end = System.currentTimeMillis() + 20000;
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getSimpleName().equals("DeleteThread"))) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Confirms the delete, hides its progress (the deletion goes on) and taps a cell before the main thread hears the end. */
	static void deleteThenTap(GridView grid, String name) throws InterruptedException {
		// Cancel only hides the progress; the deletion thread keeps running.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_cancel).performClick();
		deleteThreadEnds();
		// The cell is looked up in the grid as it was before the delete's result reached the main
		// thread.
		int i = cell(grid, name), pos = grid.getFirstVisiblePosition() + i;
		grid.performItemClick(grid.getChildAt(i), pos, grid.getItemIdAtPosition(pos));
	}

	@Test
	public void aCellTappedWhileDeletingStillMatchesTheList() throws Exception {
		// After P3 and P2 are deleted, the tap on P1 made during the delete must act on P1, and
		// the refreshed grid must show only P1.
		pictures();
		PictrueManageActivity a = open(R.id.pic_folder, PictrueManageActivity.class);
		GridView grid = (GridView) a.findViewById(R.id.image_manage_list);
		a.findViewById(R.id.tv_options).performClick();
		idle(100);
		tap(grid, P3);
		tap(grid, P2);
		a.findViewById(R.id.ll_delete).performClick();
		deleteThenTap(grid, P1);
		idle(100);
		assertEquals(Arrays.asList(P1, "readme.txt"), files("PIC"));
		assertEquals(Arrays.asList("#2016-05-01", P1), cells(grid));

		// The same sequence runs on the video grid with V3 and V2 deleted and V1 tapped.
		videos();
		VideoManageActivity m = open(R.id.video_folder, VideoManageActivity.class);
		GridView normal = (GridView) m.findViewById(R.id.play_local_video_listview);
		m.findViewById(R.id.tv_select).performClick();
		idle(100);
		tap(normal, V3);
		tap(normal, V2);
		m.findViewById(R.id.tv_delete).performClick();
		deleteThenTap(normal, V1);
		idle(100);
		assertEquals(Arrays.asList(V1), files("VID"));
		assertEquals(Arrays.asList("#2016-05-01", V1), cells(normal));
	}

	@Test
	public void missingFoldersAndOtherNamesStillOpen() throws Exception {
		// The folders were emptied before each test, so they can be removed, and the screens must
		// still open with no content.
		for (String d : new String[] {"PIC", "VID", "Thumbnail"}) dir(d).delete();
		PictrueManageActivity a = open(R.id.pic_folder, PictrueManageActivity.class);
		assertTrue(a.findViewById(R.id.tv_none_data).isShown());
		VideoManageActivity m = open(R.id.video_folder, VideoManageActivity.class);
		assertEquals(Arrays.asList(), cells((GridView) m.findViewById(R.id.play_local_video_listview)));
		// the editor empties the thumbnail folder when it closes
		Intent i = new Intent().putExtra("path", video("Lock", L1).getPath()).putExtra("name", L1);
		// The editor is created and destroyed once so that closing it runs with the Thumbnail
		// folder missing.
		Robolectric.buildActivity(EditorVideoActivity.class, i).setup().destroy();

		// a picture of the second lens (no "A"), and files named otherwise
		dir("PIC").mkdirs();
		// A name ending in B instead of A is still listed and opens in the preview with its date
		// and time.
		String b = "CarDV_20160503_070000B.JPG";
		try (FileOutputStream out = new FileOutputStream(new File(dir("PIC"), b))) {
			picture(640, 360, Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// An empty file whose name has no date and time is left out of the grid, as is the empty
		// clip.mp4 in Lock.
		Files.write(new File(dir("PIC"), "CarDV_copy.JPG").toPath(), new byte[0]);
		Files.write(new File(dir("Lock"), "clip.mp4").toPath(), new byte[0]);
		a = open(R.id.pic_folder, PictrueManageActivity.class);
		GridView grid = (GridView) a.findViewById(R.id.image_manage_list);
		assertEquals(Arrays.asList("#2016-05-03", b), cells(grid));
		tap(grid, b);
		assertEquals("20160503_070000", text(next(a, PreviewImageActivity.class), R.id.tv_file_name));
		m = open(R.id.video_folder, VideoManageActivity.class);
		m.getTabHost().setCurrentTab(1);
		idle(100);
		assertEquals(Arrays.asList("#2016-05-02", L1), cells((GridView) m.findViewById(R.id.play_local_gsensor_video_listview)));
	}

	@Test
	public void previewDeleteAsksFirstAndClosesOnTheLastPicture() throws Exception {
		// Only P3 is left, so deleting it in the preview leaves nothing to show.
		pictures();
		new File(dir("PIC"), P1).delete();
		new File(dir("PIC"), P2).delete();
		PictrueManageActivity grid = open(R.id.pic_folder, PictrueManageActivity.class);
		tap((GridView) grid.findViewById(R.id.image_manage_list), P3);
		PreviewImageActivity p = (PreviewImageActivity) next(grid, PreviewImageActivity.class);
		p.findViewById(R.id.tv_file_editor).performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), p.getString(R.string.delete));
		Dialog ask = ShadowDialog.getLatestDialog();
		// Cancelling the question keeps the file and the preview.
		ask.findViewById(R.id.cancle).performClick();
		assertTrue(new File(dir("PIC"), P3).exists());
		assertFalse(p.isFinishing());
		p.findViewById(R.id.tv_file_editor).performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), p.getString(R.string.delete));
		confirm();
		assertFalse(new File(dir("PIC"), P3).exists());
		// Confirming deletes the last picture and the preview finishes itself.
		assertTrue(p.isFinishing());
	}
}
