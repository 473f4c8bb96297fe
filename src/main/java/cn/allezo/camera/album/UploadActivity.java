/*
 * Lets the user add a caption to the file held by the application object and upload it, then
 * records the upload with the app's web service. onCreate reads that file, builds the view and,
 * after a 500 ms delay on the main looper, switches the Tencent upload environment and refreshes
 * its signature. On release, "img" files go through a PhotoUploadTask whose listener saves a
 * picture record on a new thread. Any other file goes to the Youku uploader, whose success
 * callback fetches the video's details on ThreadPool and saves a video record. mContent, set on
 * each release click, carries the caption into both records, and mainHandler brings listener work
 * back to the UI thread.
 */
package cn.allezo.camera.album;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.activity.LoginActivity;
import cn.allezo.camera.album.entity.FileInfoEntity;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.camera.tencentyun.player.up.BizService;
import cn.allezo.camera.tencentyun.player.up.UpdateSignTask;
import cn.allezo.camera.utils.DialogStyle;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.camera.youku.player.up.IUploadResponseHandler;
import cn.allezo.camera.youku.player.up.ThreadPool;
import cn.allezo.camera.youku.player.up.YouKuUpload;
import cn.allezo.camera.youku.player.up.YoukuUploader;
import cn.allezo.cameradv.R;

