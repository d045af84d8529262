/*
 * Runs PmtsTaskChecker on projects built through TestData and asserts on the shared run context.
 * The cases are: a linked network that passes and saves statistics and paths, and a loop reported
 * by task names. Three cases stop the run: no tasks, no open task, and no default calendar. The
 * last case is a relation that leaves the chosen WBS. In every case execute must return 0, and
 * stopping is read from isStop.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

import static kd.pmc.pmts.TestData.link;
import static kd.pmc.pmts.TestData.save;
import static kd.pmc.pmts.TestData.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;

class PmtsTaskCheckerTest {

	/**
	 * JUnit creates a new instance per test method by default, so ctx starts empty in each test.
	 * Within one test its error list grows across check calls, which is why the stop test reads
	 * errors by index 0, 1 and 2.
	 */
	private final PmtsTaskRunTimeInfo ctx = new PmtsTaskRunTimeInfo();

	private static DynamicObject project(boolean withCalendar) {
		// The calendar is saved with no fields. Passing false leaves pjcale null.
		return save("pmpd_project", "name", "P", "pjcale", withCalendar ? save("pmpd_calendar") : null);
	}

	/**
	 * wbsids left empty means the whole project, per the parameter's own rule.
	 */
	private boolean check(DynamicObject project, Long... wbsids) {
		PmtsTaskScheduleParamter param = new PmtsTaskScheduleParamter();
		param.setProjectid((Long) project.getPkValue());
		param.setWbsid(Arrays.asList(wbsids));
		PmtsTaskChecker checker = new PmtsTaskChecker(param, ctx);
		assertEquals(0, checker.execute());
		return checker.isStop();
	}

	@Test
	void linkedNetworkPassesAndSavesStatistics() {
		DynamicObject project = project(true);
		DynamicObject t = task(project, null, "T", "1", 0);
		DynamicObject a = task(project, null, "A", "2", 0);
		DynamicObject b = task(project, null, "B", "4", 0);
		t.set("scheduletype", "3");
		a.set("limittwo", "1");
		a.set("limittwodate", "2027-01-04");
		// Statuses are 1, 2 and 4, T is given scheduletype 3, A a limittwo date, and B plan time
		// zero, so each statistics row below has something to count.
		b.set("plantime", java.math.BigDecimal.ZERO);
		link(t, a);
		link(a, b);
		assertFalse(check(project));
		assertEquals(Collections.emptyList(), ctx.getErrors());
		DynamicObject detail = BusinessDataServiceHelper.loadSingle(ctx.getDetailid(),
				MetadataServiceHelper.getDataEntityType("pmts_taskschedule_detail"));
		List<Object> qty = detail.getDynamicObjectCollection("entryentity_sta").stream().map(row -> row.get("qty")).collect(Collectors.toList());
		// The eight statistics rows are compared by position, so their order in the detail record
		// is part of what is tested.
		assertEquals(Arrays.asList(3, 1, 1, 1, 1, 0, 1, 1), qty);
		// A path key joins the project id and the task ids in link order with underscores. Its
		// plan time 2.0 is T's 1 plus A's 1 plus B's 0.
		String path = project.getPkValue() + "_" + t.getPkValue() + "_" + a.getPkValue() + "_" + b.getPkValue();
		assertTrue(ctx.getPaths().stream().anyMatch(p -> p.get("path").equals(path) && p.get("plantime").equals(2.0)), ctx.getPaths()::toString);
	}

	@Test
	void loopIsReportedByNames() {
		DynamicObject project = project(true);
		DynamicObject t = task(project, null, "T", "1", 0);
		DynamicObject a = task(project, null, "A", "1", 0);
		DynamicObject b = task(project, null, "B", "1", 0);
		link(t, a);
		link(a, b);
		link(b, a);
		assertTrue(check(project));
		// The expected error names the project and then the tasks by name, with A written again
		// where the cycle closes.
		assertEquals(Collections.singletonList("存在循环引用，引用路径为:P_T_A_B_A"), ctx.getErrors());
	}

	@Test
	void stopsOnNoTasksNoOpenTaskAndNoCalendar() {
		// A project with a calendar but no tasks stops with the first error.
		assertTrue(check(project(true)));
		assertEquals("该项目无任务进度计划，运算已结束。", ctx.getErrors().get(0));

		DynamicObject project = project(true);
		DynamicObject a = task(project, null, "A", "1", 0);
		DynamicObject b = task(project, null, "B", "1", 0);
		task(project, null, "C", "1", 0);
		link(a, b);
		link(b, a);
		// A and B point only at each other, and C has no links; the test expects the run to stop
		// with the no-open-task error as the second entry.
		assertTrue(check(project));
		assertEquals("该项目无开口任务，请检查任务关系", ctx.getErrors().get(1));

		project = project(false);
		// A valid chain A to B on a project without a calendar, so only the missing calendar can
		// stop this run.
		link(task(project, null, "A", "1", 0), task(project, null, "B", "1", 0));
		assertTrue(check(project));
		assertEquals("该项目未维护项目默认日历，运算结束", ctx.getErrors().get(2));
	}

	@Test
	void linkToATaskOutsideTheWbsStopsTheRun() {
		DynamicObject project = project(true);
		DynamicObject wbs = save("pmts_wbs");
		DynamicObject a = task(project, wbs, "A", "1", 0);
		link(a, task(project, save("pmts_wbs"), "B", "1", 0));
		link(a, task(project, save("pmts_wbs"), "C", "1", 0));
		// Only wbs is chosen, while B and C sit under other WBS nodes. The expected result is a
		// single error even though two such links exist. detailid stays 0, so no detail record is
		// saved before the stop.
		assertTrue(check(project, (Long) wbs.getPkValue()));
		assertEquals(Collections.singletonList("当前WBS节点下的任务关系维护了非当前WBS节点任务，计算失败。"), ctx.getErrors());
		assertEquals(0, ctx.getDetailid());
	}
}
