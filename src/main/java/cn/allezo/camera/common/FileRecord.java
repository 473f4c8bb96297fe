/*
 * Serializable record of one shared file, with text fields and two counters. Fields that have only
 * a getter (date, user_name, user_image, play_num and both counts) can only be filled by
 * reflection. Those with only a setter (video_id, file_name, file_type, published, link, user_id)
 * can only be read back that way.
 */
package cn.allezo.camera.common;

import java.io.Serializable;

/**
 * 分享的图片或视频记录；视频的 file_id 即优酷视频 id
 */
public class FileRecord implements Serializable {

	/**
	 * Kept fixed so a record written with this class reads back as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String file_id;
	private String video_id;
	private String title;
	private String file_name;
	private String file_type;
	private String published;
	private String date;
	private String description;
	private String url;
	private String link;
	private String thumjbnail;
	private String user_id;
	private String user_name;
	private String user_image;
	private String state;
	private String play_num;
	/**
	 * Both counts are longs that stay 0 when the source has no value for them, while absent String
	 * fields stay null.
	 */
	private long comment_count;
	private long up_count;

	public String getFile_id() {
		return file_id;
	}

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public void setVideo_id(String video_id) {
		this.video_id = video_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public void setFile_type(String file_type) {
		this.file_type = file_type;
	}

	public void setPublished(String published) {
		this.published = published;
	}

	public String getDate() {
		return date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getThumjbnail() {
		return thumjbnail;
	}

	public void setThumjbnail(String thumjbnail) {
		this.thumjbnail = thumjbnail;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getUser_image() {
		return user_image;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPlay_num() {
		return play_num;
	}

	public long getComment_count() {
		return comment_count;
	}

	public long getUp_count() {
		return up_count;
	}
}
