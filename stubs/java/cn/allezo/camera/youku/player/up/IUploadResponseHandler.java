// Stand-in for the Youku uploader SDK's IUploadResponseHandler (com.youku.uploader, repackaged here; no registry
// serves it): what YoukuUploader reports, on the main thread.
package cn.allezo.camera.youku.player.up;

import org.json.JSONObject;

public interface IUploadResponseHandler {
	void onStart();

	void onProgressUpdate(int percent);

	void onSuccess(JSONObject response);

	void onFailure(JSONObject errorResponse);

	void onFinished();
}
