/*
 * Gson builds a list of these in callWebserviceUserApp. phone, hx_main_id and user_password have
 * setters only, so nothing here reads them back; user_id and user_name can be both read and
 * written.
 */
package cn.allezo.camera.common;

/**
 * 用户信息（JSON 键即字段名）
 */
public class UserApp {

	private String user_id;
	private String user_name;
	private String phone;
	private String hx_main_id;
	private String user_password;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setHx_main_id(String hx_main_id) {
		this.hx_main_id = hx_main_id;
	}

	public void setUser_password(String user_password) {
		this.user_password = user_password;
	}
}
