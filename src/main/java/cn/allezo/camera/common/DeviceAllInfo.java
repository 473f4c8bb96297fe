/*
 * Gson fills a list of these in callWebserviceDevice; with no accessors, only reflection reads
 * them.
 */
package cn.allezo.camera.common;

/**
 * 用户绑定的设备及绑定信息
 */
public class DeviceAllInfo {

	private String user_id;
	private String device_id;
	private String device_name;
	private String hx_main_id;
	private String hx_other_id;
}
