/*
 * Holds process-wide state for the camera app as its Application object. onCreate stores the
 * singleton, opens the "save" preferences and prepares the appreciate icons. Screens then share
 * values such as the device IP, file lists, grid items and sort order through plain getters and
 * setters. It also builds the local folder tree under SDCARDPATH, and runs login, version checks
 * and appreciate updates on background threads that report back through a Handler, a listener or
 * runOnUiThread. Preference-backed methods need onCreate to have run first, because sp and
 * applicationContext are only set there.
 */
package cn.allezo.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.entity.FileInfoEntity;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.common.VersionInfo;
import cn.allezo.camera.device.entity.GridItem;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.utils.DialogStyle;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.camera.youku.player.YoukuPlayerBaseConfiguration;
import cn.allezo.cameradv.R;

import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Fields with a public static modifier are shared without any locking, so readers on background
 * threads and the UI thread see whatever was last written.
 */
public class BaseApplication extends Application {
	// SDCARD路径
	public static final String SDCARDPATH = Environment.getExternalStorageDirectory().toString() + "/samdv";
	// 默认参数0表示请求失败
	public static final int FLAG_FAILURE = 0;
	// 默认参数4表示异常
	public static final int FLAG_CONNECT_FAILURE = 4;

	// 记录摄像机录像、待机状态值
	public static boolean CAMERA_RECORD_STATE = false;
	// 记录摄像机sdcard状态值
	public static boolean CAMERA_CDCARD_STATE = false;
	// 是否关闭文件夹
	public static boolean CLOSE_FILE = false;

	// 是否是登录用户
	public boolean isLogin;
	// 网络监听接口
	private OnNetWorkConnectionListener connectionListener;
	// 两次提示框显示时间限制
	long lastClick;
	// 加载网络图片的loader
	private ImageLoader imageLoader;
	private Bitmap bitmap;
	private String devIp;
	// 用户账号
	private String phoneNum;
	// 是否开启service
	public static boolean STARTSERVICE = false;
	// 是否正在下载
	public boolean isDownLoading = false;
	// 判断是否是视频
	private boolean VideoType;
	private Context applicationContext;
	private List<GridItem> mItems;
	private HashMap<Integer, Boolean> mHashMap;
	private AVAPIs mAvapIs;
	// 检查版本升级类型
	private final String TYPE_CODE = "APP_FLAG";
	// 于服务武器绑定的版本类型
	private final String CLIENT_ID = "WIFI-CARDV";
	// 已经是最新版本
	private final String NEWEST_VERSION = "0";
	private SharedPreferences sp;
	/**
	 * The toast's text view, kept together with toast so showToast can reuse one inflated layout
	 * and only swap its text.
	 */
	private TextView tv;
	private Toast toast;
	/**
	 * Set in onCreate, so once the platform has created the application, getInstance hands out
	 * that same object.
	 */
	private static BaseApplication instance;
	private FileInfoEntity mFileInfoEntity;
	/**
	 * Holds the file list a screen handed over through setFileList; null until first set.
	 */
	private List<FileEntity> mEntity;
	public final String IMAGE_PATH=Environment.getExternalStorageDirectory().getAbsolutePath()+"/allezo/";
	private boolean isDownLoad;
	// 多个Activity的List
	private List<Activity> activityList = new LinkedList<Activity>();
	private final String TAG = BaseApplication.class.getSimpleName();
	//存放某次通话的赞数量点赞人信息
	private HashMap<String, String[]>appreciateHashMap=new HashMap<String, String[]>();
	//查看数量
	private HashMap<String, String>lookHashMap=new HashMap<String, String>();
	//评论数量
	private HashMap<String, String>publishHashMap=new HashMap<String, String>();
	//点赞
	private Drawable appreciate_dra;
	//点过赞
	private Drawable appreciateByme_dra;
	//是否是第一次提示network not connected
	public boolean isFristNotWifiNotiy=true;
	public static String DEVICE_ID = "Demo";
	public static String WIFISSID = "";
	//优酷播放器配置
	public static YoukuPlayerBaseConfiguration configuration;

