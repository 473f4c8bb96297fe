/*
 * Regular-expression checks for the account forms, plus masking of a phone number shown as a user
 * name; Pattern.matches requires each pattern to match the whole input.
 */
package cn.allezo.camera.utils;

import java.util.regex.Pattern;

/**
 * 输入校验
 */
public class ValidatorTool {
	/** 密码：6~16 位字母或数字（R.string.password_regular_expression 是它的说明） */
	private static final String PWD_RULE = "^[A-Za-z0-9]{6,16}$";
	/** 昵称：1~10 位汉字、字母、数字或下划线（R.string.nick_rule 是它的说明） */
	private static final String NICK_RULE = "^[一-龥A-Za-z0-9_]{1,10}$";

	/**
	 * 11 位手机号
	 */
	public static boolean isMobileNO(String mobiles) {
		// The number must start with 1, then a digit from 3 to 9, then nine more digits.
		return Pattern.matches("^1[3-9][0-9]{9}$", mobiles);
	}

	/**
	 * 短信验证码：4~6 位数字
	 */
	public static boolean isVerifyCode(String code) {
		return Pattern.matches("^[0-9]{4,6}$", code);
	}

	public static boolean isPwd(CharSequence pwd) {
		return Pattern.matches(PWD_RULE, pwd);
	}

	public static boolean isNick(String nick) {
		return Pattern.matches(NICK_RULE, nick);
	}

	/**
	 * 手机号中间四位显示为 ****，其他名字原样返回
	 */
	public static String hidPhoneNum(String name) {
		if (name != null && name.matches("^[0-9]{11}$")) {
			// "13912345678" becomes "139" + "****" + "5678"; any other name, null included, is
			// returned as it is.
			return name.substring(0, 3) + "****" + name.substring(7);
		}
		return name;
	}
}
