/*
 * Builds a small project through SaveServiceHelper and runs BuildFilterImpl, WorkBenchConfigHelper
 * and PmtsTaskChecker on it, printing what each gives back. The save helper fills a DynamicObject
 * from alternating name and value arguments and saves it. The task helper adds fixed schedule
 * fields on top of save. The link helper records a relation on both tasks. The checker runs twice,
 * each time on a fresh context: once on a linked chain, and once on a project whose tasks form a
 * loop.
 */
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.helper.workbench.BuildFilterImpl;
import kd.pmc.pmts.business.helper.workbench.WorkBenchConfigHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;
import kd.pmc.pmts.business.task.taskschedule.schedule.steps.PmtsTaskChecker;

/** Does a platform plug-in's part: saves some data into the stand-in, then runs the library's calls on it. */
public class Example {

	/**
	 * Sets up project Bridge, with WBS Design above Drawings above Review and the task chain
	 * Survey, Draw, Check. It then builds a second project, Tunnel, whose tasks Dig and Line point
	 * at each other, so its check meets a cycle.
	 */
	public static void main(String[] args) {
		DynamicObject calendar = save("pmpd_calendar", "name", "Standard");
		DynamicObject project = save("pmpd_project", "name", "Bridge", "pjcale", calendar);
		DynamicObject wbs = save("pmts_wbs", "name", "Design", "projectnum", project);
		DynamicObject wbsChild = save("pmts_wbs", "name", "Drawings", "parent", wbs);
		save("pmts_wbs", "name", "Review", "parent", wbsChild);
		DynamicObject survey = task(project, wbs, "01", "Survey", "3", 0);
		DynamicObject draw = task(project, wbsChild, "02", "Draw", "1", 5);
		DynamicObject check = task(project, wbsChild, "03", "Check", "2", 2);
		// Check's initid names Draw, so exactly one of the two tasks in the task.id filter below
		// has a nonzero initid. BuildFilterImplTest expects the pmts_materialreqlist filter to
		// list only such initids.
		check.set("initid", draw.getPkValue());
		survey.set("scheduletype", "3");
		draw.set("limitone", "1");
		draw.set("limitonedate", "2027-01-04");
		link(survey, draw);
		link(draw, check);

		// A LinkedHashMap keeps the printout in the order the builder adds entities.
		Map<String, List<QFilter>> filters = new LinkedHashMap<>();
		// Three page conditions go in: the project id, the top WBS id, and the ids of Draw and
		// Check.
		new BuildFilterImpl().buildEntityFilterByPageData(filters, Arrays.asList(new QFilter("project.id", "=", project.getPkValue()),
				new QFilter("wbs.id", "=", wbs.getPkValue()), new QFilter("task.id", "in", Arrays.asList(draw.getPkValue(), check.getPkValue()))));
		System.out.println("Filters by entity:");
		filters.forEach((entity, list) -> list.forEach(f -> System.out.println("  " + entity + ": " + f.getProperty() + " " + f.getValue())));

		// Each bos_entityobject is saved with id equal to its number. The relation row ties
		// pmts_task to its upper entity pmts_wbs under flag wbs, in the same shape
		// WorkBenchConfigHelperTest builds.
		DynamicObject row = new DynamicObject(new DynamicObjectType("workbench_entity"));
		row.set("groupentity", save("bos_entityobject", "id", "pmts_wbs", "number", "pmts_wbs"));
		row.set("entity", save("bos_entityobject", "id", "pmts_task", "number", "pmts_task"));
		DynamicObject relation = new DynamicObject(new DynamicObjectType("entityrelation"));
		relation.set("rentity", row.get("entity"));
		relation.set("ruplevelentity", row.get("groupentity"));
		relation.set("rentityflag", "wbs");
		row.getDynamicObjectCollection("entityrelation").add(relation);
		System.out.println("Entity numbers: " + WorkBenchConfigHelper.getEntityObjs(row));
		System.out.println("Entity relations: " + WorkBenchConfigHelper.getCurEntityRelationMap(row));

		// Forms are saved by number, so getOrigFormId can fetch one form object by number or map a
		// set of numbers to form ids. The tests expect numbers with no saved form to be left out
		// of that map.
		save("bos_formmeta", "id", "1A2B", "number", "pmts_task", "name", "Task");
		save("bos_formmeta", "id", "3C4D", "number", "pmts_wbs", "name", "WBS");
		DynamicObject form = WorkBenchConfigHelper.getOrigFormId("pmts_task");
		System.out.println("Form pmts_task: id " + form.getString("id") + ", name " + form.getString("name"));
		System.out.println("Form ids: " + WorkBenchConfigHelper.getOrigFormId(new HashSet<>(Arrays.asList("pmts_task", "pmts_wbs"))));

		// check hands back its context, so the detail record that the run saved can be loaded by
		// ctx.getDetailid() and its statistics rows printed.
		PmtsTaskRunTimeInfo ctx = check(project);
		DynamicObject detail = BusinessDataServiceHelper.loadSingle(ctx.getDetailid(), MetadataServiceHelper.getDataEntityType("pmts_taskschedule_detail"));
		detail.getDynamicObjectCollection("entryentity_sta").forEach(sta -> System.out.println("  " + sta.getString("statics") + ": " + sta.get("qty")));
		System.out.println("  paths: " + ctx.getPaths());

		// The loop project reuses the Bridge calendar, so a missing calendar cannot be what stops
		// its run. Its tasks have no WBS.
		DynamicObject loopProject = save("pmpd_project", "name", "Tunnel", "pjcale", calendar);
		DynamicObject start = task(loopProject, null, "11", "Start", "1", 1);
		DynamicObject dig = task(loopProject, null, "12", "Dig", "1", 4);
		DynamicObject line = task(loopProject, null, "13", "Line", "1", 2);
		link(start, dig);
		link(dig, line);
		link(line, dig);
		check(loopProject);
	}

