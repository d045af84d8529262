package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

/**
 * One step of a task schedule run; setStop(true) ends the run after it.
 */
public abstract class PmtsTaskScheduleStep {

	private boolean stop;

	public abstract Object execute();

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}
}
