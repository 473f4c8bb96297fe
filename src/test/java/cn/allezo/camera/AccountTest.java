/*
 * Robolectric tests that drive the account screens from end to end: registration, login and
 * automatic re-login, password reset, nickname, avatar upload from camera and gallery, logout, and
 * the update offer. Each test starts a StandinServer on its own port and points the allezo.server
 * property at it, so the app talks to that server. The tests follow the app's real flow: each
 * activity is built from the intent the previous one started, views are tapped, and results are
 * handed back by hand. Outcomes are read from dialogs, toasts, the server through
 * WebwerviceClient, and avatar pixel colours.
 */
package cn.allezo.camera;

import static cn.allezo.camera.StartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.allezo.camera.activity.LawActivity;
import cn.allezo.camera.activity.LoginActivity;
import cn.allezo.camera.activity.ModifyNickActivity;
import cn.allezo.camera.activity.PwdRequireResetActivity;
import cn.allezo.camera.activity.PwdResetActivity;
import cn.allezo.camera.activity.RegisterActivity1;
import cn.allezo.camera.activity.RegisterActivity2;
import cn.allezo.camera.activity.RegisterActivity3;
import cn.allezo.camera.activity.SplashActivity;
import cn.allezo.camera.activity.UpdateActivity;
import cn.allezo.camera.activity.UserInfoActivity;
import cn.allezo.camera.common.UserApp;
import cn.allezo.camera.service.NetworkCheckService;
import cn.allezo.camera.uploadicon.camera.CameraActivity;
import cn.allezo.camera.uploadicon.picture.PictureActivity;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.cameradv.R;
import stubs.server.StandinServer;

