/*
 * Robolectric tests of the upload screen: a clip cut from a bundled sample, or a JPEG, is opened
 * in UploadActivity and released, the clip to the video upload endpoint and the picture to the
 * signed picture endpoint, after which the share must be recorded on the web service and is read
 * back through findMyFile. Every endpoint points at a local StandinServer through system
 * properties set before each test, and its youku handle can hold, refuse or list uploads. Uploads
 * run on worker threads, so tests wait with until, which both polls and pumps the main looper;
 * most tests log in first.
 */
package cn.allezo.camera;

import static cn.allezo.camera.StartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import cn.allezo.camera.activity.LoginActivity;
import cn.allezo.camera.album.UploadActivity;
import cn.allezo.camera.album.entity.FileInfoEntity;
import cn.allezo.camera.album.tools.FileSizeUtil;
import cn.allezo.camera.common.UserApp;
import cn.allezo.camera.tencentyun.player.up.BizService;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.VideoCutTool;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.camera.youku.player.up.YoukuUploader;
import cn.allezo.cameradv.R;
import stubs.server.StandinServer;
import stubs.server.YoukuService;

/** Issue 7: sharing a cut clip (Youku) or a picture (Tencent) and recording the share on the web service. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	/**
	 * The same credentials register and log in one user whose shares are then queried; TEXT is the
	 * description typed on the screen.
	 */
	static final String PHONE = "13912345678", PWD = "abc12345", TEXT = "雨后的环路";
	String host;
	YoukuService youku;
	BaseApplication app;

	@Before
	public void servers() throws Exception {
		// StandinServer.start returns the port it listens on, which is folded into every base URL.
		host = "http://127.0.0.1:" + StandinServer.start(0);
		// The endpoints are read from these properties when calls are made, which the test that
		// swaps one mid-upload relies on; they must be set before any client call.
		System.setProperty("allezo.server", host + "/synfirst/");
		System.setProperty("youku.api", host);
		System.setProperty("tencent.upload", host + "/tencent/upload");
		youku = StandinServer.youku;
		app = BaseApplication.getInstance();
		// Emptying the media folders keeps files left by earlier tests out of listings and size
		// checks.
		for (String d : new String[] {"VID", "PIC", "Share", "Thumbnail"}) {
			File dir = new File(BaseApplication.SDCARDPATH, d);
			dir.mkdirs();
			for (File f : dir.listFiles()) f.delete();
		}
		// The connectivity check is expected to pass while the server runs;
		// releaseNeedsALoginThenTheNetwork stops the server to make the same check fail.
		assertTrue(NetworkUtil.isNetWorkConnected(app));
	}

	@After
	public void stop() {
		StandinServer.stop();
	}

	/** Registers the user on the web service and logs in through the app, keeping the state as LoginActivity does. */
	void login() throws Exception {
		UserApp u = new UserApp();
		u.setUser_id(PHONE);
		u.setPhone(PHONE);
		u.setUser_password(PWD);
		// Registration through insertUserApp must answer "1", otherwise the login that follows
		// cannot succeed.
		assertEquals("1", new WebwerviceClient().insertUserApp(u));
		// A one-slot array lets the anonymous handler hand its reply back; the handler runs on the
		// main looper, which until pumps while waiting.
		Object[] reply = {null};
		app.login(PHONE, PWD, new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message m) {
				reply[0] = m.obj;
			}
		});
		until(() -> reply[0] != null);
		// A positive Long in the message is taken as a successful login.
		assertTrue((Long) reply[0] > 0);
		// LoginActivity is bypassed, so the login flag and phone number it would keep are set by
		// hand.
		app.isLogin = true;
		app.setPhoneNum(PHONE);
	}

	/** A 7 s clip cut from the sample by the app's cut tool into Share/<time>.mp4, as the cut screen saves it. */
	static File clip() throws Exception {
		// The sample is copied into VID under a camera-style name to be the source of the cut.
		File src = new File(BaseApplication.SDCARDPATH, "VID/p_20160502_101500A.MP4");
		try (InputStream in = UploadTest.class.getResourceAsStream("/media/sample.mp4")) {
			Files.copy(in, src.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File clip = new File(BaseApplication.SDCARDPATH, "Share/" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".mp4");
		// startTrim cuts 5000 to 12000 ms, giving the 7 s clip whose duration of 7000 ms open()
		// passes on.
		assertTrue(VideoCutTool.startTrim(src.getPath(), clip, 5000, 12000));
		return clip;
	}

	/** The upload screen for a file, opened with the entity and Intent the cut screen uses. */
	UploadActivity open(File f, String type) {
		// The entity is stored on the application for UploadActivity to read; a blank 320x180
		// bitmap is the thumbnail and the size string comes from the same FileSizeUtil call the
		// size view is later compared with.
		app.setFileInfoEntity(new FileInfoEntity(f.getPath(), "/" + f.getName(), Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888),
				FileSizeUtil.getAutoFileOrFilesSize(f.getPath()), FileSizeUtil.getVideoTime(7000), type));
		UploadActivity a = Robolectric.buildActivity(UploadActivity.class, new Intent(app, UploadActivity.class)).setup().get();
		// Toasts raised during setup are cleared so toast() reports only what the release
		// produces.
		ShadowToast.reset();
		return a;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Text of the app's own toast (BaseApplication.showToast), or of a plain one. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) return null;
		// The app's toast carries a custom view holding TextViewInfo; otherwise the text given to
		// a plain toast is read from ShadowToast.
		return t.getView() != null ? ((TextView) t.getView().findViewById(R.id.TextViewInfo)).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The user's shares of a type on the web service (findMyFile, newest first). */
	static JSONArray mine(String type) throws Exception {
		// Page 1 with 10 entries ordered by date; the reply keeps its list under videos for
		// pictures too.
		return new JSONObject(new WebwerviceClient().findMyFile(type, "date", PHONE, 1, 10)).getJSONArray("videos");
	}

	static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The Youku uploader has no upload running (cancel() answers whether one was). */
	static boolean uploaderIdle() {
		return !YoukuUploader.getInstance(null, null, null).cancel();
	}

	@Test
	public void releaseUploadsTheClipAndRecordsTheShare() throws Exception {
		login();
		File clip = clip();
		byte[] bytes = Files.readAllBytes(clip.toPath());
		UploadActivity a = open(clip, "vid");
		assertEquals(FileSizeUtil.getAutoFileOrFilesSize(clip.getPath()), text(a, R.id.tv_file_size));
		((EditText) a.findViewById(R.id.et_content)).setText(TEXT);
		// The character counter updates as soon as the text is set, without any looper idling.
		assertEquals("14", text(a, R.id.num_feed_back_txt));
		a.findViewById(R.id.tv_options).performClick();
		// The screen finishing marks the end of the upload; the dialog is then expected at 100%
		// and already dismissed.
		until(a::isFinishing);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("正在上传视频到车友圈", ((TextView) d.findViewById(R.id.tv_message)).getText().toString());
		assertEquals(100, ((ProgressBar) d.findViewById(R.id.mProgressBar)).getProgress());
		assertEquals("100%", ((TextView) d.findViewById(R.id.tv_progress_num)).getText().toString());
		assertFalse(d.isShowing());
		assertEquals("上传成功", toast());
		// A successfully shared clip is deleted from Share.
		assertFalse(clip.exists());

		assertEquals(1, youku.ids().size());
		String id = youku.ids().get(0);
		// The bytes served for the new id must equal the clip, showing the whole file was sent.
		assertArrayEquals(bytes, get(host + "/v2/videos/play/" + id + ".mp4"));
		// show() gives the video's details as the server reports them; the record must copy title,
		// published and link from there.
		JsonObject v = youku.show(id, host);
		assertEquals(clip.getName(), v.get("title").getAsString());
		// The record is written after the screen finishes, so it is polled, and a failing request
		// counts as not yet.
		until(() -> {
			try {
				return mine("video").length() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		JSONObject r = mine("video").getJSONObject(0);
		assertEquals(id, r.getString("file_id"));
		assertEquals(id, r.getString("video_id"));
		assertEquals(clip.getName(), r.getString("title"));
		assertEquals(v.get("published").getAsString(), r.getString("published"));
		assertEquals(v.get("link").getAsString(), r.getString("url"));
		assertEquals(v.get("link").getAsString(), r.getString("link"));
		assertEquals(TEXT, r.getString("description"));
		assertEquals(PHONE, r.getString("user_id"));
		assertEquals("video", r.getString("file_type"));
	}

	@Test
	public void releaseNeedsALoginThenTheNetwork() throws Exception {
		File clip = clip();
		UploadActivity a = open(clip, "vid");
		a.findViewById(R.id.tv_options).performClick();
		// Without a login the release only opens LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// Stopping the server makes the connectivity check fail, so the next release only toasts:
		// no screen starts, no dialog appears and the clip stays.
		StandinServer.stop();
		assertFalse(NetworkUtil.isNetWorkConnected(app));
		a.findViewById(R.id.tv_options).performClick();
		assertEquals(a.getString(R.string.network_not_connect), toast());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(clip.exists());
		assertFalse(a.isFinishing());
	}

	@Test
	public void cancelWhileUploadingStopsItAndDropsTheClip() throws Exception {
		login();
		File clip = clip();
		UploadActivity a = open(clip, "vid");
		// hold(true) makes the server keep the upload request open, and waiting(true, …) returns
		// once one is held, so the cancel lands mid-upload.
		youku.hold(true);
		a.findViewById(R.id.tv_options).performClick();
		assertTrue(youku.waiting(true, 20000));
		idle(0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(R.id.ll_cancel).performClick();
		assertFalse(d.isShowing());
		assertTrue(a.isFinishing());
		assertFalse(clip.exists());
		// The held request ending and the uploader going idle are both awaited before checking
		// that no video, toast or record came of the cancelled upload.
		assertTrue(youku.waiting(false, 20000));
		until(UploadTest::uploaderIdle);
		idle(1000);
		assertEquals(0, youku.ids().size());
		assertNull(toast());
		assertEquals(0, mine("video").length());
	}

	@Test
	public void refusedUploadTellsUploadFailure() throws Exception {
		login();
		File clip = clip();
		UploadActivity a = open(clip, "vid");
		// The server answers the next upload with status 403.
		youku.refuse(403);
		a.findViewById(R.id.tv_options).performClick();
		until(() -> toast() != null);
		assertEquals(a.getString(R.string.upload_failure), toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
		assertEquals(0, youku.ids().size());
		// The failed upload leaves the dialog dismissed, the screen open and nothing stored on the
		// server.
		assertTrue(clip.exists()); // kept for another try
	}

	@Test
	public void pictureIsSignedUploadedAndRecorded() throws Exception {
		login();
		File pic = new File(BaseApplication.SDCARDPATH, "PIC/CarDV_20160502_093000A.JPG");
		BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillOval(100, 50, 300, 200);
		ImageIO.write(img, "jpg", pic);
		BizService.SIGN = ""; // a sign made in the same second as an earlier one is the same
		String before = BizService.SIGN;
		UploadActivity a = open(pic, "img");
		until(() -> !BizService.SIGN.equals(before)); // signed 500 ms after the screen opens
		((EditText) a.findViewById(R.id.et_content)).setText(TEXT);
		a.findViewById(R.id.tv_options).performClick();
		until(() -> {
			try {
				return mine("picture").length() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		assertTrue(a.isFinishing());
		JSONObject r = mine("picture").getJSONObject(0);
		String id = r.getString("file_id");
		// The file id is a fixed prefix followed by 32 hex digits.
		assertTrue(id, id.matches("samoonpics[0-9a-f]{32}"));
		// The URL is built from the server base, BizService.BUCKET and the file id.
		assertEquals(host + "/tencent/" + BizService.BUCKET + "/" + id, r.getString("url"));
		assertEquals(r.getString("url"), r.getString("link"));
		// The record's field is named thumjbnail as it stands, and holds the URL with /thumbnail
		// appended.
		assertEquals(r.getString("url") + "/thumbnail", r.getString("thumjbnail"));
		assertEquals(TEXT, r.getString("title"));
		assertEquals(TEXT, r.getString("description"));
		assertEquals("/" + pic.getName(), r.getString("file_name"));
		assertEquals(PHONE, r.getString("user_id"));
		assertEquals("normal", r.getString("state"));
		assertArrayEquals(Files.readAllBytes(pic.toPath()), get(r.getString("url")));
		// Unlike a clip, the picture is kept after sharing.
		assertTrue(pic.exists());
	}

	@Test
	public void aPictureTheServiceRefusesTellsFailureAndStays() throws Exception {
		login();
		File pic = new File(BaseApplication.SDCARDPATH, "PIC/CarDV_20160502_093000A.JPG");
		// Bytes that are not an image make the picture service refuse the upload.
		Files.write(pic.toPath(), "not a picture".getBytes());
		UploadActivity a = open(pic, "img");
		a.findViewById(R.id.tv_options).performClick();
		until(() -> toast() != null);
		assertEquals("上传失败", toast());
		// Exactly one toast reports the failure.
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(a.isFinishing());
		assertEquals(0, mine("picture").length());
	}

	@Test
	public void noVideoDetailsOrNoRecordServiceLeavesTheWorkerStanding() throws Exception {
		login();
		Throwable[] crash = {null};
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from worker threads are captured instead of ending the run, and the
		// earlier handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			// Each pass breaks one later step of the release: the video details call or the record
			// call.
			for (String setting : new String[] {"youku.api", "allezo.server"}) {
				UploadActivity a = open(clip(), "vid");
				youku.hold(true);
				a.findViewById(R.id.tv_options).performClick();
				assertTrue(youku.waiting(true, 20000));
				String was = System.getProperty(setting);
				System.setProperty(setting, host + "/gone/"); // the details or the record call fails
				// Releasing the hold lets the upload finish, so the next call reaches the broken
				// endpoint.
				youku.hold(false);
				until(a::isFinishing);
				// A 2 s grace after the screen finishes gives a late worker crash time to surface.
				long end = System.currentTimeMillis() + 2000;
				until(() -> crash[0] != null || System.currentTimeMillis() > end);
				System.setProperty(setting, was);
				assertNull(setting, crash[0]);
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Neither pass may leave a record.
		assertEquals(0, mine("video").length());
	}

	@Test
	public void backInTheUploadDialogCancelsAndTheTitleLeavesWithoutUploading() throws Exception {
		login();
		File clip = clip();
		UploadActivity a = open(clip, "vid");
		// The title leaves the screen without any upload, dialog or deletion of the clip.
		a.findViewById(R.id.file_manage_titile).performClick();
		assertTrue(a.isFinishing());
		assertTrue(clip.exists());
		assertNull(ShadowDialog.getLatestDialog());

		UploadActivity b = open(clip, "vid");
		youku.hold(true);
		b.findViewById(R.id.tv_options).performClick();
		assertTrue(youku.waiting(true, 20000));
		idle(0);
		// Back on the progress dialog acts as cancel: the screen finishes, the clip is deleted and
		// the held upload ends without storing a video.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(b.isFinishing());
		assertFalse(clip.exists());
		assertTrue(youku.waiting(false, 20000));
		until(UploadTest::uploaderIdle);
		assertEquals(0, youku.ids().size());
	}
}
