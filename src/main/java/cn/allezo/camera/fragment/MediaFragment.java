/*
 * Album tab with two entries: tapping the video folder opens VideoManageActivity, and tapping the
 * picture folder opens PictrueManageActivity.
 */
package cn.allezo.camera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.camera.album.PictrueManageActivity;
import cn.allezo.camera.album.VideoManageActivity;
import cn.allezo.cameradv.R;

/**
 * 文件管理
 */

public class MediaFragment extends Fragment {
    private LinearLayout video_folder,pic_folder;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView needs view assigned first because it finds every child through it.
        view = inflater.inflate(R.layout.fragment_media, container, false);
        initView();
        return view;
    }

    private void initView() {
        video_folder = (LinearLayout) view.findViewById(R.id.video_folder);
        video_folder.setOnClickListener(new VideoFolderOnClick());
        pic_folder = (LinearLayout) view.findViewById(R.id.pic_folder);
        pic_folder.setOnClickListener(new PicFolderOnClick());
        TextView titleTx = (TextView) view.findViewById(R.id.titile);
        titleTx.setText(R.string.album);
    }

    class PicFolderOnClick implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // A failure to start the picture screen is caught and its stack trace printed, so the
            // tap does nothing visible instead of ending the app; the video handler has no such
            // guard.
            try {
                startActivity(new Intent(getActivity(), PictrueManageActivity.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class VideoFolderOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(getActivity(), VideoManageActivity.class));
        }
    }

}
