/*
 * Read-only device id and name; with no setters, only reflection fills them.
 */
package cn.allezo.camera.common;

/**
 * 记录仪设备
 */
public class Device {

	private String device_id;
	private String device_name;

	public String getDevice_id() {
		return device_id;
	}

	public String getDevice_name() {
		return device_name;
	}
}
