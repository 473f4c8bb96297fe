/*
 * Shows the current network in the device tab and offers a way to link the camera. A connectivity
 * broadcast receiver, registered when the view is created, sorts the active network into offline,
 * Wi-Fi, Ethernet or a mobile generation, updates the label and mWiFiName, sets isWiFiConnection,
 * and on Wi-Fi publishes the unquoted SSID to BaseApplication.WIFISSID. The click handler reads
 * that state: without Wi-Fi it opens the system Wi-Fi picker, and with Wi-Fi it shows a dialog
 * that names the network and offers the camera link screen or Wi-Fi settings. The receiver is
 * unregistered in onDestroy.
 */
package cn.allezo.camera.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.device.LinkCameraActivity;
import cn.allezo.camera.utils.AlertDialog;
import cn.allezo.cameradv.R;

public class DeviceFragment extends Fragment {
    private View mView;
    private RelativeLayout mRlConnect;
    private TextView mTvNetworkName;
    /**
     * Holds the label of the current connection, not only an SSID: the quoted SSID on Wi-Fi, the
     * type name on Ethernet, "4G", "3G" or "2G" on mobile, or the offline text.
     */
    private String mWiFiName;
    private ConnectivityManager manager;
    /**
     * False until the receiver first reports Wi-Fi, so a click before any broadcast opens the
     * Wi-Fi picker.
     */
    private boolean isWiFiConnection;
    private NetworkInfo mNetWorkInfo;
    private BaseApplication mApplication;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApplication = BaseApplication.getInstance();
        mView = inflater.inflate(R.layout.fragment_device, container, false);
        initView();

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering usually delivers the current
        // state at once and fills the label without waiting for a change.
        getActivity().registerReceiver(mBroadcastReceiver,mFilter);
        return mView;
    }

    private void initView() {
        mRlConnect = (RelativeLayout) mView.findViewById(R.id.rl_camera_link_bg);
        mRlConnect.setOnClickListener(new LinkCameraOnClick());
        mTvNetworkName = (TextView) mView.findViewById(R.id.tv_network_name);

        TextView titleTx = (TextView) mView.findViewById(R.id.titile);
        titleTx.setText(R.string.recoder);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mBroadcastReceiver is set when the fragment is constructed and never reassigned, so this
        // check always passes and the receiver registered in onCreateView is removed here.
        if(mBroadcastReceiver != null){
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }
    }

    class LinkCameraOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The branch uses the state the receiver last recorded, not a fresh query.
            if(!isWiFiConnection) {
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
            }else {
                String  sInfoFormat = getResources().getString(R.string.current_wifi_name);
                // The format string gets mWiFiName, which on Wi-Fi still carries the SSID's
                // quotes.
                String title = String.format(sInfoFormat,mWiFiName);
                new AlertDialog(getActivity())
                        .builder()
                        .setTitle(title)
                        .setPositiveButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(getActivity(),LinkCameraActivity.class));
                            }
                        }).setPositiveButton1(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                        startActivity(wifiSettingsIntent);
                    }
                }).setPositiveButton2(new View.OnClickListener() {
                    // The third button's listener does nothing by itself.
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                mNetWorkInfo = manager.getActiveNetworkInfo();
                // A null active network means nothing is connected, and an unavailable one is
                // treated the same; both are shown as offline.
                if (mNetWorkInfo == null || !mNetWorkInfo.isAvailable()) {
                    //连接断开
                    isWiFiConnection = false;
                    mTvNetworkName.setText(getString(R.string.network_offline));
                    mWiFiName = getString(R.string.network_offline);
                } else {
                    // TypeName is used only by the Ethernet branch, as its label.
                    String TypeName =  mNetWorkInfo.getTypeName();
                    //连接上WiFi
                    if(mNetWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        isWiFiConnection = true;
                        mWiFiName = getWiFiName();
                        mTvNetworkName.setText(getWiFiName());
                        // getSSID wraps a readable name in double quotes, and this strips them.
                        // For example, "\"Cam_01\"" becomes Cam_01. A name without the quotes,
                        // or the empty string getWiFiName returns without connection info, stays.
                        BaseApplication.WIFISSID = getWiFiName().replaceAll("^\"(.*)\"$", "$1");
                    }else if(mNetWorkInfo.getType() == ConnectivityManager.TYPE_ETHERNET){
                        isWiFiConnection = false;
                        mTvNetworkName.setText(TypeName);
                        mWiFiName = TypeName;
                    }else if(mNetWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                        isWiFiConnection = false;
                        String subtypeName =  mNetWorkInfo.getSubtypeName();
                        int networkType = mNetWorkInfo.getSubtype();
                        // The subtype picks the generation: for example, NETWORK_TYPE_LTE gives
                        // the 4G label and mWiFiName "4G", and NETWORK_TYPE_HSPA falls through the
                        // 3G cases to the 3G label. Case order does not matter in a switch, so the
                        // default placed before the 2G cases still only catches subtypes listed
                        // nowhere.
                        switch (networkType) {
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                //4G
                                mTvNetworkName.setText(getString(R.string.network_4g));
                                mWiFiName = "4G";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                //3G
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                //3G
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                //3G
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                //3G
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                //3G
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                //3G
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                //3G
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                //3G
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                //3G
                                mTvNetworkName.setText(getString(R.string.network_3g));
                                mWiFiName = "3G";
                                break;
                            default:
                                // An unlisted subtype is still shown as 3G if its name is
                                // TD-SCDMA, WCDMA or CDMA2000, ignoring case; any other name
                                // leaves the label and mWiFiName as the previous broadcast set
                                // them.
                                if(subtypeName.equalsIgnoreCase("TD-SCDMA")
                                        || subtypeName.equalsIgnoreCase("WCDMA")
                                        || subtypeName.equalsIgnoreCase("CDMA2000")){
                                    mTvNetworkName.setText(getString(R.string.network_3g));
                                    mWiFiName = "3G";
                                }
                                break;
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                //2G
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                //2G
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                //2G
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                //2G
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                //2G
                                mWiFiName = "2G";
                                mTvNetworkName.setText(getString(R.string.network_2g));
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns the SSID as WifiManager reports it, which for a readable name includes the
     * surrounding double quotes, or the empty string when there is no connection info.
     */
    private String getWiFiName() {
        String SSID = "";
        WifiManager wifiMgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMgr.getConnectionInfo();
        if(info != null)
            SSID = info.getSSID();
        return SSID;
    }

}
