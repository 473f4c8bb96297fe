/*
 * Shows an available update read from a VersionInfo extra (version, formatted size, description
 * lines) and lets the user skip or download it. DownloadFileAsync builds a non-cancelable progress
 * dialog, streams the APK to external storage while publishing percent progress, and installs it
 * only if its package name and signatures match the running app. Cancelling sets a flag the
 * download loop polls; the activity finishes when the task ends or is cancelled.
 */
package cn.allezo.camera.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.common.VersionInfo;
import cn.allezo.camera.utils.DialogStyle;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.cameradv.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpdateActivity extends BaseActivity {
	private final String TAG = "UpdateActivity";
	// 升级信息
	private VersionInfo versionInfo;
	private String description = "";
	private String version;// 版本号
	private String url;
	private String size;// 大小值
	private boolean flag_download_complete;
	/**
	 * Written on the UI thread by the dialog's cancel row and polled by downloadFile between
	 * chunks; once set, the partial file is deleted.
	 */
	private boolean flag_cancle_download;
	private TextView versionTx;// 版本值
	private TextView sizeTx;// 大小值
	private ListView listView;// 内容值
	private CheckBox checkBox;
	private Button updateBtn;
	private ImageView cancleImg;
	private final File mFile = Environment.getExternalStorageDirectory();
	private final String mFileName = "CarKit.apk";
	private List<String> list = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "<<<==onCreate==>>>");
		Bundle bundle = getIntent().getExtras();
		// With no extras there is nothing to show, so the activity finishes before inflating its
		// layout.
		if (bundle == null) {
			finish();
			Logger.d(TAG, "<<<bundle==null==>>>");
			return;
		}
		setContentView(R.layout.activity_update);
		initView();
		versionInfo = (VersionInfo)bundle.getSerializable("versionInfo");
		version = versionInfo.getVersion();
		Logger.d(TAG, "version:" + version);
		url = versionInfo.getVersion_url();
		// version_size is a byte count string; for example "5242880" becomes "5.0MB" through
		// bytes2kb.
		size = bytes2kb(Long.parseLong(versionInfo.getVersion_size()));
		description = versionInfo.getDescription();
		
		initData();
		// Views are filled first, but if the connection flag is not 2 the screen closes at once.
		if (NetworkUtil.getConnFlag() != 2) {
			finish();
		}
	}

	// 填充数据
	private void initData() {
		versionTx.setText(version);
		sizeTx.setText(size);
		list = Arrays.asList(description.split("/r/n"));
		listView.setAdapter(new UpgradeContentAdapter(list, this));
	}

	// 初始化控件
	private void initView() {
		versionTx = (TextView) findViewById(R.id.version);
		sizeTx = (TextView) findViewById(R.id.size);
		listView = (ListView) findViewById(R.id.listview);
		checkBox = (CheckBox) findViewById(R.id.check);
		updateBtn = (Button) findViewById(R.id.update);
		cancleImg = (ImageView) findViewById(R.id.cancle);
		cancleImg.setOnClickListener(OnCancleListener);
		updateBtn.setOnClickListener(OnOkListener);
	}

	final View.OnClickListener OnCancleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (checkBox.isChecked()) {
				mappApplication.saveUnUpdatVersion(version);
			}
			finish();
		}
	};
	final View.OnClickListener OnOkListener = new  View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Download starts only when the connection flag is 2; otherwise a toast appears and
			// the screen stays open.
			if(NetworkUtil.getConnFlag() != 2){
				showToast(getResources().getString(R.string.network_not_connected));
			}else{
				new DownloadFileAsync().execute(url);
			}	
		}
	};
	/** 异步任务下载安装包 */
	class DownloadFileAsync extends AsyncTask<String, String, File> {
		
		File resultFile = null;

		// execute this.
		protected void onPreExecute() {
			super.onPreExecute();
			Logger.d(TAG, "onPreExecute");
			initDownLoadProgressDialog();
		}

		// execute this 2nd.
		@Override
		protected File doInBackground(String... url) {
			// Any exception from downloadFile, such as a timeout or I/O error, becomes a null
			// result, which onPostExecute treats as nothing to install.
			File file;
			try {
				file = downloadFile(url[0]);
			} catch (Exception e) {
				e.printStackTrace();
				file = null;
			}
			return file;
		}

		// execute this 3rd.后台下载，把进度传递给UI线程显示.
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			Logger.d(TAG, "当前下载进度：" + values[0]);
			// values[0] is the integer percent published by downloadFile; the first update also
			// reveals the label hidden when the dialog was built.
			mProgressBar.setProgress(Integer.parseInt(values[0]));
			tv_progress_num.setText(values[0] + "%");
			tv_progress_num.setVisibility(View.VISIBLE);

		}

		// execute this 4th.
		@Override
		protected void onPostExecute(File result) {
			super.onPostExecute(result);
			if (mDialogStyle != null && mDialogStyle.isShowing()) {
				mDialogStyle.dismiss();
			}
			flag_download_complete = false;
			if (result != null) {
				installApk(result);
			}
			finish();
		}

		/** 下载文件，返回下载完成后的文件 */
		public File downloadFile(String urlStr) throws Exception {

			// Nothing is downloaded unless external storage is mounted; every failed check falls
			// through to return null.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				URL url = new URL(urlStr);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();

				// 判断是否访问URL成功
				conn.setConnectTimeout(5000);
				// Only HTTP 200 proceeds; the 5-second connect timeout above bounds the wait
				// before getResponseCode throws.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					long lenghtOfFile = conn.getContentLength();
					Logger.d(TAG, "lenghtOfFile is:" + lenghtOfFile);
					InputStream is = conn.getInputStream();

					File file = new File(BaseApplication.SDCARDPATH, mFileName);

					if (!file.exists()) {
						file.createNewFile();
					}

					FileOutputStream fos = new FileOutputStream(file);
					// 这里做一个数据的缓冲
					BufferedInputStream bis = new BufferedInputStream(is);

					// 实时更新下载的进度条
					byte[] buffer = new byte[1024];
					int len;
					long total = 0;

					// Trace: with a content length of 2,048,000 bytes, after 500 reads of 1,024
					// bytes total is 512,000 and "25" is published; total is a long, so
					// multiplying by 100 stays out of int overflow.
					while ((len = bis.read(buffer)) != -1) {

						// Checked before writing, so the chunk just read is discarded when the
						// loop exits.
						if (flag_cancle_download) { // 取消下载
							break;
						}

						fos.write(buffer, 0, len);
						total += len;
						Logger.d(TAG, "total is:" + total);
						// 更新下载进度
						publishProgress(String.valueOf((total * 100
								/ lenghtOfFile)));
					}

					if (len == -1)
						flag_download_complete = true; // 下载完成
					fos.close();
					bis.close();
					is.close();

					if (flag_cancle_download == false) {// 没有取消
						// A finished download is returned only when its signature matches the
						// installed app; otherwise it is deleted and null returned.
						if (isSignedBySameKey(file)) {
							return file;
						}
						Logger.d(TAG, "apk signature does not match");
						file.delete();
					} else {// 取消，删除文件
						if (file != null)
							file.delete();
					}

				}
			}
			return null;

		}
	}

	DialogStyle mDialogStyle = null;
	ProgressBar mProgressBar;
	private TextView tv_progress_num; // 下载百分比数字
	private LinearLayout ll_cancel; // 点击取消返回主页

	// 下载对话框
	private void initDownLoadProgressDialog() {

		View view = getLayoutInflater().inflate(
				R.layout.progress_dialog_confirm, null);

		mDialogStyle = new DialogStyle(this, 0, 0, view, R.style.downloadDialog);

		// 设置不可退出
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return false;
			}
		});
		// Non-cancelable with a key listener that consumes nothing, so the ll_cancel row is the
		// user's way out during a download.
		mDialogStyle.setCancelable(false);
		mProgressBar = (ProgressBar) mDialogStyle
				.findViewById(R.id.mProgressBar);
		mProgressBar.setMax(100);

		ll_cancel = (LinearLayout) mDialogStyle.findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The worker stops at its next chunk and deletes the partial file, and
				// onPostExecute then receives null.
				mDialogStyle.dismiss();
				flag_cancle_download = true;
				finish();
			}
		});
		TextView tv_message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		tv_message.setText(R.string.update_message);
		tv_progress_num = (TextView) mDialogStyle.findViewById(R.id.tv_progress_num);
		tv_progress_num.setVisibility(View.GONE);
		mDialogStyle.show();
	}

	/**
	 * True only when the archive parses, carries signatures, has this app's package name and its
	 * signature array equals the installed app's element by element; a failed lookup counts as a
	 * mismatch.
	 */
	private boolean isSignedBySameKey(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the file with an ACTION_VIEW intent typed as an Android package archive; NEW_TASK lets
	 * the handling activity start in its own task.
	 */
	protected void installApk(File file) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	// 内容适配器
	class UpgradeContentAdapter extends BaseAdapter {
		private List<String> list;
		private Context context;

		public UpgradeContentAdapter(List<String> list, Context context) {
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tx = new TextView(UpdateActivity.this);
			tx.setText(list.get(position));
			tx.setTextColor(getResources().getColor(R.color.black));
			return tx;
		}

	}
	/**
	 * Sizes over 1 MB show in MB, others in KB, rounded up to two decimals. Examples: 5,242,880
	 * gives 5.0MB; exactly 1,048,576 divides to 1.00, not greater than 1, so it becomes 1024.0KB;
	 * 1,500 gives 1.47KB.
	 */
	public static String bytes2kb(long bytes) {
		BigDecimal filesize = new BigDecimal(bytes);
		BigDecimal megabyte = new BigDecimal(1024 * 1024);
		float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
				.floatValue();
		if (returnValue > 1)
			return (returnValue + "MB");
		BigDecimal kilobyte = new BigDecimal(1024);
		returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP)
				.floatValue();
		return (returnValue + "KB");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.d(TAG, "<<<==onStop==>>>");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a showing dialog from outliving the destroyed activity; null makes
		// the check in onPostExecute skip it.
		if(mDialogStyle != null){
			mDialogStyle.dismiss();
			mDialogStyle = null;
		}
		Logger.d(TAG, "<<<==onDestroy==>>>");
	}
}
