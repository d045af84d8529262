package kd.pmc.pmts.business.helper;

import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

public class PmtsTaskHelper {

	/**
	 * Records msg as the step now running.
	 */
	public static void hasRunning(PmtsTaskRunTimeInfo ctx, String msg) {
		ctx.getMessages().add(msg);
	}

	/**
	 * Records msg as an error of the run.
	 */
	public static void hasError(PmtsTaskRunTimeInfo ctx, String msg) {
		ctx.getErrors().add(msg);
	}
}