	/**
	 * The order matters here: instance and applicationContext must be set before sp, because sp is
	 * opened through applicationContext.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		this.applicationContext = this;
		sp = applicationContext.getSharedPreferences("save", Activity.MODE_PRIVATE);
		appreciate_dra=getResources().getDrawable(R.drawable.appreciate);
		// setCompoundDrawables draws nothing for a drawable without bounds, so both icons get
		// their intrinsic minimum size here once and are reused by updateAppreciate.
		appreciate_dra.setBounds(0, 0, appreciate_dra.getMinimumWidth(),appreciate_dra.getMinimumHeight());
		appreciateByme_dra=getResources().getDrawable(R.drawable.appreciatebyme);
		appreciateByme_dra.setBounds(0, 0, appreciateByme_dra.getMinimumWidth(),appreciateByme_dra.getMinimumHeight());
		
		// The player configuration is created with no caching activity classes and no download
		// path, since all three hooks return null.
		configuration = new YoukuPlayerBaseConfiguration(this) {
			@Override
			public Class<? extends Activity> getCachingActivityClass() {
				return null;
			}

			@Override
			public Class<? extends Activity> getCachedActivityClass() {
				return null;
			}

			@Override
			public String configDownloadPath() {
				return null;
			}
		};
		
	}

	public boolean getIsDownLoad() {
		return isDownLoad;
	}

	public void setIsDownLoad(boolean isable) {
		isDownLoad = isable;
	}

	public void setFileList(List<FileEntity> entity) {
		this.mEntity = entity;
	}

	public List<FileEntity> getFileList() {
		return mEntity;
	}

	public BaseApplication() {

	}

	/**
	 * Returns the object stored by onCreate; a fallback instance built here never runs onCreate,
	 * so sp and applicationContext stay unset on it.
	 */
	public static BaseApplication getInstance() {
		if (instance == null) {
			instance = new BaseApplication();
		}
		return instance;
	}

	public void setAvApIs(AVAPIs apis) {
		this.mAvapIs = apis;
	}

	public AVAPIs getAvapIs() {
		return mAvapIs;
	}

	public void setDevIp(String ip) {
		this.devIp = ip;
	}

	public String getDevIp() {
		return devIp;
	}