	/**
	 * Runs the checker for the project id only. The plan type is left at 0 and the WBS list stays
	 * empty, which the parameter fields define as no plan type and the whole project. It prints
	 * the step messages, the errors and whether the checker asked to stop.
	 */
	private static PmtsTaskRunTimeInfo check(DynamicObject project) {
		PmtsTaskScheduleParamter param = new PmtsTaskScheduleParamter();
		// getPkValue must hold a Long here; any other type makes this cast throw
		// ClassCastException.
		param.setProjectid((Long) project.getPkValue());
		PmtsTaskRunTimeInfo ctx = new PmtsTaskRunTimeInfo();
		PmtsTaskChecker checker = new PmtsTaskChecker(param, ctx);
		checker.execute();
		System.out.println("Check " + project.getString("name") + ": steps " + ctx.getMessages() + ", errors " + ctx.getErrors() + ", stopped " + checker.isStop());
		return ctx;
	}

	/**
	 * Every task gets scheduletype 1, needtime zero and initid 0L. Callers change these after
	 * saving where a case needs it. project and wbs may be null, as for Tunnel's tasks.
	 */
	private static DynamicObject task(DynamicObject project, DynamicObject wbs, String number, String name, String status, int plantime) {
		return save("pmts_task", "projectnum", project, "wbs", wbs, "number", number, "name", name, "scheduletype", "1", "executestatus", status,
				"plantime", new BigDecimal(plantime), "needtime", BigDecimal.ZERO, "initid", 0L);
	}

	/**
	 * Both ends are written. post gets a prepositiontaskentry row naming pre, and pre gets a
	 * postpositiontaskentry row naming post. Callers pass the earlier task first.
	 */
	private static void link(DynamicObject pre, DynamicObject post) {
		DynamicObject row = new DynamicObject(new DynamicObjectType("prepositiontaskentry"));
		row.set("prepositiontask", pre);
		post.getDynamicObjectCollection("prepositiontaskentry").add(row);
		row = new DynamicObject(new DynamicObjectType("postpositiontaskentry"));
		row.set("postpositiontask", post);
		pre.getDynamicObjectCollection("postpositiontaskentry").add(row);
	}

	/**
	 * values alternate a property name and its value. An odd count throws
	 * ArrayIndexOutOfBoundsException at the last name, and a name that is not a String throws
	 * ClassCastException.
	 */
	private static DynamicObject save(String entity, Object... values) {
		DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
		for (int i = 0; i < values.length; i += 2) {
			obj.set((String) values[i], values[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}
}
