// Stand-in for the Youku player SDK's YoukuPlayerBaseConfiguration (repackaged here; no registry serves it):
// the application-wide player settings the app supplies.
package cn.allezo.camera.youku.player;

import android.app.Activity;
import android.content.Context;

public abstract class YoukuPlayerBaseConfiguration {
	protected final Context context;

	public YoukuPlayerBaseConfiguration(Context context) {
		this.context = context;
	}

	public abstract Class<? extends Activity> getCachingActivityClass();

	public abstract Class<? extends Activity> getCachedActivityClass();

	public abstract String configDownloadPath();
}
