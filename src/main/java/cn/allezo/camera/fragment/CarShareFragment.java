/*
 * Hosts two child lists, video and picture, in one container and switches between them with a
 * radio group. On activity creation it resets the shared sort order and current index held by the
 * application singleton, then checks the video button, which drives the first switch. Each switch
 * looks up the chosen child by tag, adds it on first use or else shows it and passes it the
 * current index and sort order, and hides the other child. It also registers as the application's
 * network listener and forwards a reconnection to whichever children the fragment manager holds.
 */
package cn.allezo.camera.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.carshare.fragment.PictureFragment;
import cn.allezo.camera.carshare.fragment.VideoFragment;
import cn.allezo.camera.utils.Logger;
import cn.allezo.cameradv.R;

public class CarShareFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener,BaseApplication.OnNetWorkConnectionListener {
    private final String TAG = CarShareFragment.class.getSimpleName();
    private final String TAG_VIDEOFRAGMENT = "VideoFragment";
    private final String TAG_PICFRAGMENT = "PictureFragment";

    private View view;
    private RadioGroup radioGroup;
    private VideoFragment videoFragment;
    private PictureFragment pictureFragment;
    private FragmentManager fragmentManager;
    private String NETEST = "";
    private BaseApplication mApplication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG,"<<<==onCreateView==>>>");
        view = inflater.inflate(R.layout.fragment_carshare, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApplication = BaseApplication.getInstance();
        // initDate must run before initView: checking the video button there fires
        // onCheckedChanged at once, and that method uses fragmentManager.
        initDate();
        initView();
    }

    private void initDate(){
        fragmentManager = getActivity().getSupportFragmentManager();
        NETEST = getResources().getString(R.string.newest_share);
        // Resets the application-wide state to the newest-share order and index 1, which the
        // children are given when they are shown again.
        mApplication.setSortOrder(NETEST);
        mApplication.setCurrentIndex(1);
    }

    private void initView() {
        radioGroup = (RadioGroup) view.findViewById(R.id.rg);
        radioGroup.setOnCheckedChangeListener(this);
        RadioButton rb = (RadioButton) view.findViewById(R.id.videoRb);
        rb.setChecked(true);

        mApplication.setNetWorkConnectionListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.videoRb:
                Logger.d(TAG,"<<<==click videoRb==>>>");
                // Looking up by tag reuses a child the fragment manager already holds, so a second
                // instance is not added under the same tag.
                videoFragment = (VideoFragment) fragmentManager.findFragmentByTag(TAG_VIDEOFRAGMENT);
                if (videoFragment == null) {
                    videoFragment = new VideoFragment();
                }
                if (pictureFragment == null)
                    pictureFragment = new PictureFragment();

                if (!videoFragment.isAdded()) {
                    // A child added for the first time gets no onIndexOrSortChang call; only a
                    // child shown again is told the current index and sort order, which may have
                    // changed while it was hidden.
                    fragmentManager.beginTransaction().hide(pictureFragment)
                            .add(R.id.container_carshare, videoFragment, TAG_VIDEOFRAGMENT).addToBackStack(null)
                            .commit();
                } else {
                    // Every switch is added to the back stack, so pressing Back reverses the
                    // switches one at a time before leaving.
                    fragmentManager.beginTransaction()
                            .hide(pictureFragment)
                            .show(videoFragment).addToBackStack(null).commit();
                    videoFragment.onIndexOrSortChang(mApplication.getCurrentIndex(),mApplication.getSortOrder());
                }

                break;
            case R.id.picRb:
                Logger.d(TAG,"<<<==click picRb==>>>");
                // Mirrors the video case with the two children's roles swapped.
                pictureFragment = (PictureFragment) fragmentManager.findFragmentByTag(TAG_PICFRAGMENT);
                if (pictureFragment == null) {
                    pictureFragment = new PictureFragment();
                }
                if (videoFragment == null) {
                    videoFragment = new VideoFragment();
                }
                if (!pictureFragment.isAdded()) {
                    fragmentManager.beginTransaction()
                            .hide(videoFragment)
                            .add(R.id.container_carshare, pictureFragment, TAG_PICFRAGMENT).addToBackStack(null)
                            .commit();
                } else {
                    fragmentManager.beginTransaction()
                            .hide(videoFragment)
                            .show(pictureFragment).addToBackStack(null).commit();
                    pictureFragment.onIndexOrSortChang(mApplication.getCurrentIndex(),
                            mApplication.getSortOrder());
                }
                break;
        }
    }

    @Override
    public void isNetWorkConnected() {
        Logger.d(TAG,"<<<==网络已连接回调==>>>");
        // The callback can arrive before initDate has run, while fragmentManager is still null.
        if(fragmentManager  == null){
            Logger.d(TAG,"<<<==fragmentManager==null==>>>");
            return;
        }
        // The fields are read again by tag so that only children the fragment manager actually
        // holds are notified.
        videoFragment = (VideoFragment) fragmentManager.findFragmentByTag(TAG_VIDEOFRAGMENT);
        pictureFragment = (PictureFragment) fragmentManager.findFragmentByTag(TAG_PICFRAGMENT);

        if(pictureFragment != null){
            pictureFragment.isConnected();
        }

        if(videoFragment != null){
            videoFragment.isConnected();
        }

    }
}
