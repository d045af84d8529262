package kd.bos.util;

import java.util.Collection;

/** Stand-in of the host platform SDK for this project. */
public class CollectionUtils {
	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
