package kd.bos.algo;

/** Stand-in of the host platform SDK for this project: the scope of data sets; nothing to release. */
public class AlgoContext implements AutoCloseable {
	@Override
	public void close() {
	}
}
