// Stand-in for com.tencent.upload.task.ITask of Tencent's 万象优图 Android upload SDK (no registry serves it):
// an upload task and the states it reports.
package com.tencent.upload.task;

public interface ITask {
	enum TaskState {
		SENDING, SUCCEED, FAILED
	}
}
