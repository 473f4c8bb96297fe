// Stand-in for com.tencent.upload.task.IUploadTaskListener of Tencent's 万象优图 Android upload SDK (no registry
// serves it): what an upload reports, on the main thread.
package com.tencent.upload.task;

import com.tencent.upload.task.data.FileInfo;

public interface IUploadTaskListener {
	void onUploadSucceed(FileInfo result);

	void onUploadStateChange(ITask.TaskState state);

	void onUploadProgress(long totalSize, long uploadedSize);

	void onUploadFailed(int errorCode, String errorMsg);
}
