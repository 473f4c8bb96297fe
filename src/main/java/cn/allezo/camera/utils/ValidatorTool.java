package cn.allezo.camera.utils;

import java.util.regex.Pattern;

import cn.allezo.camera.BaseApplication;
import cn.allezo.cameradv.R;

/**
 * 输入校验
 */
public class ValidatorTool {

	/**
	 * 11 位手机号
	 */
	public static boolean isMobileNO(String mobiles) {
		return Pattern.matches("^1[3-9][0-9]{9}$", mobiles);
	}

	/**
	 * 短信验证码：4~6 位数字
	 */
	public static boolean isVerifyCode(String code) {
		return Pattern.matches("^[0-9]{4,6}$", code);
	}

	/**
	 * 密码规则见 R.string.password_regular_expression
	 */
	public static boolean isPwd(CharSequence pwd) {
		return Pattern.matches(BaseApplication.getInstance().getString(R.string.password_regular_expression), pwd);
	}

	/**
	 * 昵称规则见 R.string.nick_rule
	 */
	public static boolean isNick(String nick) {
		return Pattern.matches(BaseApplication.getInstance().getString(R.string.nick_rule), nick);
	}

	/**
	 * 手机号中间四位显示为 ****，其他名字原样返回
	 */
	public static String hidPhoneNum(String name) {
		if (name != null && name.matches("^[0-9]{11}$")) {
			return name.substring(0, 3) + "****" + name.substring(7);
		}
		return name;
	}
}
