// Stand-in for com.tencent.upload.task.data.FileInfo of Tencent's 万象优图 Android upload SDK (no registry serves
// it): the stored picture's id and address.
package com.tencent.upload.task.data;

public class FileInfo {
	public String fileId;
	public String url;
}
