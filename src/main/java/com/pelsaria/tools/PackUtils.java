/*
 * Reads the pack value from a properties file at the classpath root; returns null when the key is
 * absent or loading fails.
 */
package com.pelsaria.tools;

import java.io.InputStream;
import java.util.Properties;

public class PackUtils {

	/**
	 * 打包名称 (pack in pack.properties)
	 */
	public static String getPackProperties() {
		Properties properties = new Properties();
		try {
			InputStream in = PackUtils.class.getResourceAsStream("/pack.properties");
			properties.load(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return properties.getProperty("pack");
	}
}
