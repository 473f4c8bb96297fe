/*
 * Lets the user choose a 5 to 15 second stretch of a local video and trim it into a new file.
 * onCreate reads the path and duration. initView sets up the player and a horizontal strip of
 * thumbnails, and getBitmapsFromVideo writes frame JPEGs on a worker thread, posting each path and
 * the duration to mHandler on the main thread. Dragging the left or right handle resizes the
 * selection container, and scrolling the strip or releasing the left handle seeks the player to
 * the selection start through msPerPixel. On save, the selection's pixel span becomes start and
 * end milliseconds, SavaEditorFile trims on a background thread, and the handler stores the result
 * on the application and opens UploadActivity.
 */
package cn.allezo.camera.album;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.album.adapter.VideoNewCutAdapter;
import cn.allezo.camera.album.entity.FileInfoEntity;
import cn.allezo.camera.album.tools.FileSizeUtil;
import cn.allezo.camera.album.view.MyRecyclerView;
import cn.allezo.camera.device.util.BitmapUtil;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.camera.utils.ProgressDialog;
import cn.allezo.camera.utils.VideoCutTool;
import cn.allezo.cameradv.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * @see [视频剪辑界面]
 */
public class EditorVideoActivity extends BaseActivity {
    private static final String TAG = EditorVideoActivity.class.getSimpleName();
    /**
     * Shortest selection in milliseconds; last_length turns it into the narrowest container width
     * a drag may leave.
     */
    public static final int MIN_TIME = 5000;
    /**
     * Time that one screen width of strip stands for, giving msPerPixel = MAX_TIME / ScreenWidth.
     * The container is never wider than the screen, so a selection never exceeds 15 s.
     */
    public static final int MAX_TIME = 15000;
    private ImageView mBack;
    private TextView mTitle;
    private TextView mTvOptions;
    /**
     * Raw x of the finger at ACTION_DOWN, shared by both handles; each move is measured from it.
     */
    private float DownX;
    private RelativeLayout mRlContainer;
    private Button mLeft;
    private Button mRight;
    private TextView txt_time;
    private int ScreenWidth;
    private int ScreenHigh;
    /**
     * Selection container's params, captured at touch down and nulled at touch up, so the move
     * methods act only during a drag. Save and play also reload it.
     */
    private RelativeLayout.LayoutParams layoutParams_progress;
    private ImageView mIvleft;
    private ImageView mIvright;
    /**
     * Params of the shaded image beside whichever handle is being dragged, captured together with
     * layoutParams_progress.
     */
    private RelativeLayout.LayoutParams layoutParams_yin;
    private MyRecyclerView mRecyclerView;
    private VideoNewCutAdapter mAdapter;
    /**
     * Volatile because onDestroy writes it on the main thread while the extraction loop reads it
     * on the worker.
     */
    private volatile boolean stopFrames = false;
    private ArrayList<String> list;
    private BaseApplication mApplication;
    private float msPerPixel = 0;
    private int end_time;
    private int start_time;
    /**
     * Pixel width the whole video covers on the strip, capped at the screen width.
     */
    private int img_widthAll = 0;
    private int last_length = 0;
    /**
     * Empty space right of a short video's strip; the right handle may not pull the container's
     * right margin down to it.
     */
    private int right_margin = 0;
    /**
     * Width of the left shade, which is the selection start's pixel offset within the visible
     * strip.
     */
    private int left_lenth = 0;
    /**
     * Pixels the thumbnail strip has scrolled; added to left_lenth it gives the start offset in
     * the whole video.
     */
    private int Scroll_lenth = 0;
    /**
     * These three snapshots are taken at touch down, and each move applies its total offset from
     * the snapshot rather than stepping from the last move.
     */
    private int width_progress = 0;
    private int Margin_progress = 0;
    private int width1_progress = 0;
    private String mThumbnailDir = "";
    private String mPath;
    /**
     * Seconds of video under one 60 dp thumbnail, so the thumbnails tile at the same scale as
     * msPerPixel.
     */
    private float secondsPerFrame;
    /**
     * Duration in milliseconds; it stays 0 if the metadata cannot be read.
     */
    private int mDuration = 0;
    private ProgressDialog mProgressDialog;
    /**
     * Set by EditorVideo on the save thread and read by the handler when message 3 arrives.
     */
    private static String CLIP_VIDEO_PATH;
    private String mName;
    private RelativeLayout mRelativeVideo;
    private VideoView mVideoView;
    private ImageView mVideoBg;