/** Issue 3: the account against the web service stand-in, and the update check and network probe. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {
	/**
	 * PHONE passes ValidatorTool.isMobileNO and PWD fits the password rule of 6 to 16 letters or
	 * digits, so both get past the screens' own checks.
	 */
	static final String PHONE = "13912345678", PWD = "abc123";
	/**
	 * Calls the server directly, to create accounts and to check what the screens stored there.
	 */
	final WebwerviceClient client = new WebwerviceClient();
	BaseApplication app;
	String base;

	@Before
	public void up() throws Exception {
		// start(0) returns the port in use, and point turns it into the base URL. connFlag goes
		// back to 0 so no test inherits another test's network state.
		base = point(StandinServer.start(0));
		NetworkUtil.setConnFlag(0);
		app = BaseApplication.getInstance();
		// SDCARDPATH is fixed when first read; the host gives each test new storage, so point it back
		new File(BaseApplication.SDCARDPATH).mkdirs();
		// Sets the external storage root to the folder that holds SDCARDPATH.
		ShadowEnvironment.setExternalStorageDirectory(new File(BaseApplication.SDCARDPATH).getParentFile().toPath());
	}

	@After
	public void down() {
		StandinServer.stop();
	}

	/**
	 * Sets the property that NetworkUtil.isNetWorkConnected reads, so the app's probe checks this
	 * server. It returns the base URL used to fetch the served avatar images.
	 */
	static String point(int port) {
		String b = "http://127.0.0.1:" + port + "/synfirst/";
		System.setProperty("allezo.server", b);
		return b;
	}

	/** Runs the app's network check, as Splash and the connectivity receiver start it. */
	static void probe() {
		// handleIntent runs the service's work on the test thread.
		Robolectric.buildIntentService(NetworkCheckService.class, new Intent()).create().handleIntent();
	}

	/** A registered user (as RegisterActivity3 makes one), with a nickname and an avatar of one colour if given. */
	void user(String nick, int color) {
		UserApp u = new UserApp();
		u.setUser_id(PHONE);
		u.setUser_name(nick != null ? nick : PHONE);
		u.setUser_password(PWD);
		assertEquals("1", client.insertUserApp(u));
		// A colour of 0 means no avatar, so a fully transparent avatar can't be requested.
		if (color == 0) return;
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		assertEquals("1", client.uploadImage(PHONE + ".jpg", PHONE, b));
	}

	static Intent next(Activity from) throws InterruptedException {
		// getNextStartedActivity takes the intent off the queue, so each call yields the next
		// started activity and none is seen twice.
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	static Intent started(Activity from, Class<?> c) throws InterruptedException {
		Intent i = next(from);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	static <T extends Activity> ActivityController<T> open(Activity from, Class<T> c) throws InterruptedException {
		// Building the activity from the captured intent passes its extras on, as a real start
		// would; setup runs create, start and resume.
		ActivityController<T> a = Robolectric.buildActivity(c, started(from, c)).setup();
		idle(0);
		return a;
	}

	static void tap(View v) {
		// performClick runs the listener even on an unclickable view, so this assertion keeps a
		// disabled button from passing as a real tap.
		assertTrue("clickable", v.isClickable());
		v.performClick();
		idle(0);
	}

	static void tap(Activity a, int id) {
		tap(a.findViewById(id));
	}

	/** The clickable view showing a text (the login screen's android:onClick buttons have no id). */
	static View labelled(View v, String text) {
		// The search is depth-first in child order, so the first matching clickable TextView wins;
		// with no match it returns null, and the tap that uses it fails.
		if (v instanceof TextView && v.isClickable() && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = labelled(((ViewGroup) v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	static boolean shows(View v, String text) {
		// A TextView counts only if isShown, which also requires every ancestor to be visible.
		if (v instanceof TextView) return v.isShown() && text.equals(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	void tap(Activity a, String label) {
		tap(labelled(a.getWindow().getDecorView(), label));
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	String s(int res) {
		return app.getString(res);
	}

	/** Waits for a prompt dialog, closes it with its button and gives its message. */
	static String prompt() throws InterruptedException {
		// The check for the OK view tells the prompt apart from other dialogs shown before it.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_ok) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		tap(d.findViewById(R.id.tv_dialog_ok));
		// The message is read after the tap, because the dismissed dialog still holds its views.
		return ((TextView) d.findViewById(R.id.tv_message)).getText().toString();
	}

	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Reads the text from the app's own toast layout (TextViewInfo); when there has been no
		// toast, the result is "".
		return t == null ? "" : ((TextView) t.getView().findViewById(R.id.TextViewInfo)).getText().toString();
	}

	/** Red or blue where that colour clearly dominates the pixel at x of the width, half-way down; else the pixel. */
	static int tone(Bitmap b, float x) {
		// The pixel is sampled half-way down, at x times the width. JPEG doesn't keep exact
		// colours, so a near-red pixel such as (250, 3, 1) counts as RED. Any other pixel is
		// returned as it is and fails an equality check against RED or BLUE.
		int c = b.getPixel((int) (b.getWidth() * x), b.getHeight() / 2);
		return Color.red(c) > 180 && Color.blue(c) < 80 ? Color.RED : Color.blue(c) > 180 && Color.red(c) < 80 ? Color.BLUE : c;
	}

	static int tone(View v) {
		return tone(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap(), .5f);
	}

	static int tone(Activity a, int id) {
		return tone(a.findViewById(id));
	}

	/** What the car-share lists show for an avatar URL (through the app's image loader). */
	ImageView loaded(String url) throws InterruptedException {
		ImageView v = new ImageView(app);
		// bindBitmap is asked for a 100x100 picture, and the view is returned once the loader has
		// set a drawable on it.
		app.getLoader().bindBitmap(url, v, 100, 100, true, null);
		until(() -> v.getDrawable() != null);
		return v;
	}

	static void mineTab(MainActivity main) {
		((RadioButton) main.findViewById(R.id.mineRb)).performClick();
		idle(0);
	}

	/** Mine tab -> its header -> the login screen (for a result). */
	static LoginActivity loginScreen(MainActivity main) throws InterruptedException {
		mineTab(main);
		// The header must show had_not_login first: once logged in, the same header opens
		// UserInfoActivity instead, as userInfo relies on.
		assertEquals(main.getString(R.string.had_not_login), text(main, R.id.nickName));
		tap(main, R.id.infoRl);
		return open(main, LoginActivity.class).get();
	}

	/** A user who logged in before: the app logs in by itself at start; the mine tab is shown. */
	ActivityController<MainActivity> loggedIn() throws InterruptedException {
		user(null, 0);
		// The phone and password are saved and the server is probed before MainActivity is built,
		// so the start can log in by itself; the test then waits for isLogin.
		app.setPhoneNum(PHONE);
		app.setPassword(PWD);
		probe();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		until(() -> app.isLogin);
		mineTab(main.get());
		return main;
	}

	static ActivityController<UserInfoActivity> userInfo(MainActivity main) throws InterruptedException {
		tap(main, R.id.infoRl);
		return open(main, UserInfoActivity.class);
	}

	@Test
	public void register() throws Exception {
		probe();
		LoginActivity login = loginScreen(StartTest.main());
		tap(login, s(R.string.register));
		RegisterActivity1 r1 = open(login, RegisterActivity1.class).get();
		// Seven digits fail the phone rule, so the first tap only produces a toast.
		type(r1, R.id.inputEdi, "1391234");
		tap(r1, R.id.agreeBox);
		tap(r1, R.id.customTx);
		assertEquals(s(R.string.please_enter_the_correct_phonenumber), toast());
		type(r1, R.id.inputEdi, PHONE);
		tap(r1, R.id.customTx);
		RegisterActivity2 r2 = open(r1, RegisterActivity2.class).get();
		assertEquals(s(R.string.Verificationcode_has_been_issued), toast());
		// Two digits fail the code format of 4 to 6 digits, which the screen reports in a prompt.
		type(r2, R.id.verifyEdi, "12");
		tap(r2, R.id.customTx);
		assertEquals(s(R.string.please_enter_the_correct_verifycode), prompt());
		String code = StandinServer.synfirst.smsCode(PHONE);
		// Picks a six-digit code that surely differs from the real one, so it passes the format
		// check but the server refuses it.
		type(r2, R.id.verifyEdi, code.equals("000000") ? "111111" : "000000");
		tap(r2, R.id.customTx);
		assertEquals(s(R.string.verifycode_error), prompt());
		// after the 60 s countdown a new code is sent, the countdown starts again and the new code is the one that counts
		idle(60000);
		tap(r2, R.id.tv_getVerify);
		// The button turns unclickable when the new countdown starts, and only then is the code
		// read, so it is the newly sent code.
		until(() -> !r2.findViewById(R.id.tv_getVerify).isClickable());
		code = StandinServer.synfirst.smsCode(PHONE);
		type(r2, R.id.verifyEdi, code);
		tap(r2, R.id.customTx);
		RegisterActivity3 r3 = open(r2, RegisterActivity3.class).get();
		assertEquals(s(R.string.register), text(r3, R.id.titile));
		type(r3, R.id.inputEdi, PWD);
		type(r3, R.id.repeatPwd, PWD);
		tap(r3, R.id.customTx);
		LoginActivity again = open(r3, LoginActivity.class).get();
		assertTrue(r3.isFinishing());
		assertEquals(PHONE, text(again, R.id.phoneEdi));
		// The account now exists on the server, so logging in there no longer answers "0".
		assertNotEquals("0", client.login(PHONE, PWD, null));
		// the number is now known
		type(r1, R.id.inputEdi, PHONE);
		tap(r1, R.id.customTx);
		assertEquals(s(R.string.the_user_has_exist), prompt());
	}

	@Test
	public void userAgreement() throws Exception {
		LoginActivity login = loginScreen(StartTest.main());
		tap(login, s(R.string.register));
		RegisterActivity1 r1 = open(login, RegisterActivity1.class).get();
		tap(r1, R.id.tv_law);
		LawActivity law = open(r1, LawActivity.class).get();
		assertTrue(shows(law.getWindow().getDecorView(), s(R.string.law_content)));
	}

	@Test
	public void logInAndAgainAtNextStart() throws Exception {
		user("老张", Color.RED);
		probe();
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = start.get();
		LoginActivity login = loginScreen(main);
		Intent request = login.getIntent();
		type(login, R.id.phoneEdi, PHONE);
		// This password differs from PWD only in its last character.
		type(login, R.id.pwdEdi, "abc124");
		tap(login, s(R.string.login));
		assertEquals(s(R.string.username_or_pwd_error), prompt());
		type(login, R.id.pwdEdi, PWD);
		tap(login, s(R.string.login));
		until(login::isFinishing);
		// The login screen's own intent serves as the request, and its result is handed back to
		// MainActivity by hand, because Robolectric doesn't deliver it to a separately built
		// activity.
		shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), null);
		until(() -> "老张".equals(text(main, R.id.nickName)));
		assertEquals(Color.RED, tone(main, R.id.headIcon));

		// next start: only the saved phone and password are left
		start.pause().stop().destroy();
		// This clears the in-memory login and nickname and deletes the cached avatar at IMAGE_PATH
		// + phone + ".dat", the path ImageUtil.savaeLocalCach writes. The new start must then get
		// both from the server.
		app.isLogin = false;
		app.setNickName("");
		assertTrue(new File(app.IMAGE_PATH + PHONE + ".dat").delete());
		MainActivity next = StartTest.main();
		until(() -> app.isLogin && "老张".equals(app.getNickName()));
		mineTab(next);
		assertEquals("老张", text(next, R.id.nickName));
		assertEquals(Color.RED, tone(next, R.id.headIcon));
	}

	@Test
	public void resetForgottenPassword() throws Exception {
		user(null, 0);
		probe();
		LoginActivity login = loginScreen(StartTest.main());
		tap(login, s(R.string.forget_pwd));
		PwdRequireResetActivity ask = open(login, PwdRequireResetActivity.class).get();
		type(ask, R.id.inputEdi, PHONE);
		tap(ask, R.id.tv_getVerify);
		// The code is read only after the "issued" toast has appeared, so the server has already
		// made it.
		until(() -> s(R.string.Verificationcode_has_been_issued).equals(toast()));
		type(ask, R.id.verifyEdi, StandinServer.synfirst.smsCode(PHONE));
		tap(ask, R.id.customTx);
		PwdResetActivity reset = open(ask, PwdResetActivity.class).get();
		type(reset, R.id.inputEdi, "xyz789");
		type(reset, R.id.repeatPwd, "xyz789");
		tap(reset, R.id.customTx);
		LoginActivity again = open(reset, LoginActivity.class).get();
		assertEquals(PHONE, text(again, R.id.phoneEdi));
		type(again, R.id.pwdEdi, "xyz789");
		tap(again, s(R.string.login));
		until(again::isFinishing);
		// A result code of 1 is what the login screen sets after a successful login.
		assertEquals(1, shadowOf(again).getResultCode());
		assertTrue(app.isLogin);
	}

	@Test
	public void changeNickname() throws Exception {
		ActivityController<MainActivity> main = loggedIn();
		ActivityController<UserInfoActivity> info = userInfo(main.get());
		tap(info.get(), R.id.nick_layout);
		ModifyNickActivity nick = open(info.get(), ModifyNickActivity.class).get();
		// The space falls outside NICK_RULE's character set, so the screen refuses the name with
		// the rule text.
		type(nick, R.id.inputEdi, "名字 有空格");
		tap(nick, R.id.tv_options);
		assertEquals(s(R.string.nick_rule), prompt());
		type(nick, R.id.inputEdi, "车友小王");
		tap(nick, R.id.tv_options);
		until(nick::isFinishing);
		assertEquals(s(R.string.nick_modify_success), toast());
		assertEquals("车友小王", client.findUserApp(PHONE).getUser_name());
		// Pausing and resuming checks that each screen shows the new name when it comes back to
		// the front.
		info.pause().resume();
		assertEquals("车友小王", text(info.get(), R.id.nickName));
		main.pause().resume();
		assertEquals("车友小王", text(main.get(), R.id.nickName));
	}

	/** The phone's media provider, as far as a capture intent uses it: scan_file names the output file by a content Uri. */
	public static class Media extends ContentProvider {
		/**
		 * The capture intent's output Uri comes from call: a content Uri under the MediaStore
		 * authority whose path is the arg. The other operations below do nothing.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).path(arg).build());
			return b;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The Uri's path is opened as a plain file, so whatever the test writes through the
			// Uri lands on disk.
			return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.parseMode(mode));
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void avatarFromCamera() throws Exception {
		ActivityController<MainActivity> main = loggedIn();
		ActivityController<UserInfoActivity> info = userInfo(main.get());
		tap(info.get(), R.id.upload_layout);
		// The provider is registered before the camera option is tapped and builds the capture
		// intent.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.takephoto_layout));
		Intent shoot = next(info.get());
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		// the camera app writes its photo where it is told: red on the left half, blue on the right
		Bitmap b = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		new Canvas(b).drawRect(600, 0, 1200, 600, blue);
		// Writes the photo through the intent's EXTRA_OUTPUT Uri, as the camera app would.
		try (OutputStream out = app.getContentResolver().openOutputStream((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		shadowOf(info.get()).receiveResult(shoot, Activity.RESULT_OK, null);
		CameraActivity crop = open(info.get(), CameraActivity.class).get();
		// dragged 300 px to the right, the box holds the red half only
		View image = crop.findViewById(R.id.src_pic1);
		// Down, move and up form one gesture because they share downTime 0; the events are 10 ms
		// apart.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 600, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 600, 600, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 600, 600, 0));
		tap(crop, R.id.tv_options);
		until(crop::isFinishing);
		assertEquals(s(R.string.upload_success), toast());
		Bitmap served = BitmapFactory.decodeStream(new URL(base + "images/" + PHONE + "_" + PHONE + ".jpg").openStream());
		// Red at both 20% and 80% of the width shows that the whole uploaded crop came from the
		// red left half.
		assertEquals(Color.RED, tone(served, .2f));
		assertEquals(Color.RED, tone(served, .8f));
		info.pause().resume();
		assertEquals(Color.RED, tone(info.get(), R.id.portrait_userinfo));
		main.pause().resume();
		assertEquals(Color.RED, tone(main.get(), R.id.headIcon));
	}

	/** The phone's gallery pictures as MediaStore decodes them (the host's MediaStore gives a blank picture). */
	@Implements(MediaStore.Images.Media.class)
	public static class Gallery {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver cr, Uri uri) throws IOException {
			try (InputStream in = cr.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	@Test
	@Config(shadows = Gallery.class)
	public void avatarFromGallery() throws Exception {
		ActivityController<MainActivity> main = loggedIn();
		ActivityController<UserInfoActivity> info = userInfo(main.get());
		tap(info.get(), R.id.upload_layout);
		tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gallery_layout));
		Intent pick = next(info.get());
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picked = new File(BaseApplication.SDCARDPATH, "picked.jpg");
		Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (OutputStream out = new FileOutputStream(picked)) {
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		// The picked file is returned as a file Uri in the result's data, as a gallery's reply
		// would carry it.
		shadowOf(info.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		PictureActivity crop = open(info.get(), PictureActivity.class).get();
		tap(crop, R.id.tv_options);
		until(crop::isFinishing);
		assertEquals(s(R.string.upload_success), toast());
		// An all-blue source must still give a blue centre after it is cropped and uploaded.
		assertEquals(Color.BLUE, tone(BitmapFactory.decodeStream(new URL(base + "images/" + PHONE + "_" + PHONE + ".jpg").openStream()), .5f));
		info.pause().resume();
		assertEquals(Color.BLUE, tone(info.get(), R.id.portrait_userinfo));
	}

	/**
	 * The avatar upload with the server out of reach: a retry that meets no network closes the dialog and a later tap
	 * tries again, three times before it gives up. Both crop screens.
	 */
	@Test
	public void avatarUploadWithoutServer() throws Exception {
		probe();
		app.setPhoneNum(PHONE);
		// Gives the crop screens a bitmap to upload without going through the camera or the
		// gallery.
		app.setBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		// Nothing listens on port 1, so every upload attempt fails.
		System.setProperty("allezo.server", "http://127.0.0.1:1/synfirst/");
		for (Class<? extends Activity> screen : new Class[] { CameraActivity.class, PictureActivity.class }) {
			Activity crop = Robolectric.buildActivity(screen).setup().get();
			crop.findViewById(R.id.tv_options).performClick();
			NetworkUtil.setConnFlag(1);
			until(() -> s(R.string.network_not_connect).equals(toast()));
			// The retry that met no network has closed the latest dialog.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			NetworkUtil.setConnFlag(2);
			tap(crop, R.id.tv_options);
			until(crop::isFinishing);
			assertEquals(s(R.string.not_connect_to_server), toast());
		}
	}

	@Test
	public void logOut() throws Exception {
		ActivityController<MainActivity> main = loggedIn();
		UserInfoActivity info = userInfo(main.get()).get();
		tap(info, R.id.logout);
		Dialog sure = ShadowDialog.getLatestDialog();
		assertEquals(s(R.string.sure_logout), ((TextView) sure.findViewById(R.id.tv_message)).getText().toString());
		tap(sure.findViewById(R.id.confirm));
		until(info::isFinishing);
		assertFalse(app.isLogin);
		// Logout clears the saved password to an empty string.
		assertEquals("", app.getPassword());
		main.pause().resume();
		assertEquals(s(R.string.had_not_login), text(main.get(), R.id.nickName));
	}

	/** The installer's view of packages: the archive at SDCARDPATH/CarKit.apk is this app, signed with key. */
	void archive(String key) {
		PackageManager pm = app.getPackageManager();
		// The installed app gets one signature and the archive gets one made from key;
		// archive("0102") makes the two equal, and any other key makes them differ.
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0102") };
		PackageInfo a = new PackageInfo();
		a.packageName = app.getPackageName();
		a.signatures = new Signature[] { new Signature(key) };
		shadowOf(pm).setPackageArchiveInfo(new File(BaseApplication.SDCARDPATH, "CarKit.apk").getPath(), a);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The stand-in holds version 1.1 and its APK; MainActivity offers it at start. */
	UpdateActivity offered(byte[] apk) throws Exception {
		File f = File.createTempFile("CarKit", ".apk");
		Files.write(f.toPath(), apk);
		// Starts the server a second time in this test, now holding version 1.1, the APK and
		// release notes that the screen lists as two entries; base and the property follow the new
		// port.
		base = point(StandinServer.start(0, "1.1", f, "修复录像问题/r/n新增头像上传"));
		probe();
		// StartTest.main starts the app, which opens UpdateActivity, and that started intent is
		// used to build the screen.
		return Robolectric.buildActivity(UpdateActivity.class, started(StartTest.main(), UpdateActivity.class)).setup().get();
	}

	@Test
	public void updateOfferedRemindedAndInstalled() throws Exception {
		byte[] apk = new byte[300 * 1024];
		// Random(1) makes the bytes the same on every run, and 300 * 1024 = 307,200 bytes is shown
		// as "300.0KB".
		new Random(1).nextBytes(apk);
		archive("0102");
		UpdateActivity offer = offered(apk);
		assertEquals("1.1", text(offer, R.id.version));
		assertEquals("300.0KB", text(offer, R.id.size));
		assertEquals(2, ((ListView) offer.findViewById(R.id.listview)).getAdapter().getCount());
		tap(offer, R.id.check);
		// With check ticked, cancelling stores 1.1 as the version not to offer again.
		tap(offer, R.id.cancle);
		assertTrue(offer.isFinishing());
		assertEquals("1.1", app.getUnUpdatVersion());
		MainActivity again = StartTest.main();
		// About a second of sleeping and idling gives the new start's update check time to run,
		// and it must start no activity.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertNull(shadowOf(again).getNextStartedActivity());

		// The same offer intent builds the screen again, this time to take the update.
		UpdateActivity up = Robolectric.buildActivity(UpdateActivity.class, offer.getIntent()).setup().get();
		tap(up, R.id.update);
		Dialog progress = ShadowDialog.getLatestDialog();
		Intent install = next(up);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// By the time the install intent appears, the progress dialog must have reached 100 and
		// show "100%".
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.mProgressBar)).getProgress());
		assertEquals("100%", ((TextView) progress.findViewById(R.id.tv_progress_num)).getText().toString());
		assertTrue(up.isFinishing());
	}

	@Test
	public void registerStepThreeRefusals() throws Exception {
		user(null, 0);
		probe();
		RegisterActivity3 r3 = Robolectric.buildActivity(RegisterActivity3.class,
				new Intent(app, RegisterActivity3.class).putExtra("phoneNum", PHONE)).setup().get();
		// cases[i] goes with says[i]: a password too short for the rule, two passwords that
		// differ, and a number that is already registered.
		String[][] cases = { { "abc", "abc" }, { "abc123", "abc124" }, { PWD, PWD } };
		int[] says = { R.string.password_regular_expression_error, R.string.inconsistent_password, R.string.the_count_has_exist };
		for (int i = 0; i < cases.length; i++) {
			type(r3, R.id.inputEdi, cases[i][0]);
			type(r3, R.id.repeatPwd, cases[i][1]);
			tap(r3, R.id.customTx);
			assertEquals(s(says[i]), prompt());
		}
		// the server gone: three tries, then the message; the button works again
		StandinServer.stop();
		tap(r3, R.id.customTx);
		assertEquals(s(R.string.not_connect_to_server), prompt());
		// After the failure the button is clickable again, and no next screen has been started.
		assertTrue(r3.findViewById(R.id.customTx).isClickable());
		assertNull(shadowOf(r3).getNextStartedActivity());
	}

	@Test
	public void loginRefusedWithoutServer() throws Exception {
		user(null, 0);
		// No probe has run, so connFlag is still 0 and the first login attempt ends with
		// network_not_connect.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phoneEdi, PHONE);
		type(login, R.id.pwdEdi, PWD);
		tap(login, s(R.string.login));
		assertEquals(s(R.string.network_not_connect), prompt());
		probe();
		// After the probe the flag says the server is reachable, but the server is then stopped,
		// so the login call itself fails.
		StandinServer.stop();
		tap(login, s(R.string.login));
		assertEquals(s(R.string.not_connect_to_server), prompt());
		assertFalse(login.isFinishing());
		assertFalse(app.isLogin);
	}

	@Test
	public void startDropsTheCachedOwnAvatar() throws Exception {
		user(null, Color.BLUE);
		app.setPhoneNum(PHONE);
		String mine = base + "images/" + PHONE + "_" + PHONE + ".jpg";
		// The first load puts the blue avatar into the app's image loader.
		assertEquals(Color.BLUE, tone(loaded(mine)));
		Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		assertEquals("1", client.uploadImage(PHONE + ".jpg", PHONE, red));
		// Only the Splash start lies between the two loads, so it alone must drop the cached
		// picture for the red one to appear.
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(Color.RED, tone(loaded(mine)));
	}

	@Test
	public void updateOfAnotherKeyIsNotInstalled() throws Exception {
		archive("0a0b");
		UpdateActivity up = offered(new byte[4096]);
		tap(up, R.id.update);
		until(up::isFinishing);
		// A differently signed archive is neither installed nor kept on the storage.
		assertNull(shadowOf(up).getNextStartedActivity());
		assertFalse(new File(BaseApplication.SDCARDPATH, "CarKit.apk").exists());
	}
}
