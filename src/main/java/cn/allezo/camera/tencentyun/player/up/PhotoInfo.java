/*
 * Holds five strings for one picture: a pid, a name, the full-size uri, a name stored as
 * photo_username, and a thumbnail uri. The constructor takes them in that order. Each field then
 * has a plain getter and setter that do no checks, so any value may be null or empty. toString
 * builds a one-line bracketed summary for logging.
 */
package cn.allezo.camera.tencentyun.player.up;

/**
 * 图片信息实体类 。
 * 
 */
public class PhotoInfo {

	private static final String TAG = PhotoInfo.class.getSimpleName();

	/**
	 * 图片PID.
	 */
	private String photo_pid;

	/**
	 * 图片名字.
	 */
	private String photo_name;

	/**
	 * 图片uri(服务器端大图外链访问地址).
	 */
	private String photo_uri;

	/**
	 * 图片缩列图名字.
	 */
	private String photo_username;

	/**
	 * 图片缩列图Uri(服务器端小图外链访问地址).
	 */
	private String photo_thumbnail;

	/**
	 * 图片实体类的构造方法 。
	 * 
	 * @param id
	 *            photo id
	 * @param name
	 *            photo name
	 * @param uri
	 *            photo uri
	 * @param username
	 *            thumbnail name
	 * @param thumbnail
	 *            thumbnail uri
	 */
	public PhotoInfo(String id, String name, String uri, String username,
			String thumbnail) {
		super();

		this.photo_pid = id;
		this.photo_name = name;
		this.photo_uri = uri;
		this.photo_username = username;
		this.photo_thumbnail = thumbnail;
	}

	public String getPhoto_pid() {
		return photo_pid;
	}

	public void setPhoto_pid(String id) {
		this.photo_pid = id;
	}

	public String getPhoto_name() {
		return photo_name;
	}

	public void setPhoto_name(String name) {
		this.photo_name = name;
	}

	public String getPhoto_uri() {
		return photo_uri;
	}

	public void setPhoto_uri(String uri) {
		this.photo_uri = uri;
	}

	public String getPhoto_username() {
		return photo_username;
	}

	public void setPhoto_username(String username) {
		this.photo_username = username;
	}

	public String getPhoto_thumbnail() {
		return photo_thumbnail;
	}

	public void setPhoto_thumbnail(String thumbnail) {
		this.photo_thumbnail = thumbnail;
	}

	@Override
	public String toString() {
		// Fields are joined with string concatenation, so a null field prints as the text null
		// instead of failing; the output starts with "PhotoInfo [  photo_pid=".
		StringBuilder strBuild = new StringBuilder();
		strBuild.append("PhotoInfo [ ");
		strBuild.append(" photo_pid=" + photo_pid);
		strBuild.append(", photo_name=" + photo_name);
		strBuild.append(", photo_uri=" + photo_uri);
		strBuild.append(", photo_username=" + photo_username);
		strBuild.append("]");
		return strBuild.toString();
	}
}