    //主线程handler
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are 1 for a thumbnail written (its path in obj), 2 for the duration being
            // known, 3 for the save succeeding and 4 for the save failing. They run on the thread
            // that built this handler.
            if (msg.what == 1) {
                // The worker hands each frame's path over here, so only the main thread changes
                // the adapter's list.
                list.add((String) msg.obj);
                // The index comes from the worker's count. Messages arrive in the order sent, so
                // it always equals the new item's position.
                mAdapter.notifyItemInserted(msg.arg1);
                // When the first thumbnail lands, the player seeks to the time under one thumbnail
                // width. On a 1080 px screen at density 3 that is 180 px × 13.89 ≈ 2500 ms.
                if (msg.arg1 == 0) {
                    sendVideo(dip2px(EditorVideoActivity.this, 60f));
                }
            } else if (msg.what == 2) {
                // Convert the duration in whole seconds to strip pixels. With a 1080 px screen,
                // msPerPixel is about 13.89 ms/px, so a 9 s video gives 9000 / 13.89 ≈ 648 px.
                img_widthAll = (int) (msg.arg1 * 1000 / msPerPixel);
                // With 13.89 ms/px, the 5000 ms minimum is 5000 / 13.89 ≈ 360 px.
                last_length = (int) (MIN_TIME / msPerPixel);
                // For a short video the right shade fills the gap beyond the strip, the container
                // shrinks to the video's width with a matching right margin, and the label shows
                // the whole duration.
                if (img_widthAll < ScreenWidth) {
                    right_margin = ScreenWidth - img_widthAll;
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIvright.getLayoutParams();
                    layoutParams.width = ScreenWidth - img_widthAll;
                    mIvright.setLayoutParams(layoutParams);
                    mRlContainer = (RelativeLayout) findViewById(R.id.video_new_cut_container);
                    layoutParams_progress = (RelativeLayout.LayoutParams) mRlContainer.getLayoutParams();
                    layoutParams_progress.width = img_widthAll;
                    layoutParams_progress.rightMargin = ScreenWidth - img_widthAll;
                    mRlContainer.setLayoutParams(layoutParams_progress);
                    txt_time.setText(msg.arg1 + ".0 s");
                } else {
                    // For a video of 15 s or more the container spans the full screen, that is the
                    // 15 s window, and later parts are reached by scrolling the strip.
                    img_widthAll = ScreenWidth;
                    layoutParams_progress = (RelativeLayout.LayoutParams) mRlContainer.getLayoutParams();
                    layoutParams_progress.width = ScreenWidth;
                    mRlContainer.setLayoutParams(layoutParams_progress);
                    txt_time.setText("15.0 s");
                }
            } else if (msg.what == 3) {
                // Thumbnail of the trimmed clip, or the placeholder image when none could be made.
                Bitmap bitmap = (Bitmap) msg.obj;

                String length = FileSizeUtil.getAutoFileOrFilesSize(CLIP_VIDEO_PATH);
                // Uses the millisecond range that the save click computed.
                String time = FileSizeUtil.getVideoTime(end_time - start_time);
                String s = "";
                if (CLIP_VIDEO_PATH != null || !CLIP_VIDEO_PATH.equals("")) {
                    // lastIndexOf returns the slash's own index, so the name keeps the leading
                    // slash: "/dir/a.mp4" gives "/a.mp4".
                    s = CLIP_VIDEO_PATH.substring(CLIP_VIDEO_PATH.lastIndexOf("/"), CLIP_VIDEO_PATH.length());
                }

                FileInfoEntity fileInfoEntity = new FileInfoEntity(CLIP_VIDEO_PATH, s, bitmap, length, time, "vid");
                mApplication.setFileInfoEntity(fileInfoEntity);

                BaseApplication.getInstance().showToast("保存成功");
                // The dialog is dismissed before UploadActivity is started.
                stopProgressDialog();
                Intent intent = new Intent(EditorVideoActivity.this, UploadActivity.class);
                startActivity(intent);
            } else if (msg.what == 4) {
                BaseApplication.getInstance().showToast("保存失败");
                stopProgressDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.editor_video);
        mApplication = BaseApplication.getInstance();
        // The screen width drives every pixel-to-time conversion in the class.
        ScreenWidth = ScreenUtil.ScreenWidth(this);
        ScreenHigh = ScreenUtil.ScreenHeight(this);
        Intent intent = getIntent();
        mThumbnailDir = mApplication.gettThumbnailDir();
        mPath = intent.getStringExtra("path");
        mName = intent.getStringExtra("name");
        // The duration is read synchronously before the views are built, because initView passes
        // mDuration to frame extraction. An empty result leaves mDuration at 0, so no thumbnails
        // are made.
        String duratioFromPath = getDuratioFromPath(mPath);
        if (duratioFromPath != null && !duratioFromPath.equals("")) {
            mDuration = Integer.valueOf(duratioFromPath);
        }
        initView();
    }

    private void initView() {
        mBack = (ImageView) findViewById(R.id.back);
        mBack.setOnClickListener(new BackOnClick());
        mTitle = (TextView) findViewById(R.id.file_manage_titile);
        mTitle.setText(getString(R.string.mime_video_editor));
        mTvOptions = (TextView) findViewById(R.id.tv_options);
        mTvOptions.setText(getString(R.string.mine_sava_upload));
        mTvOptions.setOnClickListener(new SavaUploadOnClick());
        txt_time = (TextView) findViewById(R.id.video_new_cut_txt_time);
        mLeft = (Button) findViewById(R.id.video_new_cut_txt_left);
        mLeft.setOnTouchListener(new LeftDragOnClick());
        mRight = (Button) findViewById(R.id.video_new_cut_txt_right);
        mRight.setOnTouchListener(new RightDragOnClick());
        mIvleft = (ImageView) findViewById(R.id.video_new_cut_img_left);
        mIvright = (ImageView) findViewById(R.id.video_new_cut_img_right);
        mVideoBg = (ImageView) findViewById(R.id.video_new_cut_img_bg);
        mRlContainer = (RelativeLayout) findViewById(R.id.video_new_cut_container);

        mVideoView = (VideoView) findViewById(R.id.vv_video_cut);
        mRelativeVideo = (RelativeLayout) findViewById(R.id.rl_video_new_cut);
        mRelativeVideo.setOnClickListener(new VideoPlayOnClick());
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
        layoutParams.width = ScreenWidth;
        // The height follows the width at 16:9, e.g. 1080 px wide gives 607 px high.
        layoutParams.height = ScreenWidth * 9 / 16;
        mVideoView.setLayoutParams(layoutParams);
        // When playback ends, the cover image returns and the pending auto-pause is cancelled.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mVideoBg.setVisibility(View.VISIBLE);
                mHandler.removeCallbacks(runnable);
            }
        });
        mVideoView.setVideoPath(mPath);
        mVideoView.requestFocus();
        mVideoView.start();

        mRecyclerView = (MyRecyclerView) findViewById(R.id.recyclerview_horizontal);
        mRecyclerView.setOnItemScrollChangeListener(new MyRecyclerView.OnItemScrollChangeListener() {
            @Override
            public void onChange(View view, int position) {
                // Assumes equal item widths. With 180 px items and position 2 sitting at left -50,
                // the scroll is 360 + 50 = 410 px.
                Scroll_lenth = (view.getWidth() * position) - view.getLeft();
                // A first item placed right of the edge would give a negative offset, so it is
                // clamped to 0.
                if (Scroll_lenth <= 0) {
                    Scroll_lenth = 0;
                }
                sendVideo();
            }

            @Override
            public void onChangeState(int state) {
                // The player seeks again once scrolling stops, so it shows the final start frame.
                if (state == MyRecyclerView.SCROLL_STATE_IDLE) {
                    sendVideo();
                }
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        list = new ArrayList<String>();
        mAdapter = new VideoNewCutAdapter(list);
        mRecyclerView.setAdapter(mAdapter);
        // With 1080 px this is 15000 / 1080 ≈ 13.89 ms per pixel.
        msPerPixel = (float) MAX_TIME / ScreenWidth;
        // Here 15 s is split over the thumbnails that fit one screen: 1080 px / 180 px = 6
        // thumbnails, so 2.5 s each.
        secondsPerFrame = (float) 15 / ((float) ScreenWidth / dip2px(EditorVideoActivity.this, 60f));
        getBitmapsFromVideo(mPath, mDuration);
    }

    /**
     * The worker first sends the duration in whole seconds as message 2, so the handler can size
     * the selection. It then writes one JPEG per frame and posts each path as message 1 with its
     * index. lenth is in milliseconds.
     */
    public void getBitmapsFromVideo(final String dataPath, final int lenth) {

        new Thread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                media.setDataSource(dataPath);
                // Truncates to whole seconds: 9800 ms gives 9, so both the frames and the strip
                // stop at 9 s.
                int time = lenth / 1000;
                Message message = mHandler.obtainMessage();
                message.what = 2;
                message.arg1 = time;
                mHandler.sendMessage(message);
                // Counts only frames that were written, so a failed frame leaves no gap in adapter
                // positions. With 2.5 s per frame and 9 s, frames at 2.5, 5 and 7.5 s give indices
                // 0 to 2.
                int frameIndex = 0;
                // One frame per thumbnail interval, starting one interval in. Setting stopFrames
                // (done in onDestroy) ends the loop early.
                for (float n = secondsPerFrame; n <= time && stopFrames == false; n += secondsPerFrame) {
                    //选择的是秒s
                    Bitmap bitmap = media.getFrameAtTime((long) (n * 1000 * 1000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

                    // Frames go into the thumbnail folder that onDestroy empties.
                    String mCurrentPhotoPath = mThumbnailDir + "/" + System.currentTimeMillis() + ".jpg";
                    try {
                        FileOutputStream fo = new FileOutputStream(mCurrentPhotoPath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fo);
                        fo.close();
                        Message mtMessage = mHandler.obtainMessage();
                        mtMessage.what = 1;
                        mtMessage.arg1 = frameIndex;
                        mtMessage.obj = mCurrentPhotoPath;
                        mHandler.sendMessage(mtMessage);
                        frameIndex++;
                    } catch (Exception e) {
                        // A failed frame is logged, and the loop moves on to the next time.
                        e.printStackTrace();
                    }
                }
                // The retriever is released after the loop, whether it ran to the end or was
                // stopped early.
                try { media.release(); } catch (IOException e) { e.printStackTrace(); }
            }
        }).start();
    }

    class BackOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }

    class LeftDragOnClick implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touch down snapshots the container's width and left margin and the left shade's
            // width. Each move applies the total offset, and touch up seeks to the new start and
            // clears the snapshots.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    DownX = event.getRawX();
                    layoutParams_progress = (RelativeLayout.LayoutParams) mRlContainer.getLayoutParams();
                    layoutParams_yin = (RelativeLayout.LayoutParams) mIvleft.getLayoutParams();
                    width_progress = layoutParams_progress.width;
                    Margin_progress = layoutParams_progress.leftMargin;
                    width1_progress = layoutParams_yin.width;
                    break;
                case MotionEvent.ACTION_MOVE:
                    LeftMoveLayout(event.getRawX() - DownX, event.getRawX());
                    break;
                case MotionEvent.ACTION_UP:
                    sendVideo();
                    layoutParams_progress = null;
                    layoutParams_yin = null;
                    break;
            }
            // Returning false lets the Button's own touch handling run as well.
            return false;
        }
    }

    /**
     * @param i 进度位置（像素）
     */
    private void sendVideo(int i) {
        if (!mVideoView.isShown()) {
            mVideoView.setVisibility(View.VISIBLE);
        }

        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }

        if (!mVideoBg.isShown()) {
            mVideoBg.setVisibility(View.VISIBLE);
        }
        mHandler.removeCallbacks(runnable);
        // Convert the pixel position to a time in milliseconds with msPerPixel.
        mVideoView.seekTo((int) ((i) * msPerPixel));
    }

    /**
     * Seeks to the selection start: with a 410 px scroll and a 100 px left shade, (410 + 100) ×
     * 13.89 ≈ 7083 ms.
     */
    private void sendVideo() {
        if (!mVideoView.isShown()) {
            mVideoView.setVisibility(View.VISIBLE);
        }
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
        }

        if (!mVideoBg.isShown()) {
            mVideoBg.setVisibility(View.VISIBLE);
        }
        mHandler.removeCallbacks(runnable);
        mVideoView.seekTo((int) ((Scroll_lenth + left_lenth) * msPerPixel));
    }

    /**
     * A positive MoveX, a drag to the right, shrinks the container from the left and widens the
     * left shade. The move is taken only while the left margin stays positive and the width stays
     * above last_length. Dragging 200 px from width 1080 leaves 880 px, about 12.2 s.
     */
    private void LeftMoveLayout(float MoveX, float X) {
        if (layoutParams_progress != null && layoutParams_yin != null) {
            if (Margin_progress + (int) MoveX > 0 && width_progress - (int) MoveX > last_length) {
                layoutParams_progress.width = width_progress - (int) MoveX;
                layoutParams_progress.leftMargin = Margin_progress + (int) MoveX;
                layoutParams_yin.width = width1_progress + (int) MoveX;
                mRlContainer.setLayoutParams(layoutParams_progress);
                mIvleft.setLayoutParams(layoutParams_yin);
                // Rounds to one decimal: 880 × 13.89 / 1000 × 10 = 122.2, rounded to 122, then /
                // 10 gives 12.2.
                txt_time.setText(Math.round(layoutParams_progress.width * msPerPixel / (float) 1000 * 10) / (float) 10 + " s");
                // Recorded so both seek and save know where the selection now starts.
                left_lenth = layoutParams_yin.width;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before the folder is emptied, so the extraction loop stops making
        // frames.
        stopFrames = true;
        deleteFile();
    }

    class RightDragOnClick implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    DownX = event.getRawX();
                    layoutParams_progress = (RelativeLayout.LayoutParams) mRlContainer.getLayoutParams();
                    layoutParams_yin = (RelativeLayout.LayoutParams) mIvright.getLayoutParams();
                    width_progress = layoutParams_progress.width;
                    // The right handle works on the right margin instead of the left one.
                    Margin_progress = layoutParams_progress.rightMargin;
                    width1_progress = layoutParams_yin.width;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The sign is reversed so that dragging left gives a positive offset,
                    // shrinking the selection from its right side.
                    RightMoveLayout(DownX - event.getRawX());
                    break;
                case MotionEvent.ACTION_UP:
                    layoutParams_progress = null;
                    layoutParams_yin = null;
                    break;
            }
            return false;
        }


    }

    /**
     * Deletes each entry listed directly in the thumbnail folder.
     */
    private void deleteFile() {
        File file = new File(mThumbnailDir);
        File[] files = file.listFiles();
        // A missing thumbnail folder holds nothing to delete.
        if (files == null) files = new File[0];
        for (File f : files) {
            f.delete();
        }

    }

    /**
     * The selection's right edge moves while its start stays put. The right margin must stay above
     * right_margin and the width above last_length. The end time is later derived from the
     * container's width.
     */
    private void RightMoveLayout(float MoveX) {
        if (layoutParams_progress != null && layoutParams_yin != null) {
            if (Margin_progress + (int) MoveX > right_margin && width_progress - (int) MoveX > last_length) {
                layoutParams_progress.width = width_progress - (int) MoveX;
                layoutParams_progress.rightMargin = Margin_progress + (int) MoveX;
                layoutParams_yin.width = width1_progress + (int) MoveX;
                txt_time.setText(Math.round(layoutParams_progress.width * msPerPixel / (float) 1000 * 10) / (float) 10 + " s");
                mRlContainer.setLayoutParams(layoutParams_progress);
                mIvright.setLayoutParams(layoutParams_yin);
            }
        }
    }

    private int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round: 60 dp at density 3 is 180.5, giving 180 px.
        return (int) (dpValue * scale + 0.5f);
    }

    @SuppressLint("NewApi")
    private String getDuratioFromPath(String path) {
        String duration = "";
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        // The flag is always false, so the User-Agent header map is always built and passed.
        boolean mIsUseDefaultApiByDefault = false;
        try {
            if (path != null) {
                HashMap<String, String> headers = null;
                if (mIsUseDefaultApiByDefault == false) {
                    if (headers == null) {
                        headers = new HashMap<String, String>();
                        headers.put("User-Agent", "Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
                    }
                }
                retr.setDataSource(path, headers);
            }
            // 必须在setDataSource之后才能使用extractMetadata
            duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception ex) {
            duration = "";
        } finally {
            // Released in finally so the retriever is freed on failure too.
            try { retr.release(); } catch (IOException e) { e.printStackTrace(); }
        }
        return duration;
    }

    private void startProgressDialog() {
        // The dialog is created lazily; stopProgressDialog nulls it, so each save shows a new one.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.createDialog(this);
            mProgressDialog.setMessage("正在加载中...");
        }
        mProgressDialog.show();
    }

    private void stopProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private boolean EditorVideo(String strPath, int startMs, int endMs) throws IOException {
        // The clip is named from the current time in yyyyMMddHHmmss form plus ".mp4".
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        String mName = df.format(new Date(System.currentTimeMillis())) + ".mp4";
        File dstFile = new File(mApplication.getShareDir() + "/" + mName);
        // The path is recorded before trimming so the thumbnail code and handler message 3 can
        // find the file.
        CLIP_VIDEO_PATH = mApplication.getShareDir() + "/" + mName;
        // Returns startTrim's success flag for the range between startMs and endMs.
        return VideoCutTool.startTrim(strPath, dstFile, startMs, endMs);
    }

    class SavaEditorFile extends Thread {
        /**
         * The constructor runs on the thread that creates the object, the main thread in the save
         * click, so the dialog shows before run starts on the worker.
         */
        SavaEditorFile() {
            startProgressDialog();
        }

        @Override
        public void run() {
            try {
                boolean isSuccess = EditorVideo(mPath, start_time, end_time);
                Log.e(TAG, "path:" + CLIP_VIDEO_PATH);
                // The thumbnail is attempted before success is checked, but it is used only on
                // success.
                Bitmap bitmap = BitmapUtil.createVideoThumbnail(EditorVideoActivity.this, Uri.parse(CLIP_VIDEO_PATH));
                if (isSuccess) {
                    if (bitmap == null) {
                        // A clip that yields no thumbnail gets the placeholder drawable.
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pre_view_no_photo);
                    }
                    Message message = Message.obtain();
                    message.obj = bitmap;
                    message.what = 3;
                    mHandler.sendMessage(message);
                } else {
                    mHandler.sendEmptyMessage(4);
                }

            } catch (Exception e) {
                // Any exception is reported as message 4, so the dialog is still dismissed.
                e.printStackTrace();
                mHandler.sendEmptyMessage(4);
            }
        }
    }

    class SavaUploadOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Start is the scroll plus the left shade, and end adds the container width. For 410,
            // 100 and 500 px: 510 × 13.89 ≈ 7083 ms and 1010 × 13.89 ≈ 14027 ms.
            layoutParams_progress = (RelativeLayout.LayoutParams) mRlContainer.getLayoutParams();

            start_time = (int) ((Scroll_lenth + left_lenth) * msPerPixel);
            end_time = (int) ((Scroll_lenth + left_lenth + layoutParams_progress.width) * msPerPixel);

            Log.e(TAG, "start time:" + start_time + ",end_time:" + end_time);
            new SavaEditorFile().start();
        }
    }

    class VideoPlayOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Toggles playback: pausing restores the cover, and starting hides it and schedules
            // the auto-pause.
            if (mVideoView.isPlaying()) {
                mVideoBg.setVisibility(View.VISIBLE);
                mVideoView.pause();
                mHandler.removeCallbacks(runnable);
            } else {
                mVideoView.setVisibility(View.VISIBLE);
                mVideoBg.setVisibility(View.GONE);
                mVideoView.start();
                layoutParams_progress = (RelativeLayout.LayoutParams) mRlContainer.getLayoutParams();
                // Pauses after the selection's length plus 500 ms: a 360 px selection plays 5000 +
                // 500 = 5500 ms.
                mHandler.postDelayed(runnable, (long) (layoutParams_progress.width * msPerPixel) + 500);
            }
        }
    }

    /**
     * Auto-pause posted when playback starts. Every pause, seek and completion removes it, so an
     * old post cannot stop later playback.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!mVideoBg.isShown()) {
                mVideoBg.setVisibility(View.VISIBLE);
            }
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
        }
    };
}