import com.tencent.upload.Const;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends BaseActivity {
	private static final String TAG = "UploadActivity";
    private LinearLayout ll_cancel;
    private ProgressBar mProgressBar;
	private TextView tv_progress_num;
	private EditText mEditText;
	private TextView mTvFileSize;
	private TextView mTvFileTime;
	private TextView num_feed_back_txt;
	private ImageView mUploadImage;
	private TextView tv_release;
	private TextView tv_cancel;
	/**
	 * Caption typed by the user; it is captured on each release click, before any upload starts,
	 * and read later by the upload callbacks on other threads.
	 */
	private String mContent;
	/**
	 * File to upload, taken from BaseApplication in onCreate; a file type of "img" picks the
	 * Tencent photo path, and any other type picks the Youku video path.
	 */
	private FileInfoEntity mEntity;
	private BaseApplication mApplication;
	private String FileType;
	private RelativeLayout rl_file_info;
	private RelativeLayout mRl_upload_info;
	/**
	 * Progress dialog for the video upload; it stays null until the Youku handler's onStart builds
	 * it, hence the null checks before each dismiss.
	 */
	private DialogStyle mDialogStyle;
	private static final String USERNAME = "13800000000";
	/**
	 * Youku uploader, set only when a video upload starts; the dialog's back key and cancel area
	 * check it for null before cancelling.
	 */
	private YoukuUploader uploader = null;
	private static String CLIENT_ID = "YOUR_YOUKU_CLIENT_ID";
	
	/**
	 * Replaced in initPicUpload by a handler bound to the main looper; the Tencent listener's UI
	 * work and the delayed environment switch are both posted through it.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Listener for the Tencent photo upload; UI work inside it is posted to mainHandler rather
	 * than done in place.
	 */
	private IUploadTaskListener iUploadTaskListener = new IUploadTaskListener() {

        @Override
        public void onUploadSucceed(final FileInfo result) {
        	/**************保存到服务器*********************/
        	final String fileId = result.fileId;
			final String mUrl = result.url;
			// Thumbnail address is the uploaded file's URL with "/thumbnail" appended, so a URL
			// ending in /abc gives /abc/thumbnail.
			final String thumbUrl = result.url +"/thumbnail";
			// Publish time is the device clock at the moment of success, formatted as
			// year-month-day hour:minute:second in the default time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String published_time= sdf.format(new Date());
			// The record is saved on its own thread so this callback does not block; its result is
			// not checked, and the success toast below does not wait for it.
			new Thread (
					new Runnable() {					
						@Override
						public void run() {
							WebwerviceClient client = new WebwerviceClient();
							FileRecord pictureInfo = new FileRecord();
							pictureInfo.setFile_id(fileId);
							pictureInfo.setTitle(mContent);
							pictureInfo.setFile_name(mEntity.getFileName());
							pictureInfo.setPublished(published_time);
							// Marks the record as a picture; getYouKuVideoInfo sets "video" for
							// records made on the other path.
							pictureInfo.setFile_type("picture");
							pictureInfo.setUser_id(mApplication.getPhoneNum());
							pictureInfo.setUrl(mUrl);
							pictureInfo.setLink(mUrl);
							pictureInfo.setThumjbnail(thumbUrl);
							pictureInfo.setDescription(mContent);
							client.insertFileRecord(pictureInfo);
						}
					}
			).start();
			// Success is told once the upload has succeeded, on the main thread.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(UploadActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
					UploadActivity.this.finish();
				}
			});
        }

        // 状态改变返回
        @Override
        public void onUploadStateChange(ITask.TaskState state) {

        }

        // 上传进度返回
        @Override
        public void onUploadProgress(long totalSize, long uploadedSize) {
        }

        // The error code and message are not shown; the user sees only a generic failure toast,
        // and the activity stays open so release can be pressed again.
        @Override
        public void onUploadFailed(final int errorCode, final String errorMsg) {
        	mainHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(UploadActivity.this,"上传失败", Toast.LENGTH_SHORT).show();
        		}
        	});
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		mApplication = BaseApplication.getInstance();
		// mEntity must be read before initView, which reads its bitmap, size and time at once.
		mEntity = mApplication.getFileInfoEntity();
		initView();
		initPicUpload();
	}

	private void initView() {
		num_feed_back_txt = (TextView) findViewById(R.id.num_feed_back_txt);
		mRl_upload_info = (RelativeLayout)findViewById(R.id.rl_upload_info);
		// Sizes the preview box to half the screen width at 16:9; for example, a 1080-pixel-wide
		// screen gives 540 by 303 (540*9/16 = 303.75, truncated).
		LinearLayout.LayoutParams mPar = (LinearLayout.LayoutParams)mRl_upload_info.getLayoutParams();
		mPar.width = ScreenUtil.ScreenWidth(this)/2;
		mPar.height = (ScreenUtil.ScreenWidth(this)/2)*9/16;
		mRl_upload_info.setLayoutParams(mPar);
		
		rl_file_info = (RelativeLayout) findViewById(R.id.rl_file_info);
		// Alpha 140 of 255 makes the info strip's background partly transparent over the image.
		rl_file_info.getBackground().setAlpha(140);
		mUploadImage = (ImageView)findViewById(R.id.upload_file_image);
		mUploadImage.setImageBitmap(mEntity.getBitmap());
		mTvFileSize = (TextView)findViewById(R.id.tv_file_size);
		mTvFileTime = (TextView)findViewById(R.id.tv_file_time);
		mTvFileSize.setText(mEntity.getFileSize()+"");
		mTvFileTime.setText(mEntity.getFileTime());
		tv_release = (TextView) findViewById(R.id.tv_options);
		tv_release.setOnClickListener(new ReleaseOnClick());
		tv_cancel = (TextView) findViewById(R.id.file_manage_titile);
		tv_cancel.setOnClickListener(new CancelOnClick());
		mEditText = (EditText)findViewById(R.id.et_content);		
        mEditText.addTextChangedListener(new TextWatcher() {
         
            //光标位置 
            private int editStart; 
         
            @Override 
            public void onTextChanged(CharSequence s, int start, int before, 
                         int count) { 
                  editStart = start +count; 
            } 
         
            @Override 
            public void beforeTextChanged(CharSequence s, int start, int count, 
                     int after) { 
            } 
         
            @Override 
            public void afterTextChanged(Editable s) { 
                 // Remaining-character counter against 19: typing 5 characters shows 14, and more
                 // than 19 shows a negative number, since this watcher does not cap the length.
                 int number = 19 - s.length();
                 String numbertext = String.valueOf(number);
                 SpannableStringBuilder builder = new SpannableStringBuilder(numbertext);
                 num_feed_back_txt.setText(builder);
            } 
        }); 
	}
	/**
	 * BizService is initialised first; the environment switch and signature refresh run 500 ms
	 * later on the main looper, after onCreate has returned.
	 */
	private void initPicUpload() {
        // 初始化BizService
        BizService.getInstance().init(this);

        // 切换上传环境
        mainHandler = new Handler(getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                changeEnv(Const.ServerEnv.NORMAL);
            }
        }, 500);
    }

    // 切换上传环境
    private void changeEnv(Const.ServerEnv env) {
        // Sets the upload environment first, then starts a fresh signature task.
        BizService.getInstance().changeUploadEnv(env);
        updateSign();
    }
    
    // 更新签名
    private void updateSign() {
        // Builds the task from BizService's app, user and secret ids and its bucket, leaving the
        // last two arguments null, and runs it with execute.
        UpdateSignTask task = new UpdateSignTask(this, BizService.APPID, BizService.USERID, BizService.SECRETID,
                BizService.BUCKET, null, null);
        task.execute();
    }
	/**
	 * Closes without uploading; onDestroy still clears the thumbnail directory.
	 */
	class CancelOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			UploadActivity.this.finish();
		}
	}
	
	/**
	 * Checks run in order: network flag, then login, then a non-empty path. Each failure either
	 * shows a toast or opens login, and none of them starts an upload.
	 */
	class ReleaseOnClick implements View.OnClickListener
	{

		@Override
		public void onClick(View v) {
				mContent = mEditText.getText().toString();
				// Only connection flag 2 lets the upload go ahead; any other value shows the
				// not-connected toast.
				if(NetworkUtil.getConnFlag() != 2){
					Toast.makeText(UploadActivity.this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
				}else{
					if(!mApplication.isLogin){
						// Opens login and returns; after logging in, the user must press release
						// again.
						startActivity(new Intent(UploadActivity.this,LoginActivity.class));
						return ;
					}
					if(mEntity.getFileType().equals("img")){
						if(mEntity.getPath()==null || mEntity.getPath().equals("")){
							Toast.makeText(UploadActivity.this, getString(R.string.upload_failure), Toast.LENGTH_SHORT).show();
							return ;
						}else{
							// 文件路径
							PhotoUploadTask photoUploadTask=new PhotoUploadTask(mEntity.getPath(),iUploadTaskListener);
										

							photoUploadTask.setBucket(BizService.BUCKET);

							// File id is "samoonpics" plus the UUID's 32 hex digits with the
							// dashes removed, 42 characters in all and new on every press.
							String fileId = "samoonpics" + UUID.randomUUID().toString().replaceAll("-", "");
							photoUploadTask.setFileId(fileId);

							// Results of this task come back through iUploadTaskListener.
							BizService.getInstance().getUploadManager().upload(photoUploadTask); //线程池
						}
					}else{
						if(mEntity.getPath()==null || mEntity.getPath().equals("")){
							Toast.makeText(UploadActivity.this, getString(R.string.upload_failure), Toast.LENGTH_SHORT).show();
							return ;
						}else{
							// The title is the path's last segment, so /sdcard/DCIM/clip.mp4 gives
							// clip.mp4; a path with no slash gives lastIndexOf -1, so the whole
							// path is used.
							uploadVideo(mEntity.getPath(),mEntity.getPath().substring(mEntity.getPath().lastIndexOf("/")+1, mEntity.getPath().length()));
					}
				}	
		  }
		}
	}
		/**
		 * Fills login parameters and video metadata from YouKuUpload and starts the upload. The
		 * handler builds the progress dialog on start and updates it on each progress report. On
		 * success it saves the record, deletes the local file and closes the activity.
		 */
		private void uploadVideo(String videoPath, String title)
		{
			uploader = YoukuUploader.getInstance(YouKuUpload.getCLIENT_ID(),YouKuUpload.getCLIENT_SECRET(),this);
			HashMap<String,String> params = new HashMap<String, String>();
			params.put("username", YouKuUpload.getUsername());
			params.put("password", YouKuUpload.getPassword());
			params.put("access_token", YouKuUpload.getRefreshToken());

			HashMap<String,String> uploadInfo = new HashMap<String, String>();
			uploadInfo.put("title", title);
			uploadInfo.put("tags", "原创");
			// file_name gets the full local path, while the title holds only its last segment.
			uploadInfo.put("file_name", videoPath);

			uploader.upload(params, uploadInfo, new IUploadResponseHandler()
				{
					@Override
					public void onStart()
					{
						initProgressDialog();
					}
					@Override
					public void onProgressUpdate(int progress)
					{
						// The bar and percentage text exist only once onStart has run
						// initProgressDialog; the bar's maximum is 100, so progress is read as a
						// percentage.
						mProgressBar.setProgress(progress);
						tv_progress_num.setVisibility(View.VISIBLE);
						tv_progress_num.setText(progress+"%");
					}
					@Override
					public void onSuccess(JSONObject response)
					{
						String videoID = null;
						videoID = response.toString().substring(13, response.toString().length()-2);
						try {
							JSONObject jsonObject = new JSONObject(response.toString());
							// Assigns the activity field videoId, which is then passed to
							// insertVideoInfo; if parsing fails, the field keeps its earlier
							// value, which starts empty.
							videoId =jsonObject.getString("video_id");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						insertVideoInfo(videoId,mApplication.getPhoneNum());
						// Deletes the local clip once it is uploaded; after a failure it stays for
						// another try.
						deleteFileByUrl(mEntity.getPath());
						BaseApplication.getInstance().showToast("上传成功");
						UploadActivity.this.finish();
					}

					@Override
					public void onFailure(JSONObject errorResponse)
					{
						// Only the dialog is dismissed here; the activity stays open for another
						// release press.
						BaseApplication.getInstance().showToast("上传失败");
						if(mDialogStyle != null){
							mDialogStyle.dismiss();
						}
					}
					
					@Override
					public void onFinished()
					{
                      // Dismisses the dialog whatever the outcome, so after onFailure it is
                      // dismissed a second time.
                      if(mDialogStyle != null){
  							mDialogStyle.dismiss();
  					  }
					}
			});
		}
	
	/**
	 * Builds and shows the video progress dialog. Its back key and its cancel area are both wired
	 * to stop the upload, delete the local file and close the activity.
	 */
	private void initProgressDialog(){
		View contentView = getLayoutInflater().inflate(R.layout.progress_dialog_confirm, null);
		mDialogStyle = new DialogStyle(this, 0, 0, contentView, R.style.dialog1);
		mDialogStyle.setOwnerActivity(this);
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back does the same as the cancel area, but returning false leaves the key event
				// to the dialog as well.
				if(keyCode == KeyEvent.KEYCODE_BACK){
					if(uploader != null){
						uploader.cancel();
					}
					deleteFileByUrl(mEntity.getPath());
					UploadActivity.this.finish();					
				}
				return false;
			}
		});
		mProgressBar = (ProgressBar)mDialogStyle.findViewById(R.id.mProgressBar);
		mProgressBar.setMax(100);
		TextView tv_message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		tv_message.setText("正在上传视频到车友圈");
		ll_cancel = (LinearLayout) mDialogStyle.findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(uploader != null){
					uploader.cancel();
				}
				mDialogStyle.dismiss();
				deleteFileByUrl(mEntity.getPath());
				UploadActivity.this.finish();
			}
		});
		tv_progress_num = (TextView) mDialogStyle.findViewById(R.id.tv_progress_num);
		// The percentage text stays hidden until the first progress update arrives.
		tv_progress_num.setVisibility(View.GONE);
		mDialogStyle.show();
	}

	/**
	 * Holds the Youku video id parsed in onSuccess; inside insertVideoInfo, the parameter of the
	 * same name hides this field.
	 */
	String videoId = "";
	/**
	 * Runs on ThreadPool: fetches the Youku details, then inserts the record; without the details
	 * nothing is inserted. insertFileRecord answers null when the call fails.
	 */
	private void insertVideoInfo(final String videoId, final String phoneNO) {
		// 在线程池中执行任务  
		ThreadPool.execute(
			new Runnable() {							
				@Override
				public void run() 
				{
					FileRecord fileRecord = getYouKuVideoInfo(videoId, phoneNO, mContent);
					// Without the video's details there is no record to insert.
					if(fileRecord == null)
					{
						return;
					}
					WebwerviceClient client = new WebwerviceClient();
					String result = client.insertFileRecord(fileRecord);
					// A reply of "1" from the web service is taken as success; any other value,
					// including null, logs a failure.
					if("1".equals(result))
					{
						Log.e(TAG, "上传成功,已经保存到服务器 : " + fileRecord.getTitle());
					}
					else
					{
						Log.e(TAG, "保存到服务器失败" + fileRecord.getTitle());
					}
				}					
			}
		);
	}

	/**
	 * Posts client_id and video_id to Youku's show_basic endpoint. On HTTP 200 it maps the JSON
	 * reply into a video FileRecord; any other status returns null.
	 */
	private FileRecord getYouKuVideoInfo(String videoID, String phoneNO, String describe) {
		FileRecord bean = null;
		// The youku.api system property can override the base address; otherwise the public Youku
		// API host is used.
		String strUrl = System.getProperty("youku.api", "https://openapi.youku.com") + "/v2/videos/show_basic.json";

		HttpPost httpPost = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", CLIENT_ID));
		params.add(new BasicNameValuePair("video_id", videoID));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				JSONObject jsonObject = new JSONObject(strResult);

				bean = new FileRecord();
				String video_id = jsonObject.getString("id");
				// 服务器视频信息id和优酷id两者一致
				bean.setFile_id(video_id);

				bean.setVideo_id(video_id);
				bean.setTitle(jsonObject.getString("title"));
				bean.setFile_name(jsonObject.getString("title"));
				bean.setPublished( jsonObject.getString("published"));
				bean.setDescription(jsonObject.getString("description"));
				bean.setUrl(jsonObject.getString("link"));
				bean.setLink(jsonObject.getString("link"));
				bean.setFile_type("video");
				
				if (phoneNO != null)
				{
					bean.setUser_id(phoneNO);
				}
				else
				{
					// A null phone number falls back to USERNAME.
					bean.setUser_id(USERNAME);
				}

				// Replaces the description read from Youku with the user's caption, so the record
				// keeps the user's text.
				bean.setDescription(describe);

			} else if (httpResponse.getStatusLine().getStatusCode() == 401) {
				bean = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "getVideoInfo(), Exception= " + e.toString());
		}
		return bean;
	}	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the thumbnail directory every time the activity is destroyed, whether or not an
		// upload took place.
		CleanImageFile(mApplication.gettThumbnailDir());
		UploadActivity.this.finish();
	}
	/**
	 * Returns true only when the file existed and was deleted, and false otherwise; callers in
	 * this class ignore the result.
	 */
	public boolean deleteFileByUrl(String url){
		File delFile = new File(url);
		if(delFile.exists() && delFile.delete()){
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes each entry directly under path; list() gives null for a missing path or one that is
	 * not a directory, which ends the method. File.delete does not recurse, so a subdirectory is
	 * removed only if it is already empty.
	 */
	public void CleanImageFile(String path)
	{
		File dirFile = new File(path);
		String[] filelist = dirFile.list();
		if(filelist == null)
		{
			return;
		}
		for(String name : filelist)
		{
			File delFile = new File(dirFile, name);
			delFile.delete();
		}
	}

}
