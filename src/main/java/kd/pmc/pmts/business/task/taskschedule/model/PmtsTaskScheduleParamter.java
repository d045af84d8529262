package kd.pmc.pmts.business.task.taskschedule.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a task schedule run.
 */
public class PmtsTaskScheduleParamter {

	private Long projectid;

	/**
	 * Plan type id; 0 = no plan type
	 */
	private long planTypeid;

	/**
	 * Ids of the chosen WBS nodes; empty = the whole project
	 */
	private List<Long> wbsid = new ArrayList<>();

	public Long getProjectid() {
		return projectid;
	}

	public void setProjectid(Long projectid) {
		this.projectid = projectid;
	}

	public long getPlanTypeid() {
		return planTypeid;
	}

	public void setPlanTypeid(long planTypeid) {
		this.planTypeid = planTypeid;
	}

	public List<Long> getWbsid() {
		return wbsid;
	}

	public void setWbsid(List<Long> wbsid) {
		this.wbsid = wbsid;
	}
}
