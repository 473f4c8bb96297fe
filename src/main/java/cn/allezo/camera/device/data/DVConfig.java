/*
 * Stores the dash camera's settings and device status as key-value pairs in the app's default
 * SharedPreferences, with a typed getter and setter per key. Every setter writes through the one
 * Editor created in the constructor and calls commit, which writes synchronously. A value is
 * therefore readable by any DVConfig instance as soon as the setter returns. Getters return fixed
 * defaults for keys never written, and restoreDefaultValue rewrites most keys in a single commit.
 */
package cn.allezo.camera.device.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DVConfig {

    /**
     * The stored key is the string value, not the field name. Changing a string orphans any value
     * already saved under the old key.
     */
    private String DV_RESOLUTION = "DV_RESOLUTION";
    private String DV_RESOLUTIONLV180 = "DV_RESOLUTIONLV180";
    private String DV_VIDEO = "DV_VIDEO";
    private String DV_VIDEO_TIME = "DV_VIDEO_TIME";
    private String DV_OSD = "DV_OSD";
    private String DV_RECORDING = "DV_RECORDING";
    private String DV_GSENSOR = "DV_GSENSOR";
    private String DV_VOLUME = "DV_VOLUME";
    private String DV_SDCARD = "DV_SDCARD";
    private String DV_SETTIME = "DV_SETTIME";
    private String DV_VERSION = "DV_VERSION";
    private String DV_DEV_IP = "DV_DEV_IP";
    private String DV_DEV_FREQUENCY = "DV_DEV_FREQUENCY";
    private String DV_DEV_CVBS = "DV_DEV_CVBS";
    private String DV_DEV_SPACE = "DV_DEV_SPACE";
    private String DV_DEV_SPACE_DISTRIBUTION = "DV_DEV_SPACE_DISTRIBUTION";
    private String DV_DEV_MAC_ADDRESS = "DV_DEV_MAC_ADDRESS";
    private String DV_DEV_MAC_ABNORMAL = "DV_DEV_MAC_ABNORMAL";
    /**
     * These two keys are lowercase, unlike the rest, and must keep exactly this spelling to read
     * back earlier saves.
     */
    private String DV_DOWNLOAD_NEW_PIC_FILE = "download_new_pic_file";
    private String DV_DOWNLOAD_NEW_VID_FILE = "download_new_vid_file";
    private String DV_WIFI_PWD = "DV_WIFI_PWD";
    private String DV_SETTIMEZONE = "DV_SETTIMEZONE";
    private String DV_SETADAS = "DV_SETADAS";
	/**
	 * The field name differs from its key string, DV_DEV_MODEL; code and stored data meet on the
	 * string.
	 */
	private String DV_MODEL = "DV_DEV_MODEL";

    private SharedPreferences mPreference;
    private SharedPreferences.Editor mEditor;

    public DVConfig(Context context){
        // getDefaultSharedPreferences gives the same preferences file for every context of the
        // app. All DVConfig instances, such as the one each CommonAdapter creates, therefore read
        // and write the same values.
        mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        // One Editor is kept and reused. Each setter does a put followed by commit, so no edit
        // stays pending between calls.
        mEditor = mPreference.edit();
    }

    /**
     * 获取分辨率
     * @return
     */
    public int getVideoResolution(){
        // An unset key reads as 0, which CommonAdapter treats as the first row being selected.
        return mPreference.getInt(DV_RESOLUTION, 0);
    }

    /**
     * 设置分辨率
     * @param index
     */
    public void setVideoResolution(int index){
        mEditor.putInt(DV_RESOLUTION, index);
        mEditor.commit();
    }

    /**
     * 获取分辨率(LV180)
     * @return
     */
    public int getVideoResolutionLV180(){
        return mPreference.getInt(DV_RESOLUTIONLV180, 0);
    }

    /**
     * 设置分辨率(LV180)
     * @param index
     */
    public void setVideoResolutionLV180(int index){
        mEditor.putInt(DV_RESOLUTIONLV180, index);
        mEditor.commit();
    }

    /**
     * 获取录音
     * @return
     */
    public int getVideoState(){
        return mPreference.getInt(DV_VIDEO, 0);
    }

    /**
     * 设置录音
     * @param index
     */
    public void setVideoState(int index){
        mEditor.putInt(DV_VIDEO, index);
        mEditor.commit();
    }

    /**
     * 获取视频的录制时间
     * @return
     */
    public int getVideoTime(){
        return mPreference.getInt(DV_VIDEO_TIME, 0);
    }

    /**
     * 设置视频的录制时间
     * @param index
     */
    public void setVideoTime(int index){
        mEditor.putInt(DV_VIDEO_TIME, index);
        mEditor.commit();
    }

    /**
     * 获取 DV机型
	 *
     * @return
     */
    public int getDVMODEL(){
        // Unlike the other int getters, this defaults to 1. With no model stored, CommonAdapter
        // applies the frequency mapping for models 1, 2 and 5.
        return mPreference.getInt(DV_MODEL, 1);
    }

    /**
     * 设置 DV机型
     * @param index
     */
    public void setDVMODEL(int index){
        mEditor.putInt(DV_MODEL, index);
        mEditor.commit();
    }
    /**
     * 获取时间水印
     * @return
     */
    public int getOSDState(){
        return mPreference.getInt(DV_OSD, 0);
    }

    /**
     * 设置时间水印
     * @param index
     */
    public void setOSDState(int index){
        mEditor.putInt(DV_OSD, index);
        mEditor.commit();
    }

    /**
     * 获取录制模式
     * @return
     */
    public int getRecordState(){
        return mPreference.getInt(DV_RECORDING, 0);
    }

    /**
     * 设置录制模式
     * @param index
     */
    public void setRecordState(int index){
        mEditor.putInt(DV_RECORDING, index);
        mEditor.commit();
    }

    /**
     * 获取g-sensor状态
     * @return
     */
    public int getG_sensorState(){
        // CommonAdapter reads this when its item code is 9 and compares the value directly with
        // row positions.
        return mPreference.getInt(DV_GSENSOR , 0);
    }

    /**
     * 设置g-sensor状态
     * @param index
     */
    public void setG_sensorState(int index){
        mEditor.putInt(DV_GSENSOR, index);
        mEditor.commit();
    }

    /**
     * 获取音量大小
     * @return
     */
    public int getVolume(){
        return mPreference.getInt(DV_VOLUME, 0);
    }

    /**
     * 设置音量大小
     * @param index
     */
    public void setVolume(int index){
        // Values outside 0 to 10 are replaced by 5 before storing. For example, 11 or -1 is saved
        // as 5, while 0 and 10 are saved unchanged.
        if (index > 10 || index < 0)
            index = 5;
        mEditor.putInt(DV_VOLUME, index);
        mEditor.commit();
    }
    /**
     * 获取SD卡是否正常
     * @return
     */
    public int getSDCardState(){
        return mPreference.getInt(DV_SDCARD, 0);
    }

    /**
     * 设置SD卡是否正常
     * @param index
     */
    public void setSDCardState(int index){
        mEditor.putInt(DV_SDCARD, index);
        mEditor.commit();
    }

    /**
     * 获取设置时间
     * @return
     */
    public String getSetTime(){
        // Returns the empty string until a time has been saved, and restoreDefaultValue sets it
        // back to that.
        return mPreference.getString(DV_SETTIME, "");
    }

    /**
     * 设置时间
     * @param time
     */
    public void setSetTime(String time){
        mEditor.putString(DV_SETTIME, time);
        mEditor.commit();
    }

    /**
     * 获取产品版本
     * @return
     */
    public String getVersion(){
        // Unlike the other string getters, a never-written version returns DashCam rather than an
        // empty string.
        return mPreference.getString(DV_VERSION, "DashCam");
    }

    /**
     * 设置产品版本
     * @param index
     */
    public void setVersion(String index){
        mEditor.putString(DV_VERSION, index);
        mEditor.commit();
    }

    /**
     * 获取设备IP
     * @return
     */
    public String getDevIp(){
        return mPreference.getString(DV_DEV_IP, "");
    }

    /**
     * 设置设备IP
     * @param index
     */
    public void setDevIp(String index){
        mEditor.putString(DV_DEV_IP, index);
        mEditor.commit();
    }

    /**
     * 获取最近下载的图片
     * @return
     */
    public String getDownLoadNewPicFile(){
        return mPreference.getString(DV_DOWNLOAD_NEW_PIC_FILE, "");
    }

    /**
     * 保存最近下载的图片
     * @param index
     */
    public void setDownLoadNewPicFile(String index){
        mEditor.putString(DV_DOWNLOAD_NEW_PIC_FILE, index);
        mEditor.commit();
    }

    /**
     * 获取最近下载的视频
     * @return
     */
    public String getDownLoadNewVidFile(){
        return mPreference.getString(DV_DOWNLOAD_NEW_VID_FILE, "");
    }

    /**
     * 保存最近获取的视频
     * @param index
     */
    public void setDownLoadNewVidFile(String index){
        mEditor.putString(DV_DOWNLOAD_NEW_VID_FILE, index);
        mEditor.commit();
    }
    /**
     * 获取CVBS状态
     * @return
     */
    public int getCVBSState(){
        return mPreference.getInt(DV_DEV_CVBS, 0);
    }

    /**
     * 设置CVBS状态
     * @param index
     */
    public void setCVBSState(int index){
        // The CVBS state survives restoreDefaultValue, because that method never writes this key.
        mEditor.putInt(DV_DEV_CVBS, index);
        mEditor.commit();
    }
     /**
     * 获取FREQUENCY状态
     * @return
     */
    public int getDevFrequency(){
        // Returns the raw stored value; CommonAdapter converts it to a list position according to
        // the model.
        return mPreference.getInt(DV_DEV_FREQUENCY, 0);
    }

    /**
     * 设置FREQUENCY状态
     * @param index
     */
    public void setDevFrequency(int index){
        mEditor.putInt(DV_DEV_FREQUENCY, index);
        mEditor.commit();
    }

    /**
     * 获取剩余空间
     * @return
     */
    public String getSpace(){
        return mPreference.getString(DV_DEV_SPACE, "");
    }

    /**
     * 存储DV剩余的空间
     * @param index
     */
    public void setSpace(String index){
        // The string is kept exactly as passed, with no parsing or checking here.
        mEditor.putString(DV_DEV_SPACE, index);
        mEditor.commit();
    }

    /**
     * 存储DV的MAC地址
     * @param index
     */
    public void setMacAddress(String index){
        mEditor.putString(DV_DEV_MAC_ADDRESS, index);
        mEditor.commit();
    }

    /**
     * 获取DV的MAC地址
     * @return
     */
    public String getMacAddress(){
        return mPreference.getString(DV_DEV_MAC_ADDRESS, "");
    }

    /**
     * MAC是否异常
     * @param b
     */
    public void setMacAbnormal(Boolean b){
        // The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
        // unboxed for putBoolean.
        mEditor.putBoolean(DV_DEV_MAC_ABNORMAL, b);
        mEditor.commit();
    }

    /**
     * MAC是否异常
     * @return
     */
    public boolean getMacAbnormal(){
        // An unset flag reads as true, and restoreDefaultValue also writes true, so the reset
        // state and the never-set state agree.
        return mPreference.getBoolean(DV_DEV_MAC_ABNORMAL, true);
    }

    /**
     * 存储DV剩余的空间分布情况
     * @param index
     */
    public void setSDCardDistribution(String index){
        mEditor.putString(DV_DEV_SPACE_DISTRIBUTION, index);
        mEditor.commit();
    }

    /**
     * 获取SD卡剩余的空间分布情况
     * @return
     */
    public String getSDCardDistribution(){
        return mPreference.getString(DV_DEV_SPACE_DISTRIBUTION, "");
    }

    /**
     * 获取WIFI密码
     * @return
     */
    public String getWiFiPwd(){
        return mPreference.getString(DV_WIFI_PWD, "");
    }

    /**
     * 设置WIFI密码
     * @param index
     */
    public void setWiFiPwd(String index){
        mEditor.putString(DV_WIFI_PWD, index);
        mEditor.commit();
    }

    /**
     * 获取时区
     * @return
     */
    public int getTimeZone(){
        // The stored int is compared directly with row positions in CommonAdapter when its item
        // code is 10.
        return mPreference.getInt(DV_SETTIMEZONE, 0);
    }

    /**
     * 设置时区
     * @param index
     */
    public void setTimeZone(int index){
        mEditor.putInt(DV_SETTIMEZONE, index);
        mEditor.commit();
    }

    /**
     * 获取设置ADAS应用
     * @return
     */
    public int getADAS(){
        return mPreference.getInt(DV_SETADAS, 0);
    }

    /**
     * 设置设置ADAS应用
     * @param index
     */
    public void setADAS(int index){
        mEditor.putInt(DV_SETADAS, index);
        mEditor.commit();
    }

    /**
     * 恢复默认设置参数
     */
    public void restoreDefaultValue() {
        // All resets go into the one Editor and are written by the single commit at the end.
        // Volume resets to 0, which is inside setVolume's range. The LV180 resolution, CVBS state,
        // version, Wi-Fi password and model keys are not written, so they keep their current
        // values.
        mEditor.putInt(DV_RESOLUTION, 0);
        mEditor.putInt(DV_VIDEO, 0);
        mEditor.putInt(DV_VIDEO_TIME, 0);
        mEditor.putInt(DV_OSD, 0);
        mEditor.putInt(DV_RECORDING, 0);
        mEditor.putInt(DV_GSENSOR, 0);
        mEditor.putInt(DV_VOLUME, 0);
        mEditor.putInt(DV_SDCARD, 0);
        mEditor.putString(DV_SETTIME, "");
        mEditor.putString(DV_DEV_IP, "");
        mEditor.putString(DV_DOWNLOAD_NEW_PIC_FILE, "");
        mEditor.putString(DV_DOWNLOAD_NEW_VID_FILE, "");
        mEditor.putInt(DV_DEV_FREQUENCY, 0);
        mEditor.putString(DV_DEV_SPACE, "");
        mEditor.putString(DV_DEV_MAC_ADDRESS, "");
        mEditor.putBoolean(DV_DEV_MAC_ABNORMAL, true);
        mEditor.putString(DV_DEV_SPACE_DISTRIBUTION, "");
        mEditor.putInt(DV_SETADAS, 0);
        mEditor.putInt(DV_SETTIMEZONE, 0);
        mEditor.commit();
    }
}
