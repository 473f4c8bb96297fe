/*
 * Write-only file_id and user_id pair; only reflection can read the values back.
 */
package cn.allezo.camera.common;

/**
 * 点赞记录
 */
public class FileGood {

	private String file_id;
	private String user_id;

	public void setFile_id(String file_id) {
		this.file_id = file_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}
}
