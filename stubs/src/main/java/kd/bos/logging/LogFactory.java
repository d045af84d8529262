package kd.bos.logging;

import java.util.logging.Logger;

/** Stand-in of the host platform SDK for this project: hands on to java.util.logging. */
public class LogFactory {
	public static Log getLog(Class<?> type) {
		return Logger.getLogger(type.getName())::info;
	}
}
