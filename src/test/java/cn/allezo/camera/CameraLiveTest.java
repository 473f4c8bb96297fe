/*
 * Tests the recorder tab's camera screens against DashCam serving a temporary card. It covers
 * linking and its failures, the live stream reaching the decoder, recording, snapshots, the mic,
 * full screen by turning, the settings screens, lock space and disconnect. Each test drives the
 * real activities from the splash, idling the main looper by hand and polling with until for work
 * done off it. camSet changes the camera's state over its control port from outside the app, and
 * fields of cam.status() show what the app sent. The static helpers and the teardown list are
 * shared with CameraFilesTest, and hostDown must run after every test to free surfaces and restore
 * DashCam's static settings.
 */
package cn.allezo.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;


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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.allezo.camera.activity.SplashActivity;
import cn.allezo.camera.device.CameraSetActivity;
import cn.allezo.camera.device.LinkCameraActivity;
import cn.allezo.camera.device.LiveCameraActivity;
import cn.allezo.camera.device.SetCommonActivity;
import cn.allezo.camera.device.SpaceDistributionActivity;
import cn.allezo.camera.device.WiFiManageActivity;
import cn.allezo.camera.device.adapter.CameraSetAdapter;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.utils.ScreenSwitchUtils;
import cn.allezo.cameradv.R;
import stubs.camera.DashCam;

/** Issue 4: the dash cam from the recorder tab: link, live view, record, snapshot, mic, full screen, settings. */
@RunWith(RobolectricTestRunner.class)
public class CameraLiveTest {
	static final File MEDIA = new File("src/test/resources/media");
	/** What reached the H.264 decoder (the host's codec records its input). */
	static final List<byte[]> decoded = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Surface destructions queued by surface; hostDown and fileList run and then clear them.
	 */
	static final List<Runnable> teardown = new ArrayList<>();
	/**
	 * Set by liveView and used by turn, which needs the controller to apply configuration changes.
	 */
	static ActivityController<LiveCameraActivity> liveController;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File card;
	DashCam cam;

	@Before
	public void startCamera() throws IOException {
		// Three normal clips, so a recording started and stopped in a test leaves 4.
		cam = host(card = tmp.newFolder("card"), 3, 1);
	}

