/*
 * Base for the app's fragments: it keeps the application singleton once its view is created,
 * passes toast and dialog requests on to that singleton, cancels any toast when the fragment
 * stops, and offers empty hooks that subclasses override to react to sort, index, refresh and
 * connection events.
 */
package cn.allezo.camera.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.utils.Logger;

public class BaseFragment extends Fragment {
    private final String TAG = "BaseFragment";
    private BaseApplication mappApplication;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mappApplication is set only here, so a subclass that overrides onCreateView without
        // calling super keeps it null, and showToast and cancleToast then do nothing.
        mappApplication = BaseApplication.getInstance();
        Logger.e(TAG,"<<<==onCreateView==>>>");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        cancleToast();
    }

    /**
     * toast
     *
     * @param msg
     */
    public void showToast(String msg) {
        if (mappApplication != null) {
            mappApplication.showToast(msg);
        }
    }

    /**
     * toast cancle
     */
    public void cancleToast() {
        if (mappApplication != null) {
            mappApplication.cancleToast();
        }
    }

    /**
     * 确定取消对话框
     *
     * @param context
     * @param title              : 标题
     * @param message            : 信息
     * @param okStr              : 确定按钮内容
     * @param cancleStr          : 取消按钮内容
     * @param onMessageCallBack: 回调 
     */
    public void ShowMessageDialog(Context context, String title, String message, String okStr,
                                  String cancleStr, BaseApplication.MessageCallBack onMessageCallBack) {
        // Unlike the toast helpers, this does not check mappApplication, so it needs this class's
        // onCreateView to have run first.
        mappApplication.ShowMessageDialog(context, title, message, okStr, cancleStr, onMessageCallBack);
    }

    /**
     * 确定对话框
     *
     * @param context
     * @param message
     * @param btnName
     * @param onMessageCallBack 回调
     *                          接口
     */
    public void ShowPromptDialog(Context context, String message, String btnName,
                                 BaseApplication.MessageCallBack onMessageCallBack) {
        mappApplication.ShowPromptDialog(context, message, btnName, onMessageCallBack);
    }

    /**
     * These hooks are empty by default, so doing nothing is the base behaviour; a subclass
     * overrides the ones it needs.
     */
    public void OnSortOrderChang(String sortOrder){
    }

    public void onIndexOrSortChang(int index,String order){

    }

    public void refreshData(){

    }

    public void isConnected(){}

}
