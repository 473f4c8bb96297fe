/*
 * Wraps the native MediaClient library for one camera device. A lazily created shared instance
 * loads and initializes the library. Add_Device stores a device id and starts a thread that polls
 * that device's state every 2 s. The stream, IO-control and playback-buffer calls then act on the
 * stored id. Audio and video arrive through static methods that forward to one registered
 * DevCallback, while state changes go to DeviceStateAction. Del_Device stops the polling and
 * removes the device.
 */
package cn.allezo.camera.device.tool;

import cn.allezo.camera.utils.Logger;

public class AVAPIs {
    /**
     * These codes are instance fields, not static, so they are read through an object such as the
     * one IOCTL_Initialize returns.
     */
    public int STREAMOUT_ENABEL = 0xA0;
    public int CLOSEAMOUT_ENABEL = 0xAF;
    public int RECORD_START = 0xA1;
    public int RECORD_STOP = 0xA2;
    public int SNAPSHOT = 0xA3;
    public int SOUND_RECORD_START = 0xA4;
    public int SOUND_RECORD_STOP = 0xA5;
    public int POWER_ON = 0xA6;
    public int POWER_OFF = 0xA7;
    public int IR_CUT_ON = 0xA8;
    public int IR_CUT_OFF = 0xA9;
    public int GPS_ON = 0xAA;
    public int GPS_OFF = 0xAB;
    public int DATE_TIME_SET = 0xAC;
    public int SECONDE_STREAM_RES = 0xAD;
    public int DEVICE_STATUS_GET = 0xC0;
    public int GPS_INFO_GET = 0xC1;
    public int FILE_LIST = 0xC2;
    public int GSENSOR_VIDEO_FILE = 0xD3;
    public int FILE_SIZE = 0xC3;
    public int PICTRUE_QUALITY = 0xC4;
    public int SET_VIDEO_RESOLUTION = 0xC5;
    public int SET_PRIMARY_STREAMOUT_BITRATE = 0xC6;
    public int SET_RECORD_TIME = 0xC7;
    public int GET_SNAPSHOT_FILE = 0xC8;
    public int GET_IP_ADDRESS = 0xC9;
    public int DELETE_FILE = 0xCA;
    public int NET_GET_DEV_PICLIST = 0xCC;
    public int NET_CLOSE_DEVICE_SERVICE = 0xD0;
    public int NET_PLAYBACK_SEEK = 0xD1;
    public int NET_PLAYBACK_PAUSE = 0xD2;
    public int NET_GET_VIDEO_STREAM = 0xB3;
    public int NET_CLOSE_VIDEO_STREAM = 0xB4;
    public int NET_SET_DEV_VIDEO_TIME = 0xB5;
    public int NET_SET_DEV_OSD = 0xB6;
    public int NET_SET_DEV_G_SENSOR = 0xB7;
    public int NET_SET_DEV_VOLUME = 0xB8;
    public int NET_FORMAT_SDCARD = 0xB9;
    public int NET_RESET_DEFAULT = 0xBA;
    public int NET_POWER_FREQUENCY = 0xBB;
    public int NET_LOCK_FILE_SIZE = 0xBC;
    public int NET_RECODE_VOLUE = 0xBE;
    public int NET_WDR = 0xBF;
    public int NET_SENDCMD_STARTDEVSERVICE = 0xD4;
    public int NET_GET_RECORD_STATE = 0xD5;
    public int NET_SET_CAMERA_WIFI_PWD = 0xD6;
    public int NET_FILE_LIST_REFRESH = 0xD7;
    public int NET_LOCK_FIST_REFRESH = 0xD8;
    public int NET_PLAYBACK_FILE_CLOSE = 0xD9;
    public int NET_CVBS_CTRL = 0xDA;
    public int SET_ADAS = 0xF2;
    public int SET_TIME_ZONE = 0xF3;

    private static AVAPIs instance = null;
    /**
     * Starts at -1, so the first poll that returns any other value fires a state callback.
     */
    private int devState = -1;

    private String TAG = "AVAPIs";
    private String deviceId = "";
    /**
     * Static so the static OnPlayAduio and OnVideoCallback can reach it without an instance; a
     * later registration replaces the earlier one.
     */
    private static DevCallback devCallback = null;

    public AVAPIs() {
        // The library must be loaded before jniInit or any other native method is called, so this
        // order cannot change.
        System.loadLibrary("MediaClient");
        Logger.i("MediaClient", "Loaded library!\n");
        jniInit();
    }

    private static native int jniDeinit();

    private static native void jniInit();

    private static native int jniGetDeviceStatus(String deviceId, int timeout, byte[] outBuf, int outBufSize);

    private static native int jniGetDeviceState(String deviceId);

    private static native int jniSetIOCtrl(String deviceId, int ioType, String inBuf, int inBufSize);

    private static native String jniGetIOCtrl(String deviceId, int ioType);

    private static native int jniavRecvAudioData(byte[] outBuf);

    private static native int jniavRecvFrameData(byte[] outBuf, long[] p_pts);

    private static native String jniSearchLanDevice();

    private static native int jniAddDevice(String deviceId, String usr, String pwd);

    private static native int jniDelDevice(String deviceId);

    private static native String jniGetVersion();

    private static native String jniGetDeviceIPAddress();

    private static native int jniStartVideo(String deviceId, int channel, int resolution);

    private static native int jniStopVideo(String deviceId, int channel);

    private static native int jniPlaybackBufferCreate(int bufSize, int headSize);

    private static native int jniPlaybackBufferPut(byte[] buffer);

