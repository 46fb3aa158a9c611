package com.allavel.user;

import java.util.regex.Pattern;

public class UserUtils {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * @return true for a plain e-mail address
	 */
	public static boolean emailFormat(String text) {
		return text != null && EMAIL.matcher(text.trim()).matches();
	}
}
