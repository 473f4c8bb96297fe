/*
 * user_name and image can only be filled by reflection, while rangking also has a setter, so it
 * can be changed after loading.
 */
package cn.allezo.camera.common;

/**
 * 分享排行
 */
public class FileRanking {

	private String user_name;
	private String image;
	private int rangking;

	public String getUser_name() {
		return user_name;
	}

	public String getImage() {
		return image;
	}

	public int getRangking() {
		return rangking;
	}

	public void setRangking(int rangking) {
		this.rangking = rangking;
	}
}
