package kd.bos.dataentity.utils;

import java.util.Objects;

/** Stand-in of the host platform SDK for this project. */
public class StringUtils {
	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}
}
