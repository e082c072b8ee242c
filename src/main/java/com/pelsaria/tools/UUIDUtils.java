package com.pelsaria.tools;

import java.util.UUID;

public class UUIDUtils {

	/**
	 * 唯一id (UUID without dashes)
	 */
	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
