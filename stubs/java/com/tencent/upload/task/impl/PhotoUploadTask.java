// Stand-in for com.tencent.upload.task.impl.PhotoUploadTask of Tencent's 万象优图 Android upload SDK (no registry
// serves it): a picture to upload, its bucket and file id, and who hears about it.
package com.tencent.upload.task.impl;

import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;

public class PhotoUploadTask implements ITask {
	private final String mFilePath;
	private final IUploadTaskListener mListener;
	private String mBucket;
	private String mFileId;

	public PhotoUploadTask(String filePath, IUploadTaskListener listener) {
		mFilePath = filePath;
		mListener = listener;
	}

	public void setBucket(String bucket) {
		mBucket = bucket;
	}

	public void setFileId(String fileId) {
		mFileId = fileId;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getBucket() {
		return mBucket;
	}

	public String getFileId() {
		return mFileId;
	}

	public IUploadTaskListener getListener() {
		return mListener;
	}
}
