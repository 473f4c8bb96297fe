/*
 * Mutable holder for one file entry: thumbnail and download URLs, a local path, date and time
 * text, a name, a duration, a section number and a selection flag. endTime can only be set, and
 * the flag is read with getSelect.
 */
package cn.allezo.camera.device.entity;

/**
 * 记录仪上的一个文件
 */
public class GridItem {

	private String iconURL;
	private String downVideoURL;
	private String videoPath;
	private String date;
	private String time;
	private String name;
	private String endTime;
	private String duration;
	/**
	 * Defaults to 0, and select to false, until set, so a fresh item is unselected and in section
	 * 0.
	 */
	private int section;
	private boolean select;

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public String getDownVideoURL() {
		return downVideoURL;
	}

	public void setDownVideoURL(String downVideoURL) {
		this.downVideoURL = downVideoURL;
	}

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public boolean getSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