	/**
	 * Builds the custom toast only on first use and then reuses it, so quick repeated calls
	 * replace the text of the toast already showing instead of stacking new ones.
	 */
	public void showToast(String str) {
		if (toast == null || tv == null) {
			LayoutInflater inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.toast, null);
			tv = (TextView) view.findViewById(R.id.TextViewInfo);
			toast = new Toast(applicationContext);
			toast.setView(view);
			toast.setDuration(Toast.LENGTH_SHORT);
		}
		tv.setText(str);
		toast.show();
	}

	public void cancleToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * context is cast to Activity to get its inflater, so a plain application context passed here
	 * fails with a ClassCastException.
	 */
	public void ShowMessageDialog(final Context context, String titleName, String messageName, String okName,
			String cancleName, final MessageCallBack messageCallBack) {
		View v = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		final DialogStyle mDialogStyle = new DialogStyle(context, 0, 0, v, R.style.dialog);
		TextView tv_title = (TextView) mDialogStyle.findViewById(R.id.tv_title);
		TextView tv_message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		TextView tv_confirm = (TextView) mDialogStyle.findViewById(R.id.confirm);
		TextView tv_cancle = (TextView) mDialogStyle.findViewById(R.id.cancle);
		tv_title.setText(titleName);
		tv_message.setText(messageName);
		tv_confirm.setText(okName);
		tv_cancle.setText(cancleName);
		// Each button first calls back, when a callback is given, and then dismisses, so the
		// callback runs while the dialog is still showing.
		tv_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (messageCallBack != null) {
					messageCallBack.onMessageCallBackOK();
				}
				mDialogStyle.dismiss();
			}
		});
		tv_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (messageCallBack != null) {
					messageCallBack.onMessageCallBackNO();
				}
				mDialogStyle.dismiss();
			}
		});
		mDialogStyle.show();
	}

	/**
	 * A single-button form of ShowMessageDialog; onMessageCallBackNO is never called from this
	 * dialog.
	 */
	public void ShowPromptDialog(final Context context, String messageName, String okName,
			final MessageCallBack messageCallBack) {
		View v = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_prompt, null);
		final DialogStyle mDialogStyle = new DialogStyle(context, 0, 0, v, R.style.dialog);
		TextView tv_message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		TextView tv_confirm = (TextView) mDialogStyle.findViewById(R.id.tv_dialog_ok);
		tv_message.setText(messageName);
		tv_confirm.setText(okName);
		tv_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (messageCallBack != null) {
					messageCallBack.onMessageCallBackOK();
				}
				mDialogStyle.dismiss();
			}
		});
		mDialogStyle.show();
	}

	/**
	 * Reads the stored number from the "phoneNum" key only while the cached value is null or
	 * empty, so it returns "" until setPhoneNum has saved one.
	 */
	public String getPhoneNum() {
		if (this.phoneNum == null || this.phoneNum.equals("")) {
			this.phoneNum = sp.getString("phoneNum", "");
		}
		return this.phoneNum;
	}

	public String getDownLoadDir() {
		return SDCARDPATH + "/DownLoad";
	}

	public String getVidDir() {
		return SDCARDPATH + "/VID";
	}

	public String getLockDir() {
		return SDCARDPATH + "/Lock";
	}

	public String getPicDir() {
		return SDCARDPATH + "/PIC";
	}

	public String getVidCacheDir() {
		return SDCARDPATH + "/Cache";
	}

	public String getShareDir() {
		return SDCARDPATH + "/Share";
	}

	public String gettThumbnailDir() {
		return SDCARDPATH + "/Thumbnail";
	}

	/**
	 * Returns false for an empty path without touching the file system; otherwise it reports
	 * whether the path exists.
	 */
	private Boolean checkFilePathExists(String strFolder) {
		Boolean result = false;
		if (!strFolder.equals("") && strFolder.length() != 0) {
			File myFilePath = new File(strFolder);
			if (myFilePath.exists()) {
				result = true;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * The root folder is created first because createFilePath uses File.mkdir, which makes one
	 * level only and fails when the parent is missing.
	 */
	public void CreateDevFilePath() {
		if (!checkFilePathExists(SDCARDPATH)) {
			createFilePath(SDCARDPATH);
		}
		CheckExternalStorage();
	}

	/**
	 * Creates each of the seven subfolders that the get...Dir methods return, skipping any that
	 * already exist, so calling it again is harmless.
	 */
	private void CheckExternalStorage() {
		String strPicPath = SDCARDPATH + "/PIC";
		if (!checkFilePathExists(strPicPath)) {
			createFilePath(strPicPath);
		}
		String strVidPath = SDCARDPATH + "/VID";
		if (!checkFilePathExists(strVidPath)) {
			createFilePath(strVidPath);
		}
		String strVidCachePath = SDCARDPATH + "/Cache";
		if (!checkFilePathExists(strVidCachePath)) {
			createFilePath(strVidCachePath);
		}
		String strVidSharePath = SDCARDPATH + "/Share";
		if (!checkFilePathExists(strVidSharePath)) {
			createFilePath(strVidSharePath);
		}
		String strSevPath = SDCARDPATH + "/DownLoad";
		if (!checkFilePathExists(strSevPath)) {
			createFilePath(strSevPath);
		}
		String strThmbnailPath = SDCARDPATH + "/Thumbnail";
		if (!checkFilePathExists(strThmbnailPath)) {
			createFilePath(strThmbnailPath);
		}
		String strLoackPath = SDCARDPATH + "/Lock";
		if (!checkFilePathExists(strLoackPath)) {
			createFilePath(strLoackPath);
		}
	}

	/**
	 * Returns true only when mkdir actually created the folder; it returns false for an empty
	 * path, for a folder that already exists, and when creation fails.
	 */
	private Boolean createFilePath(String strFolder) {
		Boolean result = false;
		if (!strFolder.equals("") && strFolder.length() != 0) {
			File myFilePath = new File(strFolder);
			if (!myFilePath.exists()) {
				result = myFilePath.mkdir();
			}
		}
		return result;
	}

	public FileInfoEntity getFileInfoEntity() {
		return mFileInfoEntity;
	}

	public void setFileInfoEntity(FileInfoEntity file) {
		mFileInfoEntity = file;
	}

	public void setVideoType(boolean isable) {
		VideoType = isable;
	}

	public boolean getVideoType() {
		return VideoType;
	}

	public List<GridItem> getGridItems() {
		return mItems;
	}

	public void setGridItems(List<GridItem> item) {
		mItems = item;
	}

	public HashMap<Integer, Boolean> getParameter() {
		return mHashMap;
	}

	public void setParameter(HashMap<Integer, Boolean> hashMap) {
		this.mHashMap = hashMap;
	}

	/**
	 * File.listFiles returns null when path is not a readable directory, so callers must check for
	 * null as well as for an empty array.
	 */
	public File[] getFileList(String path) {
		// File.list() 列出目录下所有的文件名(相对路径), File.listFiles() 列出目录下所有文件路径。
		File file = new File(path);
		return file.listFiles();
	}

	public void setNetWorkConnectionListener(OnNetWorkConnectionListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	public OnNetWorkConnectionListener getNetWorkConnectionListener() {
		return connectionListener;
	}

	/**
	 * The loader is built lazily on first request and then shared by every caller, including
	 * removeCach.
	 */
	public ImageLoader getLoader() {
		if (imageLoader == null) {
			imageLoader = ImageLoader.build(applicationContext);
		}
		return imageLoader;
	}

	/**
	 * 删除个人头像在sd卡中的缓存
	 */
	public void removeCach() {
		// The cache key is the server base (overridable through the "allezo.server" system
		// property) plus "images/" plus the phone number twice joined by "_" plus ".jpg". A number
		// 123 gives ".../images/123_123.jpg".
		String url = System.getProperty("allezo.server", "http://203.0.113.10:8080/synfirst/") + "images/" + getPhoneNum() + "_" + getPhoneNum() + ".jpg";
		getLoader().removeCach(url);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * 版本是否需要升级
	 *
	 * @param updateCheckListener 版本回调
	 * @param unUpdateVersion 不需要更新版本
	 */
	public void VersionUpdateTask(final OnUpdateCheckListener updateCheckListener, final String unUpdateVersion) {
		Logger.d(TAG, "<<<==VersionUpdateTask==>>>");

		// Only a connection flag of 2 lets the check run; any other state returns at once and no
		// listener is called.
		if (NetworkUtil.getConnFlag() != 2) {
			Logger.d(TAG, "<<<==网络未连接==>>>");
			return;
		}
		// The request and both listener callbacks run on this worker thread, so listeners must
		// post to the UI thread themselves before touching views.
		new Thread() {
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				String result = client.findVersion(TYPE_CODE, CLIENT_ID, getVersion());
				System.out.println( "======================getversionm"+getVersion());
				if (result == null) {
					Logger.d(TAG, "<<<==检查版本升级 result返回null==>>>");
					return;
				}
				// A result of NEWEST_VERSION means no update; any other non-null result is parsed
				// by Gson as VersionInfo JSON.
				if (result.equals(NEWEST_VERSION)) { // 最新版本
					System.out.println("======zuixinbenabne");
					if (updateCheckListener != null) {
						updateCheckListener.isNewestVerison();
					}
				} else {
					Gson gson = new Gson();
					VersionInfo versionInfo = gson.fromJson(result, VersionInfo.class);
					// A version the user chose to skip, as saved by saveUnUpdatVersion, ends the
					// check silently.
					if (unUpdateVersion != null && unUpdateVersion.equals(versionInfo.getVersion())) { //当前为不提示更新版本
						Logger.d(TAG, "<<<==当前为不提示更新版本==>>>");
						return;
					}
					if (updateCheckListener != null) {
						updateCheckListener.getVersionInfo(versionInfo);
					}
				}
			}
		}.start();
	}

	/**
	 * @param version 不需要更新的版本号
	 */
	public void saveUnUpdatVersion(String version) {
		// Kept in a separate "Version" preferences file, apart from the "save" file that holds the
		// account data.
		Context ctx = applicationContext;
		SharedPreferences preferences = ctx.getSharedPreferences("Version", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("UnUpdatVersion", version).commit();
	}

	/**
	 * 获取不需要更新版本号
	 */
	public String getUnUpdatVersion() {
		Context ctx = applicationContext;
		SharedPreferences preferences = ctx.getSharedPreferences("Version", Context.MODE_PRIVATE);
		return preferences.getString("UnUpdatVersion", "");
	}

	/**
	 * 获取当前应用程序的版本号
	 */
	public String getVersion() {
		// Returns the package's versionName; only if the package lookup fails does it fall back to
		// the Version_number_is_wrong string resource.
		String st = getResources().getString(R.string.Version_number_is_wrong);
		String ver = "";
		PackageManager pm = applicationContext.getPackageManager();
		PackageInfo packinfo;
		try {
			packinfo = pm.getPackageInfo(applicationContext.getPackageName(), 0);
			ver = packinfo.versionName;
			Logger.d(TAG, "version" + ver);
			return ver;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return st;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
		// Updates the in-memory copy and the stored copy together, so getPhoneNum never needs to
		// reread preferences afterwards.
		sp.edit().putString("phoneNum", phoneNum).commit();
	}

	public void setPassword(String pwd) {
		sp.edit().putString("pwd", pwd).commit();
	}

	public String getPassword() {
		return sp.getString("pwd", "");
	}

	/**
	 * 设置用户昵称
	 *
	 * @param nickName
	 */
	public void setNickName(String nickName) {
		sp.edit().putString("nickName", nickName).commit();
	}

	/**
	 * 获取用户昵称
	 */
	public String getNickName() {
		return sp.getString("nickName", "");
	}

	public void login(final String phoneNum,final String pwd,final Handler handler){
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result=null;
				int count=0;//登录次数
				// Tries the login up to three times and stops at the first non-null reply; three
				// nulls in a row end the loop with result still null.
				while(result==null&&count<3){
					count++;
					WebwerviceClient client=new WebwerviceClient();
					result=client.login(phoneNum,pwd,null);
				}
				if(result==null){//多次登录都没有结果，返回错误信息
					// What reaches the handler is FLAG_CONNECT_FAILURE (4) on failure; on success
					// it gets what=1 with obj set to the reply parsed as a Long.
					handler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				}else{
					Message message=handler.obtainMessage(1);
					message.obj=Long.parseLong(result);
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	/**
	 * setAppreciateCach:(设置点赞数量缓存)
	 */
	public void setAppreciateCach( String fileId, String[] arrary){
		// Array layout as read by updateAppreciate: index 0 is "0" when the current user has
		// already appreciated the file, otherwise "1"; index 1 is the total count as text.
		appreciateHashMap.put(fileId, arrary);
	}
	
	/**
	 * getAppreciateCach:(获取点赞缓存)
	 */
	public HashMap<String, String[]>getAppreciateCach(){
		return appreciateHashMap;
	}
	
	/**
	 * setLookCach:(设置查看缓存)
	 */
	public void setLookCach( String fileId, String total){
		lookHashMap.put(fileId, total);
	}
	
	/**
	 * getLookCach:(获取查看缓存)
	 */
	public String getLookCach(String fileId){
		if(lookHashMap.containsKey(fileId)){
			return lookHashMap.get(fileId);
		}
		return "";
	}
	
	/**
	 * setPublichCach:(设置评论缓存)
	 */
	public void setPublichCach( String fileId, String total){
		publishHashMap.put(fileId, total);
	}
	
	/**
	 * getPublichCach:(获取评论缓存)
	 */
	public String getPublichCach(String fileId){
		if(publishHashMap.containsKey(fileId)){
			return publishHashMap.get(fileId);
		}
		return "";
	}
	
	/**
	 * clearCach:(清除view的缓存)
	 */
	public void clearCach(){
		lookHashMap.clear();
		publishHashMap.clear();
		appreciateHashMap.clear();
	}
	
	
	/**
	 * 上传图片点赞次数
	 */
	public void updateAppreciate(final Context context, final String fileId ,final CheckBox appreciate) {
		// Login, network and click-rate checks all run before the server call, and each failed
		// check returns early without starting a thread.
		if(!isLogin){//未登录
			showToast(context.getResources().getString(R.string.please_login_before_the_operation));
			return;
		}
		if (NetworkUtil.getConnFlag()!= 2) {
			showToast(context.getResources().getString(R.string.network_not_connect));
			return;
		}
		//防止重复点击		
		if( (System.currentTimeMillis() - lastClick )> 800){
			lastClick = System.currentTimeMillis();
		}else{
			return;
		}
		Runnable addReciateRunnable=new Runnable() {
			@Override
			public void run() {
				WebwerviceClient client=new WebwerviceClient();
				final String result=client.insertFileGood(fileId, getPhoneNum());
				final HashMap<String, String[]>appreciateHashMap=getAppreciateCach();
				// The view and cache change only when this file already has a cache entry; without
				// one the server call still happens but nothing on screen updates.
				if(appreciateHashMap.containsKey(fileId)){
					final boolean isAppreciateByMyself=appreciateHashMap.get(fileId)[0].equals("0");
					final int total=Integer.parseInt(appreciateHashMap.get(fileId)[1]);
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							// A reply of "1" flips the state. Cached {"0","5"} shows 4 with the
							// plain icon and stores {"1","4"}, while {"1","5"} shows 6 with the
							// appreciated icon and stores {"0","6"}.
							if("1".equals(result)){
								String[] arrary = null;
								// 赞过
								if (isAppreciateByMyself) {
									Logger.d(TAG, "<<<==取消点赞==>>>");
									appreciate.setText(String.valueOf(total-1));
									appreciate.setCompoundDrawables(appreciate_dra, null, null, null);
									arrary=new String[]{"1",String.valueOf(total-1)};
								} else {
									Logger.d(TAG, "<<<==点赞==>>>");
									appreciate.setText(String.valueOf(total+1));
									appreciate.setCompoundDrawables(appreciateByme_dra, null, null, null);
									arrary=new String[]{"0",String.valueOf(total+1)};
								}
								setAppreciateCach(fileId, arrary);
							}else{
								showToast(getResources().getString(R.string.oprecation_failure));
							}

						}
					});
				}
			}
		};
		new Thread(addReciateRunnable).start();
	}

	public interface OnNetWorkConnectionListener {
		public void isNetWorkConnected();
	}

	public interface OnUpdateCheckListener {
		public void getVersionInfo(VersionInfo versionInfo);

		public void isNewestVerison();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	private int currentIndex;
	private String sortOrder;

	public String getSortOrder() {
		return this.sortOrder;
	}

	public void setSortOrder(String order) {
		this.sortOrder = order;
	}

	/**
	 * 把Activity添加进List中
	 */
	public void addDestoryActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 销毁程序
	 */
	public void destoryActivity() {
		// 遍历集合中的所有Activity并销毁
		for (Activity ac : activityList) {
			ac.finish();
		}
	}

	public interface MessageCallBack {
		public void onMessageCallBackOK();

		public void onMessageCallBackNO();
	}

}
