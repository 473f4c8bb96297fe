/*
 * Review of a file. file_id, user_id and content are set by callers; date and user_image have only
 * getters, so they come from reflection; user_name can be both set and read.
 */
package cn.allezo.camera.common;

/**
 * 评论
 */
public class FileReview {

	private String file_id;
	private String user_id;
	private String user_name;
	private String user_image;
	private String content;
	private String date;

	public void setFile_id(String file_id) {
		this.file_id = file_id;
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

	public String getUser_image() {
		return user_image;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}
}
