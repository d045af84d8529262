package kd.bos.dataentity.resource;

/** Stand-in of the host platform SDK for this project: gives back the text itself, with no translations. */
public class ResManager {
	public static String loadKDString(String text, String key, String project) {
		return text;
	}
}
