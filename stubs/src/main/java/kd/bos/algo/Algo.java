package kd.bos.algo;

/** Stand-in of the host platform SDK for this project: the entry of the algo data sets. */
public abstract class Algo {
	public static AlgoContext newContext() {
		return new AlgoContext();
	}
}
