/*
 * Holds user_id and friend_id with no accessors, so only reflection reaches them.
 */
package cn.allezo.camera.common;

/**
 * 好友关系
 */
public class FriendApp {

	private String user_id;
	private String friend_id;
}
