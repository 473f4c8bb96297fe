/*
 * Holds one album file's name, path, date, time, grid section and selection flag, and doubles as
 * the Comparator that sorts these entries newest first by their dateSequence text.
 */
package cn.allezo.camera.album.entity;

import java.util.Comparator;

/**
 * 本地相册文件；作为 Comparator 按 dateSequence 新的在前
 */
public class FileEntity implements Comparator<FileEntity> {

	/** A file name the album lists: "prefix_YYYYMMDD..._HHMMSS...", the date and time the grids parse. */
	public static final String DATED_NAME = "[^_]*_\\d{8}.*_\\d{6}[^_]*";

	private String name;
	private String filepath;
	private String date;
	private String fileTime;
	private String dateSequence;
	private int section;
	private boolean select;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFileTime() {
		return fileTime;
	}

	public void setFileTime(String fileTime) {
		this.fileTime = fileTime;
	}

	public void setDateSequence(String dateSequence) {
		this.dateSequence = dateSequence;
	}

	public int getSection() {
		return section;
	}

	public void setSection(int section) {
		this.section = section;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	@Override
	public int compare(FileEntity lhs, FileEntity rhs) {
		// Compares rhs to lhs, so larger sequences come first: with sequences "b" and "a",
		// compare(a, b) is positive and a sorts after b. The comparison is by character, so
		// sequences must share one length and format to sort by time.
		return rhs.dateSequence.compareTo(lhs.dateSequence);
	}
}
