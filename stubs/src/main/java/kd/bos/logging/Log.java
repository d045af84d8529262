package kd.bos.logging;

/** Stand-in of the host platform SDK for this project: a logger. */
public interface Log {
	void info(String message);
}
