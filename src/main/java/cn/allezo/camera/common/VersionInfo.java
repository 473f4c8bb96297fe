/*
 * Read-only version record whose fields only reflection fills; it is Serializable with a fixed
 * serialVersionUID, so it can be written whole as a Java object.
 */
package cn.allezo.camera.common;

import java.io.Serializable;

/**
 * 应用版本信息，version_size 为字节数
 */
public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String version;
	private String version_url;
	private String version_size;
	private String description;

	public String getVersion() {
		return version;
	}

	public String getVersion_url() {
		return version_url;
	}

	public String getVersion_size() {
		return version_size;
	}

	public String getDescription() {
		return description;
	}
}
