/*
 * Carries one local file's path, name, thumbnail bitmap, size text, time text and type as values
 * set once through the constructor, with only getters to read them.
 */
package cn.allezo.camera.album.entity;

import android.graphics.Bitmap;

/**
 * 待上传的本地文件，fileType 为 "vid" 或 "img"
 */
public class FileInfoEntity {

	private String path;
	private String fileName;
	/**
	 * Holds the bitmap reference passed in; nothing here recycles it.
	 */
	private Bitmap bitmap;
	private String fileSize;
	private String fileTime;
	private String fileType;

	public FileInfoEntity(String path, String fileName, Bitmap bitmap, String fileSize, String fileTime,
			String fileType) {
		this.path = path;
		this.fileName = fileName;
		this.bitmap = bitmap;
		this.fileSize = fileSize;
		this.fileTime = fileTime;
		this.fileType = fileType;
	}

	public String getPath() {
		return path;
	}

	public String getFileName() {
		return fileName;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getFileTime() {
		return fileTime;
	}

	public String getFileType() {
		return fileType;
	}
}