    private static native int jniPlaybackBufferGet();

    private static native void jniPlaybackBufferReset();

    private static native void jniPlaybackBufferDestroy();


    /**
     * The first call constructs the instance, which loads and initializes the library; later calls
     * return that same object without initializing again.
     */
    public static AVAPIs IOCTL_Initialize() {
        if (instance == null) {
            Logger.i("MediaClient", "Create client instance!\n");
            instance = new AVAPIs();
        }
        return instance;
    }

    public int IOCTL_DeInitialize() {
        return jniDeinit();
    }

    public String IOCTL_Get_Version() {
        return jniGetVersion();
    }

    public void AVAPIsRegisterCallback(DevCallback devcb) {
        devCallback = devcb;
    }

    /**
     * @return 当前设备的IP地址
     */
    public String IOCTL_GET_DeviceIp() {
        return jniGetDeviceIPAddress();
    }

    public String searchLanDevice() {
        return jniSearchLanDevice();
    }

    private GetDevState getDevState = null;

    public void Add_Device(String devId) {
        deviceId = devId;
        // The device is registered with fixed credentials; the native return value is discarded.
        jniAddDevice(deviceId, "admin", "admin");

        // At most one polling thread is started; calling again with another id only swaps
        // deviceId, which the running thread reads on its next pass.
        if (getDevState == null) {
            getDevState = new GetDevState();
            getDevState.setIsRun(true);
            getDevState.start();
        }
    }

    public int Del_Device(String devId) {
        // Clearing the flag lets the old thread leave its loop after its current sleep, up to 2 s.
        // Nulling the field lets a later Add_Device start a fresh thread.
        if (getDevState != null) {
            getDevState.setIsRun(false);
            getDevState = null;
        }
        // The id stored by Add_Device is removed; the devId argument is not passed on.
        return jniDelDevice(deviceId);
    }

    public int GetDeviceState(String devId) {
        return jniGetDeviceState(devId);
    }

    public int avInitialize(int nMaxNumAllowed) {
        int status = 0;
        // While deviceId is still empty, as before any Add_Device, this returns -1 without calling
        // native code; nMaxNumAllowed is not used.
        if (!deviceId.equals("")) {
            status = jniStartVideo(deviceId, 0x12, 1);
        } else {
            status = -1;
        }
        return status;
    }

    public int avDeInitialize() {
        int status = 0;
        if (!deviceId.equals("")) {
            status = jniStopVideo(deviceId, 1);
        } else {
            status = -1;
        }
        return status;
    }

    public int avRecvFrameData(int avIndex, byte[] buf, int bufMaxSize, byte[] pFrmInfo, int FrmInfoMaxSize, long[] pFrmNo) {
        // Only buf and pFrmNo reach native code; the long array is the slot the native side names
        // p_pts.
        return jniavRecvFrameData(buf, pFrmNo);
    }

    public int avRecvAudioData(int avIndex, byte[] buf, int bufMaxSize, byte[] pFrmInfo, int FrmInfoMaxSize, int[] pFrmNo) {
        return jniavRecvAudioData(buf);
    }

    public int avSendIOCtrl(int avIndex, int ioType, String ioCtrlBuf, int ioCtrlBufSize) {
        // The IO control goes to the stored device; avIndex is not used.
        return jniSetIOCtrl(deviceId, ioType, ioCtrlBuf, ioCtrlBufSize);
    }

    public int avPlaybackBufferCreate(int bufsize, int headSize) {
        return jniPlaybackBufferCreate(bufsize, headSize);
    }

    public int avPlaybackBufferPut(byte[] buf) {
        return jniPlaybackBufferPut(buf);
    }

    public int avPlaybackBufferGet() {
        return jniPlaybackBufferGet();
    }

    public void avPlaybackBufferReset() {
        jniPlaybackBufferReset();
    }

    public void avPlaybackBufferDestroy() {
        jniPlaybackBufferDestroy();
    }

    public String avRecvIOCtrl(int avIndex, int pioType) {
        // Logs at error level on every call.
        Logger.e(TAG, "1###############avRecvIOCtrl=================\n");
        return jniGetIOCtrl(deviceId, pioType);
    }

    public static void onBackPlayCallback(byte[] head_buf, int headLen, byte[] frame_buf, int fameLen) {
    }

    public static void OnPlayAduio(byte[] bytes_pkg, int bytes_len) {
        if (devCallback != null)
            devCallback.AudioCallback(bytes_pkg, bytes_len);

    }

    /**
     * With no callback registered, the frame is dropped.
     */
    public static void OnVideoCallback(byte[] bytes_pkg, int len, int frameType, int frameNo, int pts, int resolution) {
        if (devCallback != null)
            devCallback.VideoCallback(bytes_pkg, len, frameType, frameNo, pts, resolution);
    }

    /**
     * Polls the stored device's state every 2 s until setIsRun(false) is called, and reports each
     * change.
     */
    private class GetDevState extends Thread {
        /**
         * Volatile so a setIsRun call from another thread is seen by the polling loop.
         */
        private volatile Boolean isRun = false;

        public void setIsRun(Boolean ste) {
            isRun = ste;
        }

        @Override
        public void run() {
            super.run();
            // Example: polls returning 0, 0, 1 fire callbacks for 0 (differs from -1) and 1 only.
            while (isRun) {
                int tempState = GetDeviceState(deviceId);
                if (devState != tempState) {
                    devState = tempState;
                    DeviceStateAction.ActionDeviceStateCallback(devState);
                }
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
