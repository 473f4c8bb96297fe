/*
 * Gives the upload account's client id, client secret, user name, password and refresh token
 * through static getters. Each is a fixed string constant that nothing here reads from elsewhere
 * or changes at run time.
 */
package cn.allezo.camera.youku.player.up;

/**
 * The app's Youku account settings: the open-platform client of the app and the account its
 * videos are uploaded to. Placeholder values; the real ones come with the app's registration.
 */
public class YouKuUpload {
	private static final String CLIENT_ID = "YOUR_YOUKU_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_YOUKU_CLIENT_SECRET";
	private static final String USERNAME = "YOUR_YOUKU_USERNAME";
	private static final String PASSWORD = "YOUR_YOUKU_PASSWORD";
	private static final String REFRESH_TOKEN = "YOUR_YOUKU_REFRESH_TOKEN";

	public static String getCLIENT_ID() {
		return CLIENT_ID;
	}

	public static String getCLIENT_SECRET() {
		return CLIENT_SECRET;
	}

	public static String getUsername() {
		return USERNAME;
	}

	public static String getPassword() {
		return PASSWORD;
	}

	public static String getRefreshToken() {
		return REFRESH_TOKEN;
	}
}
