/*
 * Client-side wrapper that turns each app action (SMS codes, sign-up, login, avatar upload and
 * download, device binding, file records, reviews, likes, play counts, friends, rankings, version
 * lookup) into one named remote operation sent through WebserviceServer. Each method builds two
 * lists, parameter names and values, that are paired by position, and hands them over with the
 * operation name; objects are first turned into JSON strings with Gson. No state is kept between
 * calls, and each call creates a new WebserviceServer. Five call variants are used: callWebservice
 * and callWebserviceNo with String values, callWebserviceNew with Object values so ints go as is,
 * and callWebserviceUserApp and callWebserviceDevice, which return typed lists.
 */
package cn.allezo.camera.webservice;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Base64;

import cn.allezo.camera.common.Device;
import cn.allezo.camera.common.DeviceAllInfo;
import cn.allezo.camera.common.DeviceBound;
import cn.allezo.camera.common.FileGood;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.common.FileReview;
import cn.allezo.camera.common.FriendApp;
import cn.allezo.camera.common.UserApp;
import cn.allezo.camera.common.WebserviceServer;
import cn.allezo.camera.utils.Logger;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class WebwerviceClient {
	/**
	 * Used only as the log tag for the size message in uploadImage.
	 */
	private final String TAG="WebwerviceClient";
	/**
	 * For any flag other than "2" this costs two remote calls, findUserApp and then
	 * createMessageSeq. If the account already exists it returns "2" without sending, so callers
	 * must tell "2" apart from the server's reply.
	 */
	public String createMessageSeq(String phone,String send_date,String flag){
		WebserviceServer webserviceServer=new WebserviceServer();
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		// Names and values are matched by index, so the order here must match the order of the
		// value.add calls below; the same holds in every method of this class.
		para.add("phone");
		para.add("send_date");
		
		value.add(phone);
		value.add(send_date);
		//若是修改密码
		if("2".equals(flag))
		return webserviceServer.callWebservice("createMessageSeq", para, value);
		//否则验证该账户是否已经被注册
		else if(this.findUserApp(phone)==null)
		return webserviceServer.callWebservice("createMessageSeq", para, value);
		else 
			return "2";
		
	}
	
	/**
	 * The code the user typed and the caller's date string are passed through unchanged, and the
	 * server's reply string is returned as is.
	 */
	public String validMessageSeq(String phone,String messageSeq,String now_date){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		para.add("phone");
		para.add("messageSeq");
		para.add("now_date");
		
		value.add(phone);
		value.add(messageSeq);
		value.add(now_date);
		String result=new WebserviceServer().callWebservice("validMessageSeq", para, value);
		return result;
	}
	/**
	 * @Description:注册用户
	 */
	public String insertUserApp(UserApp userApp){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		Gson gson=new Gson();
		// The whole UserApp object travels as one JSON string under the single parameter name
		// userAppJson.
		String dataJson=gson.toJson(userApp);
		
		para.add("userAppJson");
		
		value.add(dataJson);
		
		String result=new WebserviceServer().callWebservice("insertUserApp", para, value);
		return result;
	}
	
	/**
	 * Returns the raw reply string; this method does not parse or check it.
	 */
	public String login(String user_id,String password,String device_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();

		para.add("user_id");
		para.add("password");
		para.add("device_id");
		
		value.add(user_id);
		value.add(password);
		value.add(device_id);
		
		String result=new WebserviceServer().callWebservice("login", para, value);
		return result;
	}
	
	/**
	 * 退出登录
	 * */
	public void loginOut(String user_id,String device_id) throws IOException, XmlPullParserException{
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();

		para.add("user_id");
		para.add("device_id");
		
		value.add(user_id);
		value.add(device_id);
		// No reply is read. The method declares IOException and XmlPullParserException, so callers
		// must handle them.
		new WebserviceServer().callWebserviceNo("loginOut", para, value);
	}
	
	/**
	 * 上传头像
	 * */
	public String uploadImage(String filename,String  uesr_id,Bitmap bitmap) {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		// The first JPEG encode at quality 85 is done only to measure the byte size that drives
		// the scale factor below.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		// Scaling both sides by s scales the pixel area by s², hence the square root. It aims the
		// area at 80*256 = 20480 bytes' worth. Example: a 81920-byte first encode gives
		// sqrt(20480/81920) = 0.5, halving width and height. A first encode under 20480 bytes
		// gives s above 1 and enlarges the bitmap.
		float scal=(float) Math.sqrt(80*256.0f / baos.toByteArray().length);
		Matrix matrix=new Matrix();
		matrix.setScale(scal, scal);
		Bitmap bitmapScle=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// The stream is reset so the next length counts only the new JPEG and not the earlier
		// bytes.
		baos.reset();
		bitmapScle.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		// Each pass shrinks the current bitmap by 10% per side until the JPEG is at most 32*256 =
		// 8192 bytes. setScale replaces the earlier scale rather than compounding it, so each pass
		// applies exactly 0.9 to the already-reduced bitmap.
		while (baos.toByteArray().length>32*256) {
			matrix.setScale(0.9f, 0.9f);
			bitmapScle=Bitmap.createBitmap(bitmapScle, 0, 0, bitmapScle.getWidth(),bitmapScle.getHeight(), matrix, true);
			baos.reset();
			bitmapScle.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		}
		Logger.d(TAG, "ByteArraylength is:"+baos.toByteArray().length);
		// NO_WRAP leaves out line breaks, so the whole image becomes one unbroken string value for
		// the "image" parameter.
		String uploadBuffer=new String(Base64.encode(baos.toByteArray(), Base64.NO_WRAP));
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		
		para.add("filename");
		para.add("image");
		// The user id argument is sent under the parameter name "phone".
		para.add("phone");
		
		value.add(filename);
		value.add(uploadBuffer);
		value.add(uesr_id);
		
		String result=new WebserviceServer().callWebservice("uploadImage",para, value);
		return result;
	}
	
	
	/**
	 * @Description: 下载用户头像
	 */
	public String downloadImage(String  user_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		para.add("user_id");
		value.add(user_id);
		
		String result=new WebserviceServer().callWebservice("downloadImage",para, value);
		return result;
	}
	
	/**
	 * 根据帐户名查找用户信息
	 */
	public UserApp findUserApp(String user_id){
		Gson gson=new Gson();
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		para.add("user_id");
		value.add(user_id);
		String result=new WebserviceServer().callWebservice("findUserNameByUserId", para, value);
		// Gson returns null for a null or empty reply, and createMessageSeq reads that as "not
		// registered". A reply that is not valid JSON makes fromJson throw instead.
		UserApp useApp=gson.fromJson(result, UserApp.class);
		return useApp;
	}
	
	/**
	 * 绑定头盔，同时也要绑定用户
	 * */
	public String insertDevice(Device device,UserApp userApp){
		// The binding record is built from the two arguments. hx_main_id is the user id, and
		// hx_other_id is user id followed by device id; for example "u1" and "d9" give "u1d9".
		DeviceBound deviceBound=new DeviceBound();
		deviceBound.setUser_id(userApp.getUser_id());
		deviceBound.setDevice_id(device.getDevice_id());
		deviceBound.setDevice_name(device.getDevice_name());
		deviceBound.setHx_main_id(userApp.getUser_id());
		deviceBound.setHx_other_id(userApp.getUser_id()+device.getDevice_id());
		
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		Gson gson=new Gson();
		String deviceJson=gson.toJson(device);
		String userAppJson=gson.toJson(userApp);
		String deviceBoundJson=gson.toJson(deviceBound);
		
		// The device, the user and the derived binding go out together in one call, as three
		// separate JSON parameters.
		para.add("deviceJson");
		para.add("userAppJson");
		para.add("deviceBoundJson");
		
		value.add(deviceJson);
		value.add(userAppJson);
		value.add(deviceBoundJson);
		
		String result=new WebserviceServer().callWebservice("insertDevice", para, value);
		return result;
	}

	/**
	 * Unlike insertDevice, which builds its DeviceBound itself, this sends a binding the caller
	 * has already filled in.
	 */
	public String deviceBound(DeviceBound deviceBound){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		Gson gson=new Gson();
		String dataJson=gson.toJson(deviceBound);
		
		para.add("deviceBoundJson");
		
		value.add(dataJson);
		
		String result=new WebserviceServer().callWebservice("deviceBound", para, value);
		return result;
		
	}
	/**
	 * 插入文件
	 */
	public String insertFileRecord(FileRecord fileRecord){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		Gson gson=new Gson();
		String dataJson=gson.toJson(fileRecord);
		
		para.add("fileRecordJson");
		
		value.add(dataJson);
		
		String result=new WebserviceServer().callWebservice("insertFileRecord", para, value);
		return result;
	}
	
	public String insertFileReview(FileReview fileReview){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		Gson gson=new Gson();
		String dataJson=gson.toJson(fileReview);
		
		para.add("fileReviewJson");
		
		value.add(dataJson);
		
		String result=new WebserviceServer().callWebservice("insertFileReview", para, value);
		return result;
	}
	
	/**
	 * 添加好友
	 * */
	public String insertFriendApp(FriendApp friendApp){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		Gson gson=new Gson();
		String dataJson=gson.toJson(friendApp);
		
		para.add("friendAppJson");
		
		value.add(dataJson);
		
		String result=new WebserviceServer().callWebservice("insertFriendApp", para, value);
		return result;
	}
	
	/**
	 * 查找好友
	 * */
	public List<UserApp> findFriendApp(String user_id){
		List<String> para=new ArrayList<>();
		// Values are held as Object because callWebserviceUserApp takes an Object list; its reply
		// comes back already as a list of UserApp.
		List<Object> value=new ArrayList<>();

		para.add("user_id");
		
		value.add(user_id);
		
		List<UserApp> result=new WebserviceServer().callWebserviceUserApp("findFriendApp", para, value);
		return result;
	}
	
	/**
	 * 查找用户的所有头盔
	 * */
	public List<DeviceAllInfo> findMyDevice(String user_id){
		List<String> para=new ArrayList<>();
		List<Object> value=new ArrayList<>();

		para.add("user_id");
		
		value.add(user_id);
		
		// The reply is returned directly as a typed list of DeviceAllInfo; no JSON parsing happens
		// in this class.
		List<DeviceAllInfo> result=new WebserviceServer().callWebserviceDevice("findMyDevice", para, value);
		return result;
	}
	

	
	/**
	 * 查找头盔文件评论
	 * */
	public String findFileReview(String  file_id,int pageNumber,int count){
		List<String> para=new ArrayList<>();
		List<Object> value=new ArrayList<>();

		para.add("file_id");
		// The argument pageNumber is sent under the name "pageNum", and the ints are boxed, not
		// turned into text, because callWebserviceNew takes Object values.
		para.add("pageNum");
		para.add("count");
		
		value.add(file_id);
		value.add(pageNumber);
		value.add(count);
		
		String result=new WebserviceServer().callWebserviceNew("findFileReview", para, value);
		return result;
	}
	
	/**
	 * 修改密码
	 * */
	public String updatePassWord(String user_id,String user_password){
		// The new password is sent as given. Nothing here hashes or checks it.
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();

		para.add("user_id");
		para.add("user_password");
		
		value.add(user_id);
		value.add(user_password);
		
		String result=new WebserviceServer().callWebservice("updatePassWord", para, value);
		return result;
	}
	
	/**
	 * 修改用户名
	 * */
	public String updateUserName(String user_id,String user_name){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();

		para.add("user_id");
		para.add("user_name");
		
		value.add(user_id);
		value.add(user_name);
		
		String result=new WebserviceServer().callWebservice("updateUserName", para, value);
		return result;
	}
	

	/**
	 * 查找所有文件
	 * */
	public String findAllFile(String file_type,String orderBy,int pageNum,int count,String now_date){
		List<String> para=new ArrayList<>();
		List<Object> value=new ArrayList<>();

		para.add("fileType");
		para.add("orderBy");
		para.add("pageNum");
		para.add("count");
		para.add("now_date");
		
		value.add(file_type);
		value.add(orderBy);
		value.add(pageNum);
		value.add(count);
		value.add(now_date);
		
		String res=new WebserviceServer().callWebserviceNew("findAllFile", para, value);
		String result=null;
		// An empty reply is turned into null, so callers only need one null check for "no data".
		if (res!=null&&!"".equals(res)) {
			result=res;
		}
		return result;
	}
	
	/**
	 * 查找所有文件（新接口）
	 * */
	public String findAllFileNew(String file_type,String orderBy,int pageNum,int count,String now_date){
		List<String> para=new ArrayList<>();
		List<Object> value=new ArrayList<>();

		para.add("fileType");
		para.add("orderBy");
		para.add("pageNum");
		para.add("count");
		para.add("now_date");
		
		value.add(file_type);
		value.add(orderBy);
		value.add(pageNum);
		value.add(count);
		value.add(now_date);
		
		// Same parameters and empty-to-null rule as findAllFile; only the operation name differs.
		String res=new WebserviceServer().callWebserviceNew("findAllFileNew", para, value);
		String result=null;
		if (res!=null&&!"".equals(res)) {
			result=res;
		}
		return result;
	}
	
	/**
	 * 查找我的文件
	 * */
	public String findMyFile(String file_type,String orderBy,String user_id,int pageNum,int count){
		List<String> para=new ArrayList<>();
		List<Object> value=new ArrayList<>();

		para.add("fileType");
		para.add("orderBy");
		para.add("user_id");
		para.add("pageNum");
		para.add("count");
		
		value.add(file_type);
		value.add(orderBy);
		value.add(user_id);
		value.add(pageNum);
		value.add(count);
		
		String res=new WebserviceServer().callWebserviceNew("findMyFile", para, value);
		String result=null;
		// As in findAllFile, an empty reply becomes null.
		if (res!=null&&!"".equals(res)) {
			result=res;
		}
		return result;
	}
	
	
	/**
	 * 查找好友在线
	 * */
	public String findFriendAppState(String friend_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();

		para.add("friend_id");
		
		value.add(friend_id);
		
		// The server's status string is returned unchanged; this method does not read it.
		String result=new WebserviceServer().callWebservice("findFriendAppState", para, value);
		return result;
	}
	
	/**
	 * 解绑头盔
	 * */
	public String deleteDeviceBound(String device_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		// Only the device id is sent, so the binding is identified by device and not by user.
		para.add("device_id");
		value.add(device_id);
		String result=new WebserviceServer().callWebservice("deleteDeviceBound", para, value);
		return result;
	}
	
	/**
	 * 删除好友
	 * */
	public String deleteFriendApp(String user_id,String friend_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		para.add("user_id");
		para.add("friend_id");
		value.add(user_id);
		value.add(friend_id);
		String result=new WebserviceServer().callWebservice("deleteFriendApp", para, value);
		return result;
	}
	
	/**
	 * 保存头盔配置信息
	 */
	public String updateDeviceInfo(Device device){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		Gson gson=new Gson();
		String dataJson=gson.toJson(device);
		
		para.add("deviceJson");
		
		value.add(dataJson);
		
		// The full Device object is serialized, so every field it holds is sent, whether or not
		// the caller changed it.
		String result=new WebserviceServer().callWebservice("updateDeviceInfo", para, value);
		return result;
	}
	
	/**
	 * 修改头盔名字
	 * */
	public String updateDeviceName(String device_id,String name){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();

		para.add("device_id");
		para.add("name");
		
		value.add(device_id);
		value.add(name);
		
		String result=new WebserviceServer().callWebservice("updateDeviceName", para, value);
		return result;
	}

	/**
	 * 删除文件
	 * */
	public String deleteFileRecord(String file_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		para.add("file_id");
		value.add(file_id);
		
		String result=new WebserviceServer().callWebservice("deleteFileRecord", para, value);
		return result;
		
	}
	
	/**
	 * 查找点赞数量
	 * */
	public long findFileGoodCount(String file_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		para.add("file_id");
		value.add(file_id);
		
		String result=new WebserviceServer().callWebservice("findFileGoodCount", para, value);
		// A null or empty reply gives 0. Otherwise Integer.parseInt is used and the int is widened
		// to long, so text that is not a number or lies outside int range throws
		// NumberFormatException.
		long count=0l;
		if (result!=null&&!"".equals(result)) {
			count=Integer.parseInt(result);
		}
		return count;
	}
	
	/**
	 * 添加点赞数量
	 * */
	public String insertFileGood(String file_id,String user_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		// Only file_id and user_id are set; any other FileGood fields keep their defaults in the
		// JSON.
		FileGood fileGood=new FileGood();
		fileGood.setFile_id(file_id);
		fileGood.setUser_id(user_id);
		Gson gson=new Gson();
		String dataJson=gson.toJson(fileGood);
		para.add("fileGoodJson");
		value.add(dataJson);
		
		String result=new WebserviceServer().callWebservice("insertFileGood", para, value);
		return result;
	}
	
	/**
	 * 添加播放量
	 * */
	public void addPlayNum(String file_id) throws IOException, XmlPullParserException{
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		para.add("file_id");
		value.add(file_id);
		
		// Fire-and-forget like loginOut; the reply is ignored and the declared checked exceptions
		// pass up to the caller.
		new WebserviceServer().callWebserviceNo("addPlayNum", para, value);
	}
	
	/**
	 * 查找播放量
	 * */
	public long findPlayNum(String file_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		para.add("file_id");
		value.add(file_id);
		
		String result=new WebserviceServer().callWebservice("findPlayNum", para, value);
		// Same parsing rule as findFileGoodCount: empty means 0, and parsing goes through int
		// before widening to long.
		long count=0l;
		if (result!=null&&!"".equals(result)) {
			count=Integer.parseInt(result);
		}
		return count;
	}
	
	/**
	 * 验证是否点过赞
	 * */
	public String validFileGood(String file_id,String user_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		para.add("file_id");
		para.add("user_id");
		value.add(file_id);
		value.add(user_id);
		String result=new WebserviceServer().callWebservice("validFileGood", para, value);
		return result;
	}
	
	/**
	 * 查找文件播放量排名
	 * */
	public String findFileRanking(int pageNum,int count){
		List<String> para=new ArrayList<>();
		List<Object> value=new ArrayList<>();
		para.add("pageNum");
		para.add("count");
		// Page number and page size are sent as Integer objects through callWebserviceNew, as in
		// the other paged queries.
		value.add(pageNum);
		value.add(count);
		
		String result=new WebserviceServer().callWebserviceNew("findFileRanking", para, value);
		return result;
	}
	
	
	/**
	 * 修改文件记录
	 */
	public String updateFileRecord(FileRecord fileRecord){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		Gson gson=new Gson();
		// Sent under the same fileRecordJson name as insertFileRecord; only the operation name
		// tells the server which action to take.
		String dataJson=gson.toJson(fileRecord);
		para.add("fileRecordJson");
		value.add(dataJson);
		
		String result=new WebserviceServer().callWebservice("updateFileRecord", para, value);
		return result;
	}
	
	/**
	 * 查找我的排名
	 * */
	public String findMyFileRanking(String user_id){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		para.add("user_id");
		value.add(user_id);
		
		String result=new WebserviceServer().callWebservice("findMyFileRanking", para, value);
		return result;
	}
	
	
	/**
	 * 查找敏感字符
	 */
	public String findSentiveStr()
	{
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();
		// No arguments are sent, so the operation name alone selects what comes back.
		String result=new WebserviceServer().callWebservice("findSentiveStr", null, null);
		return result;
	}
	
	/**
	 * 查找版本信息
	 * */
	public String findVersion(String type_code,String client_id,String old_version){
		List<String> para=new ArrayList<>();
		List<String> value=new ArrayList<>();	
		// The client's current version goes along with the type and client ids; the reply string
		// is returned without being parsed.
		para.add("type_code");
		para.add("client_id");
		para.add("old_version");
		value.add(type_code);
		value.add(client_id);
		value.add(old_version);
		
		String result=new WebserviceServer().callWebservice("findVersion", para, value);
		return result;
	}
	
}
