package kd.pmc.pmts.business.task.taskschedule.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a task schedule run records.
 */
public class PmtsTaskRunTimeInfo {

	/**
	 * Task paths, each a map of path, plantime and needtime
	 */
	private final List<Map> paths = new ArrayList<>();

	/**
	 * Id of the run's pmts_taskschedule_detail record; 0 = none yet
	 */
	private long detailid;

	/**
	 * The steps run so far; the last one is running
	 */
	private final List<String> messages = new ArrayList<>();

	private final List<String> errors = new ArrayList<>();

	public List<Map> getPaths() {
		return paths;
	}

	public long getDetailid() {
		return detailid;
	}

	public void setDetailid(long detailid) {
		this.detailid = detailid;
	}

	public List<String> getMessages() {
		return messages;
	}

	public List<String> getErrors() {
		return errors;
	}
}
