/*
 * Profile tab that shows the user's nickname and portrait, with rows that lead to user info, login
 * and the about screen. The header is refreshed from the application singleton on every onResume,
 * so returning from LoginActivity or UserInfoActivity shows the current state. When the user is
 * logged in, the name falls back to the phone number and the portrait is decoded from a file named
 * after that number; otherwise a fixed text and the default icon are shown.
 */
package cn.allezo.camera.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.activity.AboutActivity;
import cn.allezo.camera.activity.LoginActivity;
import cn.allezo.camera.activity.UserInfoActivity;
import cn.allezo.camera.utils.ImageUtil;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.RoundImageView;
import cn.allezo.cameradv.R;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request code for starting LoginActivity; the refresh after login comes from onResume, not
     * from a result handler in this class.
     */
    public static final int REQUEST_TO_LOGIN = 1;
    private BaseApplication mApplication;
    private final String TAG = MineFragment.class.getSimpleName();
    private RelativeLayout infoRl, picRl, vidRl;
    private RoundImageView portraitImg;
    private View view;
    private TextView titleTx;
    private TextView tv_nickName;
    private String phoneNum;
    private String nickName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG,"<<<==onCreateView==>>>");
        view = inflater.inflate(R.layout.fragment_mine, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView does not use mApplication, so assigning it afterwards is fine. onResume runs
        // after this method, so updateHeadAndNick sees it already set.
        initView();
        mApplication = BaseApplication.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG,"<<<==onResume==>>>");
        updateHeadAndNick();
    }

    public void updateHeadAndNick(){
        Logger.d(TAG,"<<<==updateHeadAndNick==>>>");
        // runOnUiThread lets callers on any thread use this method; on the UI thread the runnable
        // runs at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mApplication.isLogin) {
                    nickName = mApplication.getNickName();
                    phoneNum = mApplication.getPhoneNum();
                    // When no nickname is set, the phone number is shown in its place.
                    if(nickName.equals("")){
                    nickName = phoneNum;
                    }
                    tv_nickName.setText(nickName);
                    // The portrait file is IMAGE_PATH plus the phone number plus .dat; for
                    // example, phone 123 gives IMAGE_PATH + "123.dat".
                    String path = mApplication.IMAGE_PATH + phoneNum + ".dat";
                    Bitmap bitmap = ImageUtil.decodeBmp(getActivity(),path);
                    portraitImg.setImageBitmap(bitmap);

                }else{
                    tv_nickName.setText(R.string.had_not_login);
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.default_head_icon);
                    portraitImg.setImageBitmap(bitmap);
                }
                Logger.d(TAG,"<<<==updateHeadAndNick over==>>>");
            }
        });
    }

    private void initView() {
        infoRl = (RelativeLayout) view.findViewById(R.id.infoRl);
        portraitImg = (RoundImageView) view.findViewById(R.id.headIcon);
        tv_nickName = (TextView) view.findViewById(R.id.nickName);
        titleTx = (TextView) view.findViewById(R.id.titile);
        infoRl.setOnClickListener(this);
        picRl = (RelativeLayout) view.findViewById(R.id.pic);
        picRl.setOnClickListener(this);
        vidRl = (RelativeLayout) view.findViewById(R.id.video);
        vidRl.setOnClickListener(this);

        titleTx.setText(R.string.mine);

        // The about row has no field and is wired straight from the view.
        view.findViewById(R.id.about).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the info row and about have cases; the picture and video rows are registered in
        // initView, but their clicks match nothing here.
        switch (v.getId()) {
            case R.id.infoRl:
                // A logged-in user goes to the info screen; otherwise login is started with
                // REQUEST_TO_LOGIN.
                if(mApplication.isLogin) {
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    startActivity(intent);
                }else
                {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent,REQUEST_TO_LOGIN);
                }
                break;
            case R.id.about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
        }
    }
}
