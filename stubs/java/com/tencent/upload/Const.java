// Stand-in for com.tencent.upload.Const of Tencent's 万象优图 (Wanxiang Youtu) Android upload SDK (no registry
// serves it): the server environment names.
package com.tencent.upload;

public class Const {
	public enum ServerEnv {
		NORMAL
	}
}