	/**
	 * The camera on its card (filled with normal and event clips of the sample), and one phone for the tests of a
	 * class: the app keeps its storage path and flags in statics, as its process would.
	 */
	static DashCam host(File card, int normal, int event) throws IOException {
		DashCam cam = DashCam.start(DashCam.fill(card, new File(MEDIA, "sample.mp4"), normal, event), new File(MEDIA, "sample.h264"));
		// The app's storage path is a static of BaseApplication; its parent is created and made
		// the external storage, so saved files land under that path.
		File sd = new File(BaseApplication.SDCARDPATH).getParentFile();
		sd.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		// These statics outlive a test, so a recording or close flag left by one test is reset
		// before the next.
		BaseApplication.CAMERA_RECORD_STATE = false;
		BaseApplication.CLOSE_FILE = false;
		decoded.clear();
		// Adds a video/avc decoder with 1 << 20 byte buffers whose codec step copies each input
		// buffer into decoded, so tests can inspect the units the app fed.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
			byte[] b = new byte[in.remaining()];
			in.get(b);
			decoded.add(b);
		}));
		return cam;
	}

	@After
	public void stopCamera() {
		hostDown();
	}

	/** Destroys the surfaces given (their threads end) and stops the camera. */
	static void hostDown() {
		// Queued surface destructions run first, then the camera stops, and the static model and
		// rate some tests change go back to 1 and 1 << 20.
		for (Runnable r : teardown) r.run();
		teardown.clear();
		DashCam.stop();
		DashCam.model = 1;
		DashCam.rate = 1 << 20;
	}

	/** Polls f (idling the main looper) until it gives a value other than null or false. */
	static <T> T until(Supplier<T> f, long ms) {
		// Each round idles the main looper 10 ms and then checks. A value is returned only if it
		// is neither null nor FALSE, as the Intent for next. The deadline is checked after the
		// value, so a success at the limit still passes.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			StartTest.idle(10);
			T v = f.get();
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void toast(int text) {
		until(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text)), 8000);
	}

	static Intent next(Activity a) {
		// Activities may be started after work off the main thread, so the intent is polled for up
		// to 8 s.
		return until(() -> shadowOf(a).getNextStartedActivity(), 8000);
	}

	static <A extends Activity> A build(Class<A> c, Intent i) {
		// The intent must name c, so a wrong screen fails here instead of being built as c.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The latest dialog that shows the view id. */
	static Dialog dialog(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searched newest first, and only showing dialogs count, so an earlier dismissed dialog
		// with the same id is skipped.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
		throw new AssertionError("no dialog");
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The camera's own buttons and menu, over its control line. */
	static String camSet(int type, String payload) throws IOException {
		// One connection per command to port 9000, sending SET, the type in decimal, and the
		// payload as an ISO-8859-1 line; the reply's first character is dropped.
		try (Socket s = new Socket(DashCam.IP, 9000)) {
			s.getOutputStream().write(("SET " + type + " " + payload + "\n").getBytes("ISO-8859-1"));
			return new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1")).readLine().substring(1);
		}
	}

	String field(int i) {
		// Fields of the comma-separated status by index: the tests read 8 as the clock text and 4
		// as the mic, among others.
		return cam.status().split(",")[i];
	}

	/** Gives the SurfaceView a surface, as the window system does; destroys it after the test. */
	static void surface(SurfaceView v) {
		// The surface wraps a SurfaceTexture and reaches the callbacks through a proxy holder that
		// answers only getSurface and hashCode, with null for every other method.
		Surface s = new Surface(new SurfaceTexture(0));
		SurfaceHolder h = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(p, m, a) -> m.getName().equals("getSurface") ? s : m.getName().equals("hashCode") ? 0 : null);
		// The callbacks are copied, so later changes to the fake holder leave this loop and the
		// later destruction alone; each gets a size of 848 by 480.
		List<SurfaceHolder.Callback> callbacks = new ArrayList<>(shadowOf(v).getFakeSurfaceHolder().getCallbacks());
		for (SurfaceHolder.Callback cb : callbacks) {
			cb.surfaceCreated(h);
			cb.surfaceChanged(h, 0, 848, 480);
		}
		teardown.add(() -> callbacks.forEach(cb -> cb.surfaceDestroyed(h)));
	}

	/** The recorder tab on the camera's Wi-Fi, after the splash (which loads the camera library). */
	static MainActivity recorderTab() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// 2.2 s covers the splash's delay before it starts MainActivity.
		StartTest.idle(2200);
		MainActivity main = build(MainActivity.class, shadowOf(splash).getNextStartedActivity());
		StartTest.idle(0);
		// Puts the phone on the SSID Cam_01, which the link dialog shows in quotes.
		StartTest.onWifi(main, "Cam_01");
		return main;
	}

	/** The link tile, then "link camera" in its dialog. */
	static LinkCameraActivity linkScreen() {
		MainActivity main = recorderTab();
		main.findViewById(R.id.rl_camera_link_bg).performClick();
		Dialog d = dialog(R.id.btn_pos);
		assertEquals(main.getString(R.string.current_wifi_name, "\"Cam_01\""), text(d.getWindow().getDecorView(), R.id.txt_title));
		d.findViewById(R.id.btn_pos).performClick();
		return build(LinkCameraActivity.class, shadowOf(main).getNextStartedActivity());
	}

	/** Links and opens the live view, its surface created. */
	static LiveCameraActivity liveView() {
		// After linking, the link screen starts the live view itself; next polls for it.
		Intent i = next(linkScreen());
		assertEquals(LiveCameraActivity.class.getName(), i.getComponent().getClassName());
		liveController = Robolectric.buildActivity(LiveCameraActivity.class, i).setup();
		surface(liveController.get().findViewById(R.id.sv_preview));
		return liveController.get();
	}

	static List<Integer> nalTypes(byte[] au) {
		List<Integer> t = new ArrayList<>();
		// Finds three-byte start codes 0, 0, 1 and keeps the low five bits of the following byte,
		// the H.264 NAL unit type. A four-byte code is matched by its last three bytes, and 0x67
		// gives 7.
		for (int i = 0; i + 3 < au.length; i++)
			if (au[i] == 0 && au[i + 1] == 0 && au[i + 2] == 1) t.add(au[i + 3] & 0x1f);
		return t;
	}

	@Test
	public void linkSetsClockReadsStatusAndOpensLiveView() throws Exception {
		// Camera state is set before linking so the checks below show what the link changed and
		// what it read back.
		camSet(0xAC, "20200101000000");
		camSet(0xB6, "0");
		camSet(0xF2, "1");
		camSet(0xF3, "8");
		LinkCameraActivity link = linkScreen();
		assertEquals(LiveCameraActivity.class.getName(), next(link).getComponent().getClassName());
		assertTrue(link.isFinishing());
		toast(R.string.connection_is_successful);
		// Field 8 is the camera clock; being within 5 s of now shows the link set it.
		long clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(field(8)).getTime();
		assertTrue(Math.abs(clock - System.currentTimeMillis()) < 5000);
		// The config read from the link activity holds what the link read from the camera.
		DVConfig c = new DVConfig(link);
		assertEquals(3, c.getVideoResolution());
		assertEquals(2, c.getVideoTime());
		assertEquals(0, c.getOSDState());
		assertEquals(1, c.getRecordState());
		assertEquals(2, c.getG_sensorState());
		assertEquals("V1.0.0", c.getVersion());
		assertEquals(DashCam.IP, c.getDevIp());
		assertEquals(1, c.getDVMODEL());
		assertEquals(1, c.getADAS());
		assertEquals(8, c.getTimeZone());
		assertEquals(5, c.getDevFrequency());
	}

	@Test
	public void linkGivesUpWithoutCamera() {
		DashCam.stop();
		LinkCameraActivity link = linkScreen();
		// With no camera the link screen finishes on its own; 25 s bounds its retries.
		until(link::isFinishing, 25000);
		assertNull(shadowOf(link).getNextStartedActivity());
		assertFalse(ShadowToast.showedToast(link.getString(R.string.connection_is_successful)));
	}

	@Test
	public void linkClosesOnFailureAndStopsWhenLeft() throws Exception {
		// opened without the splash (as in a restored process), the app holds no camera library
		LinkCameraActivity link = build(LinkCameraActivity.class, new Intent(RuntimeEnvironment.getApplication(), LinkCameraActivity.class));
		toast(R.string.wifi_not_consistent);
		assertTrue(link.isFinishing());
		// the camera answers the link poll, then goes before its clock is set
		link = linkScreen();
		// syncPosted waits without running the main thread, so the camera stops before the app
		// handles the posted sync.
		syncPosted(link);
		DashCam.stop();
		until(link::isFinishing, 5000);
		assertNull(shadowOf(link).getNextStartedActivity());
		// the screen is left while linking: the clock is not set and no live view opens
		cam = DashCam.start(card, new File(MEDIA, "sample.h264"));
		camSet(0xAC, "20200101000000");
		// A fresh link screen after restarting the camera with its clock set back; back is pressed
		// while the sync is posted but not yet handled.
		link = build(LinkCameraActivity.class, new Intent(link, LinkCameraActivity.class));
		syncPosted(link);
		link.onBackPressed();
		long end = System.currentTimeMillis() + 2000;
		// The supplier only waits out the 2 s while until idles the main looper, so any pending
		// link work gets its chance to run.
		until(() -> System.currentTimeMillis() > end, 3000);
		assertNull(shadowOf(link).getNextStartedActivity());
		// The clock keeps the year set above, so the sync never reached the camera.
		assertTrue(field(8).startsWith("2020"));
	}

	/** Waits, without running the main thread, until the link poll has posted the clock sync. */
	static void syncPosted(LinkCameraActivity link) throws InterruptedException {
		// mHandler is read by reflection; what 1 is the message the poll posts for the clock sync.
		Handler h = ReflectionHelpers.getField(link, "mHandler");
		for (long end = System.currentTimeMillis() + 5000; !h.hasMessages(1); Thread.sleep(10))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	@Test
	public void lv180CameraMapsSegmentTimeAndResolution() throws IOException {
		DashCam.stop();
		DashCam.model = 4;
		// The camera is restarted after model is set to 4; hostDown puts it back to 1.
		cam = DashCam.start(card, new File(MEDIA, "sample.h264"));
		LiveCameraActivity live = liveView();
		DVConfig c = new DVConfig(live);
		assertEquals(4, c.getDVMODEL());
		assertEquals(1, c.getVideoTime());
		// Resolution index 3 is shown from the LV180 table, not the default one.
		assertEquals(CameraSetAdapter.videoResolutionLV180[3], text(live.getWindow().getDecorView(), R.id.tv_show_resolution));
	}

	@Test
	public void liveFramesReachDecoderAndRecMarkFollowsCamera() throws Exception {
		LiveCameraActivity live = liveView();
		until(() -> decoded.size() >= 5, 5000);
		// The first unit the decoder gets must hold SPS, PPS and an IDR slice, types 7, 8 and 5.
		assertTrue(nalTypes(decoded.get(0)).containsAll(List.of(7, 8, 5)));
		assertEquals(View.GONE, live.findViewById(R.id.iv_camera_wait).getVisibility());
		assertEquals(CameraSetAdapter.videoResolution[3], text(live.getWindow().getDecorView(), R.id.tv_show_resolution));
		TextView record = live.findViewById(R.id.tv_camera_record);
		View rec = live.findViewById(R.id.camera_recording_lable);
		// The record text and the mark follow the camera's own state; while recording the mark is
		// seen visible and then gone again.
		until(() -> record.getText().toString().equals(live.getString(R.string.start_the_video)), 2000);
		assertEquals(View.GONE, rec.getVisibility());
		camSet(0xA1, "");
		until(() -> record.getText().toString().equals(live.getString(R.string.stop_the_video)), 3000);
		assertTrue(BaseApplication.CAMERA_RECORD_STATE);
		until(() -> rec.getVisibility() == View.VISIBLE, 2000);
		until(() -> rec.getVisibility() == View.GONE, 2000);
		camSet(0xA2, "");
		until(() -> record.getText().toString().equals(live.getString(R.string.start_the_video)), 3000);
		assertFalse(BaseApplication.CAMERA_RECORD_STATE);
	}

	@Test
	public void recordButtonStartsAndStopsCameraRecording() {
		LiveCameraActivity live = liveView();
		TextView record = live.findViewById(R.id.tv_camera_record);
		// The stream is running before the record button is pressed.
		until(() -> !decoded.isEmpty(), 5000);
		live.findViewById(R.id.ll_camera_record).performClick();
		toast(R.string.start_video);
		assertTrue(cam.recording());
		until(() -> record.getText().toString().equals(live.getString(R.string.stop_the_video)), 3000);
		live.findViewById(R.id.ll_camera_record).performClick();
		toast(R.string.stop_video);
		assertFalse(cam.recording());
		until(() -> record.getText().toString().equals(live.getString(R.string.start_the_video)), 3000);
		// One start and stop adds one clip to the 3 on the card.
		assertEquals(4, new File(card, "NORMAL/M_video").list().length);
	}

	@Test
	public void snapshotIsSavedIntoPicFolder() throws Exception {
		LiveCameraActivity live = liveView();
		live.findViewById(R.id.ll_camera_snap_client).performClick();
		toast(R.string.saved_photo_album);
		File[] taken = new File(card, "PHOTO/M_photo").listFiles();
		assertEquals(1, taken.length);
		File saved = new File(BaseApplication.SDCARDPATH + "/PIC", taken[0].getName());
		assertArrayEquals(Files.readAllBytes(taken[0].toPath()), Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void withoutCardRecordAndSnapshotFail() {
		LiveCameraActivity live = liveView();
		// The card folder is removed under the open live view, so both camera actions then fail.
		delete(card);
		live.findViewById(R.id.ll_camera_record).performClick();
		toast(R.string.tf_card_not_detected);
		live.findViewById(R.id.ll_camera_snap_client).performClick();
		toast(R.string.snap_failure);
		assertFalse(cam.recording());
	}

	/**
	 * Depth first, because File.delete removes only empty folders; listFiles gives null for a
	 * plain file.
	 */
	static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null) for (File g : in) delete(g);
		f.delete();
	}

	@Test
	public void micSwitchesOffAndOn() {
		LiveCameraActivity live = liveView();
		ImageView mic = live.findViewById(R.id.img_camera_live_record_switch);
		assertEquals(R.drawable.camera_mic_on, shadowOf(mic.getBackground()).getCreatedFromResId());
		mic.performClick();
		until(() -> shadowOf(mic.getBackground()).getCreatedFromResId() == R.drawable.camera_mic_off, 3000);
		assertEquals("0", field(4));
		// The app's stored config follows the mic switch as well as the camera.
		assertEquals(0, new DVConfig(live).getRecordState());
		mic.performClick();
		until(() -> shadowOf(mic.getBackground()).getCreatedFromResId() == R.drawable.camera_mic_on, 3000);
		assertEquals("1", field(4));
	}

	@Test
	public void fullScreenByTurningThePhoneAndBack() {
		// A fresh process would build ScreenSwitchUtils on this phone's sensor manager.
		ReflectionHelpers.setStaticField(ScreenSwitchUtils.class, "mInstance", null);
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// Added before the live view opens, so the newly built ScreenSwitchUtils can register on
		// this accelerometer.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		LiveCameraActivity live = liveView();
		View title = live.findViewById(R.id.rl_live_title), back = live.findViewById(R.id.rl_camera_live_back_bg);
		View snap = live.findViewById(R.id.full_screen_snap_client);
		// 9.8 along x reads as the phone on its side, and the live view asks for landscape.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {9.8f, 0, 0}).build());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, turn());
		assertEquals(View.GONE, title.getVisibility());
		assertTrue(back.isShown() && snap.isShown());
		assertTrue((live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// In landscape the back key returns false and turns back to portrait instead of leaving.
		assertFalse(live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, turn());
		assertEquals(View.VISIBLE, title.getVisibility());
		assertFalse(back.isShown() || snap.isShown());
		assertEquals(0, live.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		live.findViewById(R.id.screen_switch).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, turn());
		assertEquals(View.GONE, title.getVisibility());
		back.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, turn());
		assertEquals(View.VISIBLE, title.getVisibility());
		assertFalse(live.isFinishing());
	}

	/** The screen turns as the live view requested (the system's part); gives that orientation. */
	static int turn() {
		// Robolectric does not turn the screen on request, so the requested orientation is applied
		// as a configuration change through the controller.
		int requested = liveController.get().getRequestedOrientation();
		Configuration c = new Configuration(liveController.get().getResources().getConfiguration());
		c.orientation = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		liveController.configurationChange(c);
		return requested;
	}

	/** Toggles the switch of a settings row. */
	static void toggle(ListView list, int position) {
		// The row is built fresh, so clicking its toggle runs whatever listener the adapter set on
		// it.
		View row = list.getAdapter().getView(position, null, list);
		((ToggleButton) row.findViewById(R.id.mTogBtn)).performClick();
	}

	static void click(ListView list, int position) {
		// The position is also passed as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static boolean ticked(ListView list, int row) {
		return list.getAdapter().getView(row, null, list).findViewById(R.id.iv_select).getVisibility() == View.VISIBLE;
	}

	static CameraSetActivity settings() {
		LiveCameraActivity live = liveView();
		live.findViewById(R.id.iv_set).performClick();
		assertTrue(live.isFinishing());
		return build(CameraSetActivity.class, shadowOf(live).getNextStartedActivity());
	}

	@Test
	public void settingsFollowTheCamera() throws Exception {
		CameraSetActivity set = settings();
		ListView list = set.findViewById(R.id.lv_camera_set);
		// The settings list has 15 rows.
		assertEquals(15, list.getAdapter().getCount());
		ListView toggled = list;
		// Each entry holds the list row, the status field and the value it must reach: row 3 sets
		// field 3 to 0.
		int[][] toggles = {{3, 3, 0}, {4, 4, 0}, {13, 15, 1}};
		for (int[] t : toggles) {
			toggle(list, t[0]);
			// The row is rebuilt on every poll, so isChecked shows the adapter's current state.
			until(() -> field(t[1]).equals("" + t[2]) && ((ToggleButton) toggled.getAdapter().getView(t[0], null, toggled)
					.findViewById(R.id.mTogBtn)).isChecked() == (t[2] == 1), 3000);
		}
		// list row -> SetCommonActivity row, camera field and the value it now holds
		int[][] choices = {{1, 5, 0, 5}, {2, 0, 2, 7}, {7, 2, 12, 6}, {8, 3, 5, 3}, {14, 12, 16, 12}};
		for (int[] c : choices) {
			click(list, c[0]);
			// Choosing a row finishes the settings screen, and back from the sub-screen builds it
			// again, so list is fetched anew each round.
			assertTrue(set.isFinishing());
			SetCommonActivity common = build(SetCommonActivity.class, shadowOf(set).getNextStartedActivity());
			ListView rows = common.findViewById(R.id.lv_set_conmon);
			assertFalse(ticked(rows, c[1]));
			ShadowToast.reset();
			click(rows, c[1]);
			toast(R.string.set_success);
			assertTrue(ticked(rows, c[1]));
			assertEquals("" + c[3], field(c[2]));
			common.findViewById(R.id.back).performClick();
			set = build(CameraSetActivity.class, shadowOf(common).getNextStartedActivity());
			list = set.findViewById(R.id.lv_camera_set);
		}
		click(list, 9);
		dialog(R.id.confirm).findViewById(R.id.confirm).performClick();
		toast(R.string.format_success);
		// Formatting leaves no normal clips on the card.
		assertEquals(0, new File(card, "NORMAL/M_video").list().length);
		camSet(0xAC, "20200101000000");
		ShadowToast.reset();
		click(list, 10);
		toast(R.string.set_success);
		// Row 10 sets the camera clock from the phone, undoing the reset just sent.
		assertTrue(Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(field(8)).getTime() - System.currentTimeMillis()) < 5000);
		click(list, 12);
		Dialog version = dialog(R.id.confirm);
		assertEquals("V1.0.0", text(version.getWindow().getDecorView(), R.id.tv_message));
		version.findViewById(R.id.confirm).performClick();
		click(list, 6);
		WiFiManageActivity wifi = build(WiFiManageActivity.class, shadowOf(set).getNextStartedActivity());
		assertEquals("Cam_01", text(wifi.getWindow().getDecorView(), R.id.wifi_ssid));
		((EditText) wifi.findViewById(R.id.wifi_pwd)).setText("abcd1234");
		((EditText) wifi.findViewById(R.id.wifi_pwd_ok)).setText("abcd1234");
		ShadowToast.reset();
		wifi.findViewById(R.id.tv_select).performClick();
		toast(R.string.set_success);
		// The camera holds the SSID and password joined by a semicolon.
		assertEquals("Cam_01;abcd1234", cam.wifi());
		Dialog prompt = dialog(R.id.tv_dialog_ok);
		assertEquals(wifi.getString(R.string.wifi_password_take_effect), text(prompt.getWindow().getDecorView(), R.id.tv_message));
		prompt.findViewById(R.id.tv_dialog_ok).performClick();
		assertEquals(CameraSetActivity.class.getName(), shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
		click(list, 11);
		dialog(R.id.confirm).findViewById(R.id.confirm).performClick();
		toast(R.string.device_reboot);
		assertTrue(set.isFinishing());
		// After the reboot field 3 reads 1, though toggled to 0 above, and field 0 reads 3.
		assertEquals("1", field(3));
		assertEquals("3", field(0));
	}

	@Test
	public void settingRulesAndRefusals() throws Exception {
		CameraSetActivity set = settings();
		click(set.findViewById(R.id.lv_camera_set), 8);
		SetCommonActivity common = build(SetCommonActivity.class, shadowOf(set).getNextStartedActivity());
		ListView rows = common.findViewById(R.id.lv_set_conmon);
		// The current choice is already ticked; choosing it again closes the dialog with no toast.
		assertTrue(ticked(rows, 2));
		ShadowToast.reset();
		click(rows, 2);
		until(() -> !ShadowDialog.getLatestDialog().isShowing(), 2000);
		assertEquals(0, ShadowToast.shownToastCount());
		// With the camera gone a new choice fails and the tick stays on the old row.
		DashCam.stop();
		click(rows, 1);
		toast(R.string.set_failure);
		assertTrue(ticked(rows, 2) && !ticked(rows, 1));

		WiFiManageActivity wifi = build(WiFiManageActivity.class, new Intent(common, WiFiManageActivity.class));
		// Each case holds the password, its confirmation and the string resource name of the
		// expected toast.
		String[][] cases = {{"", "", "enter_the_password"}, {"abcd1234", "abcd12345", "wifi_password_checking"},
				{"abc123", "abc123", "wifi_password_ok_format"}, {"abcd-1234", "abcd-1234", "wifi_password_format"}};
		for (String[] c : cases) {
			ShadowToast.reset();
			((EditText) wifi.findViewById(R.id.wifi_pwd)).setText(c[0]);
			((EditText) wifi.findViewById(R.id.wifi_pwd_ok)).setText(c[1]);
			wifi.findViewById(R.id.tv_select).performClick();
			assertEquals(wifi.getString(wifi.getResources().getIdentifier(c[2], "string", wifi.getPackageName())), ShadowToast.getTextOfLatestToast());
		}
		// a good password, but the camera does not answer
		((EditText) wifi.findViewById(R.id.wifi_pwd)).setText("abcd1234");
		((EditText) wifi.findViewById(R.id.wifi_pwd_ok)).setText("abcd1234");
		wifi.findViewById(R.id.tv_select).performClick();
		toast(R.string.set_failure);
		// After the failure no dialog stays showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void spaceDistributionSendsLockFileSize() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		SpaceDistributionActivity space = build(SpaceDistributionActivity.class, new Intent(RuntimeEnvironment.getApplication(), SpaceDistributionActivity.class));
		EditText percent = space.findViewById(R.id.et_space);
		// Empty, 29, 51, a letter and a lone sign are all refused with the same toast.
		for (String bad : new String[] {"", "29", "51", "4x", "-"}) {
			ShadowToast.reset();
			percent.setText(bad);
			space.findViewById(R.id.tv_select).performClick();
			assertEquals(space.getString(R.string.space_format), ShadowToast.getTextOfLatestToast());
		}
		// Field 13 reads 40 before any change.
		assertEquals("40", field(13));
		for (String good : new String[] {"35", "+45"}) {
			ShadowToast.reset();
			percent.setText(good);
			space.findViewById(R.id.tv_select).performClick();
			toast(R.string.set_success);
			// The app stores the text as typed, +45 included, while field 13 then reads 45.
			assertEquals(good, new DVConfig(space).getSDCardDistribution());
		}
		assertEquals("45", field(13));
	}

	@Test
	public void disconnectAsksThenClosesLiveView() {
		LiveCameraActivity live = liveView();
		// The stream must count the live view as its one viewer before the disconnect.
		until(() -> cam.stream().viewers() == 1, 3000);
		live.findViewById(R.id.tv_disconnect).performClick();
		Dialog ask = dialog(R.id.cancle);
		assertEquals(live.getString(R.string.disconnect_device), text(ask.getWindow().getDecorView(), R.id.tv_message));
		ask.findViewById(R.id.cancle).performClick();
		assertFalse(live.isFinishing());
		// After cancel the back key returns false and raises the confirm dialog.
		assertFalse(live.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		dialog(R.id.confirm).findViewById(R.id.confirm).performClick();
		assertTrue(live.isFinishing());
		// Confirming finishes the live view without starting another screen, and the camera sees
		// its viewer leave.
		until(() -> cam.stream().viewers() == 0, 3000);
		assertNull(shadowOf(live).getNextStartedActivity());
	}
}
