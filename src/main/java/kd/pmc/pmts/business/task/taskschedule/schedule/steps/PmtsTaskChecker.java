/*
 * Checks a project's current task plan, or the plan of the selected WBS nodes, before scheduling
 * and records task counts. execute queries tasks with shared default filters and reports each
 * stage through PmtsTaskHelper.hasRunning. A failure is reported through hasError, followed by
 * setStop(true) and a return of 0. The checks run in this order: tasks exist, an open task exists
 * whenever tasks are linked, the project calendar is set, and no loop or out-of-WBS link is
 * reachable from the top tasks. checkCircle walks successor levels recursively, carrying each
 * chain's ids, names and summed times, and adds each chain step to ctx.getPaths(). Only when every
 * check passes does createStatistics append count rows to the schedule detail record and save it.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.business.helper.PmtsTaskHelper;
import kd.pmc.pmts.business.helper.TaskScheduleDetailHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;

public class PmtsTaskChecker extends PmtsTaskScheduleStep {

	/**
	 * Field names of each statistics entry row: the label text and its count.
	 */
	private static final String STATICS = "statics";
	private static final String QTY = "qty";
	/**
	 * 参数
	 */
	private PmtsTaskScheduleParamter param;
	
	/**
	 * 运行时信息
	 */
	private PmtsTaskRunTimeInfo ctx;
	
	/**
	 * Sort order for every task query; with it, alltasks.get(0) is the task with the highest
	 * number.
	 */
	private final static String BYNUMBER = "number desc";
	
	private static final Log  log = LogFactory.getLog(PmtsTaskChecker.class);

	public PmtsTaskChecker(PmtsTaskScheduleParamter param, PmtsTaskRunTimeInfo ctx) {
		super();
		this.param = param;
		this.ctx = ctx;
	}

	/**
	 * Runs the checks in sequence and returns 0 on every path; a failure is signalled only through
	 * hasError and setStop(true), after which the method returns at once.
	 */
	@Override
	public Object execute() {
		/*
		 * 顶层视图：无前置任务的任务
		 * 需要判断是否存在循环引用
		 */
		QFilter topqf = new QFilter("prepositiontaskentry.prepositiontask.id", "is null", null);
		// Each view starts from its own fresh default list, so adding its extra filter does not
		// leak into the other views.
		List<QFilter> topFilters = getDefaultFilters();
		topFilters.add(topqf);
		QFilter[] topqfs = topFilters.toArray(new QFilter[topFilters.size()]);
		
		/*
		 * 底层视图：无后置任务的任务
		 */
		QFilter bottomqf = new QFilter("postpositiontaskentry.postpositiontask.id", "is null", null);
		List<QFilter> botFilters = getDefaultFilters();
		botFilters.add(bottomqf);
		QFilter[] bottomqfs = botFilters.toArray(new QFilter[botFilters.size()]);
		
		/*
		 * 独立任务：既无前置任务也无后置任务
		 */
		List<QFilter> freefilters = getDefaultFilters();
		// Putting both null-link filters together selects tasks with neither a predecessor nor a
		// successor; all filters in the array must hold.
		freefilters.add(topqf);
		freefilters.add(bottomqf);
		QFilter[] freefilter = freefilters.toArray(new QFilter[freefilters.size()]);
		/*
		 * 所有任务
		 */
		List<QFilter> allFilters = getDefaultFilters();
		QFilter[] allqfs = allFilters.toArray(new QFilter[allFilters.size()]);

		String msg = "";
		// A non-empty WBS selection switches each progress and error message to its WBS wording.
		if(CollectionUtils.isNotEmpty(param.getWbsid())) {
			msg = ResManager.loadKDString("检查WBS任务清单", "PmtsTaskChecker_21", "mmc-pmts-business");
		}else {
			msg = ResManager.loadKDString("检查项目任务清单", "PmtsTaskChecker_0", "mmc-pmts-business");
		}
		PmtsTaskHelper.hasRunning(ctx,msg);
		DynamicObjectCollection alltasks = QueryServiceHelper.query("pmts_task",
				"id,name,scheduletype,plantime,projectnum.pjcale.id as projectcalid,executestatus,limitone,limitonedate,limittwo,limittwodate",
				allqfs, BYNUMBER);
		// Ids of every task in scope, used below to test whether any task has a link.
		Set<Long> allids = alltasks.stream().map(task -> {
			return task.getLong("id");
		}).collect(Collectors.toSet());
		if (alltasks.isEmpty()) {
			if(CollectionUtils.isNotEmpty(param.getWbsid())) {
				msg = ResManager.loadKDString("该WBS不存在任务进度计划，运算结束", "PmtsTaskChecker_20", "mmc-pmts-business");
			}else {
				msg = ResManager.loadKDString("该项目无任务进度计划，运算已结束。", "PmtsTaskChecker_1", "mmc-pmts-business");
			}
			// With no task in scope the run stops here, before any link or calendar check.
			PmtsTaskHelper.hasError(ctx, msg);
			setStop(true);
			return 0;
		}
		
		/*
		 * 检验开口
		 */
		if(CollectionUtils.isNotEmpty(param.getWbsid())) {
			msg = ResManager.loadKDString("检查WBS任务开口", "PmtsTaskChecker_19", "mmc-pmts-business");
		}else {
			msg = ResManager.loadKDString("检查项目任务开口", "PmtsTaskChecker_2", "mmc-pmts-business");
		}
		PmtsTaskHelper.hasRunning(ctx,msg);
		// Free tasks: those with no predecessor and no successor.
		DynamicObjectCollection freetasks = QueryServiceHelper.query("pmts_task", "id", freefilter, BYNUMBER);
		Set<Long> freeids = freetasks.stream().map(freetask -> {
			return freetask.getLong("id");
		}).collect(Collectors.toSet());
		// Top tasks are those with no predecessor. The error fires only when every top task is
		// also free while some task has links. Example: tasks A and B each naming the other as
		// predecessor give no top tasks, allMatch on an empty stream is true, and neither id is
		// free, so the run stops. Three unlinked tasks pass because isnotallfree is false.
		DynamicObjectCollection kktasks = QueryServiceHelper.query("pmts_task", "id", topqfs, BYNUMBER);
		boolean isallkkfree = kktasks.stream().allMatch(kktask -> {
			return freeids.contains(kktask.getLong("id"));
		});
		boolean isnotallfree = allids.stream().anyMatch(id -> {
			return !freeids.contains(id);
		});
		if (isallkkfree && isnotallfree) {
			msg = ResManager.loadKDString("该项目无开口任务，请检查任务关系", "PmtsTaskChecker_3", "mmc-pmts-business");
			if(CollectionUtils.isNotEmpty(param.getWbsid())) {
				msg = ResManager.loadKDString("该WBS无开口任务，请检查任务关系", "PmtsTaskChecker_18", "mmc-pmts-business");
			}
			PmtsTaskHelper.hasError(ctx, msg);
			setStop(true);
			return 0;
		}

		/*
		 * 检查收尾任务和项目日历
		 */
		DynamicObjectCollection tltasks = QueryServiceHelper.query("pmts_task", "id", bottomqfs, BYNUMBER);
		// The calendar id is read from the first task only; every task here passed the same
		// project filter. A value of 0 is taken to mean the project has no default calendar.
		long defaultcalid = alltasks.get(0).getLong("projectcalid");
		PmtsTaskHelper.hasRunning(ctx,ResManager.loadKDString("检查项目日历", "PmtsTaskChecker_4", "mmc-pmts-business"));
		if (defaultcalid == 0) {
			PmtsTaskHelper.hasError(ctx, ResManager.loadKDString("该项目未维护项目默认日历，运算结束","PmtsTaskChecker_5", "mmc-pmts-business"));
			setStop(true);
			return 0;
		}
		
		/*
		 * 检验循环引用
		 * 从顶层视图（无前置任务）出发，逐级查找后续任务并累积路径，
		 * 若任务再次出现在自身路径中，则表示存在回路。
		 */
		PmtsTaskHelper.hasRunning(ctx,ResManager.loadKDString("检查网络回路", "PmtsTaskChecker_6", "mmc-pmts-business"));
		// totalids holds every task id in scope; topids is the first level from which checkCircle
		// starts.
		Set topids = new HashSet();
		Set totalids = new HashSet();
		for (DynamicObject task : alltasks) {
			totalids.add(task.getLong("id"));
		}
		for (DynamicObject kktask : kktasks) {
			topids.add(kktask.getLong("id"));
		}
		try (AlgoContext context = Algo.newContext()) {
			DataSet kkset = QueryServiceHelper.queryDataSet(//
					"PMTS_TASK_KK",//
					"pmts_task",//
					"prepositiontaskentry.prepositiontask.id as parentid,"
					+ "projectnum.id as pjid,"
					+ "id,"
					+ "projectnum.name as pjname,"
					+ "name,"
					+ "plantime,needtime,wbs.id as wbsid",//
					topqfs,//
					BYNUMBER);//
			// Seeds each top task's path as projectId_taskId and its path name as
			// projectName_taskName. checkCircle appends each successor's id and name to these,
			// joined with an underscore.
			kkset = kkset.select("parentid,id,concat(pjid,'_',id) as path,concat(pjname,'_',name) as pathname,plantime,needtime,wbsid");
			// When a loop or a link outside the chosen WBS is found, checkCircle has already reported it and called setStop.
			boolean hasCircle = checkCircle(totalids,topids, kkset);
			if (hasCircle) {
				return 0;
			}
		}
		
		/*
		 * 汇总任务
		 * 建立任务清单统计
		 */
		PmtsTaskHelper.hasRunning(ctx,ResManager.loadKDString("收集任务信息", "PmtsTaskChecker_7", "mmc-pmts-business"));
		// Reached only when every check has passed.
		createStatistics(kktasks.size() + tltasks.size(),alltasks);
		return 0;
	}
	
	/**
	 * Appends labelled count rows to the entryentity_sta entries of the current schedule detail
	 * record, then saves that record. The entry row type is found by scanning the detail entity's
	 * properties for that name.
	 */
	private void createStatistics(int count, DynamicObjectCollection alltasks) {
		long detailId = TaskScheduleDetailHelper.getDetailid(ctx);
		
		ORM orm = ORM.create();
		BasedataEntityType mType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType("pmts_taskschedule_detail");
		DynamicObject detailObj = BusinessDataServiceHelper.loadSingle(detailId, mType);
		DynamicObjectType entryTP = null;
		for (IDataEntityProperty type : mType.getProperties()) {
			if (type.getName().equals("entryentity_sta")) {
				EntryProp stepProp = (EntryProp) type;
				entryTP = stepProp.getDynamicCollectionItemPropertyType();
				break;
			}
		}
		
		DynamicObjectCollection staEntrys = detailObj.getDynamicObjectCollection("entryentity_sta");
		DynamicObject staEntry = orm.newDynamicObject(entryTP);
		staEntry.set(STATICS, ResManager.loadKDString("项目任务总数", "PmtsTaskChecker_8", "mmc-pmts-business"));
		staEntry.set(QTY, alltasks.size());
		staEntrys.add(staEntry);
		
		// Counters over all tasks: plan time equal to zero, scheduletype 3 or 4, each
		// executestatus value from 1 to 4, and tasks with a complete limit pair.
		int plantime = 0;
		int islcb = 0;
		int notStart = 0;
		int isStart = 0;
		int ispause = 0;
		int isEnd = 0;
		int hasLimt = 0;
		
		for (DynamicObject task : alltasks) {
			if (task.getBigDecimal("plantime").compareTo(BigDecimal.ZERO) == 0) {
				plantime++;
			}
			if (task.getString("scheduletype").equals("3") || task.getString("scheduletype").equals("4")) {
				islcb++;
			}
			if (task.getString("executestatus").equals("1")) {
				notStart++;
			}
			if (task.getString("executestatus").equals("2")) {
				isStart++;
			}
			if (task.getString("executestatus").equals("3")) {
				ispause++;
			}
			if (task.getString("executestatus").equals("4")) {
				isEnd++;
			}
			
			// A limit counts only when both its value and its date are set; a task with both
			// limits still adds just one.
			boolean hasLO = Objects.nonNull(task.get("limitone")) && Objects.nonNull(task.get("limitonedate"));
			boolean hasLT = Objects.nonNull(task.get("limittwo")) && Objects.nonNull(task.get("limittwodate"));
			if (hasLO || hasLT) {
				hasLimt++;
			}
		}
		DynamicObject plEntry = orm.newDynamicObject(entryTP);
		plEntry.set(STATICS, ResManager.loadKDString("工期为0的任务", "PmtsTaskChecker_9", "mmc-pmts-business"));
		plEntry.set(QTY, plantime);
		staEntrys.add(plEntry);
		
		DynamicObject lcbEntry = orm.newDynamicObject(entryTP);
		lcbEntry.set(STATICS, ResManager.loadKDString("里程碑任务", "PmtsTaskChecker_10", "mmc-pmts-business"));
		lcbEntry.set(QTY, islcb);
		staEntrys.add(lcbEntry);
		
		DynamicObject nsEntry = orm.newDynamicObject(entryTP);
		nsEntry.set(STATICS, ResManager.loadKDString("未开始任务", "PmtsTaskChecker_11", "mmc-pmts-business"));
		nsEntry.set(QTY, notStart);
		staEntrys.add(nsEntry);
		
		DynamicObject isEntry = orm.newDynamicObject(entryTP);
		isEntry.set(STATICS, ResManager.loadKDString("正在进行的任务", "PmtsTaskChecker_12", "mmc-pmts-business"));
		isEntry.set(QTY, isStart);
		staEntrys.add(isEntry);
		
		DynamicObject ipEntry = orm.newDynamicObject(entryTP);
		ipEntry.set(STATICS, ResManager.loadKDString("暂停的任务", "PmtsTaskChecker_13", "mmc-pmts-business"));
		ipEntry.set(QTY, ispause);
		staEntrys.add(ipEntry);
		
		DynamicObject ieEntry = orm.newDynamicObject(entryTP);
		ieEntry.set(STATICS, ResManager.loadKDString("完工的任务", "PmtsTaskChecker_14", "mmc-pmts-business"));
		ieEntry.set(QTY, isEnd);
		staEntrys.add(ieEntry);
		
		DynamicObject hlEntry = orm.newDynamicObject(entryTP);
		hlEntry.set(STATICS, ResManager.loadKDString("有限制条件的任务", "PmtsTaskChecker_15", "mmc-pmts-business"));
		hlEntry.set(QTY, hasLimt);
		staEntrys.add(hlEntry);
		
		// The new rows are added to the entries already loaded, so each run appends a further set
		// of eight rows.
		SaveServiceHelper.save(new DynamicObject[] { detailObj });
	}

	/**
	 * 循环引用验证
	 * @param totalids 所有任务的id集合
	 * @param topids 当前一级任务的id，用于查找其后续任务
	 * @param totalset 带有累积路径的当前一级任务视图
	 * @return 是否存在循环引用，或任务关系超出所选WBS节点
	 */
	private boolean checkCircle(Set totalids, Set topids, DataSet totalset) {
		// Each recursion level opens its own Algo context, which is closed when that level
		// returns, early returns included.
		try (AlgoContext context = Algo.newContext()) {
			boolean hasCircle = false;
			// Selects the tasks whose predecessor is in the current level; only this filter
			// applies here, not the project defaults.
			QFilter normalqf = new QFilter("prepositiontaskentry.prepositiontask.id", "in", topids.toArray());

			DataSet taskset = QueryServiceHelper.queryDataSet(//
					"PMTS_TASK_KK",//
					"pmts_task",//
					"prepositiontaskentry.prepositiontask.name as parentname,name,prepositiontaskentry.prepositiontask.id as parentid,plantime,needtime,id,wbs.id as wbsid",//
					normalqf.toArray(),//
					BYNUMBER);//
			// Copies are kept because taskset is reshaped, joined and iterated below, while the
			// next level needs the raw child rows and the parent paths again.
			DataSet newset = taskset.copy();
			DataSet newtotalset = totalset.copy();
			// A level with no successors ends this branch of the walk with false.
			if (taskset.isEmpty()) {
				return hasCircle;
			}

			// 关联父任务的路径与路径名称，用于判断循环引用
			taskset = taskset.select("wbsid as cwbsid,parentid,id,id as cpath,name as cpathname,plantime as cplantime,needtime as cneedtime");
			// Left-joins each child row to its parent row to pick up the parent's accumulated
			// path, path name, summed times and wbsid.
			taskset = taskset.leftJoin(totalset).on("parentid", "id")
					.select(new String[] { "parentid","cwbsid", "id", "cpath", "cpathname", "cplantime", "cneedtime" },
							new String[] { "path", "pathname", "plantime", "needtime" ,"wbsid"})
			.finish();
			
			//每一级任务的id
			Set currids = new HashSet();
			for (Iterator iterator = taskset.iterator(); iterator.hasNext();) {
				Row row = (Row) iterator.next();
				
				String path = row.getString("path");
				String pathname = row.getString("pathname");
				String cpath = row.getString("cpath");
				String cpathname = row.getString("cpathname");
				// A link to or from a task outside the chosen WBS nodes stops the run, as a loop does.
				if(CollectionUtils.isNotEmpty(param.getWbsid())) {
					//任务或其前置任务不属于所选WBS节点
					if(!param.getWbsid().contains(row.getLong("cwbsid"))
							||!param.getWbsid().contains(row.getLong("wbsid")) ) {
						PmtsTaskHelper.hasError(ctx,ResManager.loadKDString("当前WBS节点下的任务关系维护了非当前WBS节点任务，计算失败。", "PmtsTaskChecker_17", "mmc-pmts-business"));
						setStop(true);
						return true;
					}
				}
				// plantime and needtime here are the parent chain's sums; the values with the c
				// prefix belong to the child alone.
				double plantime = Double.parseDouble(row.getString("plantime"));
				double needtime = Double.parseDouble(row.getString("needtime"));
				double cplantime = Double.parseDouble(row.getString("cplantime"));
				double cneedtime = Double.parseDouble(row.getString("cneedtime"));
				
				// Each chain step is recorded in ctx.getPaths() with its full id path and summed
				// times, before the loop test runs.
				Map pathMap = new HashMap();
				pathMap.put("path", path + "_" + cpath);
				pathMap.put("plantime", plantime + cplantime);
				pathMap.put("needtime", needtime + cneedtime);
				log.info(String.format("%s_%s", pathname,cpathname));
				ctx.getPaths().add(pathMap);
				
				// Loop test: the child's id appears somewhere in its parent's path. Example: path
				// 7_101_102_103 with child id 102 matches the third element, so the error shows
				// the name chain and the walk stops.
				String[] pathArr = path.split("_");
				for (int i = 0; i < pathArr.length; i++) {
					if (pathArr[i].equals(cpath)) {
						hasCircle = true;
						PmtsTaskHelper.hasError(ctx, String.format(ResManager.loadKDString("存在循环引用，引用路径为:%s", "PmtsTaskChecker_16", "mmc-pmts-business"), String.format("%s_%s", pathname,cpathname)));
						setStop(true);
						return hasCircle;
					}
				}
				
				// Only children that passed both tests seed the next level.
				currids.add(row.getLong("id"));
			}

			// Builds the next level's view by joining each child to its parent again. The child's
			// id and name are appended to the path, and its times are added to the running sums;
			// for example, a chain plantime of 2 and a child plantime of 3 give 5.
			if (!currids.isEmpty()) {
				//用本级任务的id及累积后的路径，继续校验下一级任务
				newset = newset.select("parentid,id,wbsid,id as cpath, name as cpathname,plantime as cplantime,needtime as cneedtime");
				DataSet s1 = newset
						.leftJoin(newtotalset).on("parentid", "id")
						.select(new String[] { "parentid", "id", "cpath", "cpathname", "cplantime", "cneedtime" },
								new String[] { "path", "pathname", "plantime", "needtime" ,"wbsid"})
				.finish().copy();
				
				DataSet s2 = s1.select(new String[]{"parentid","wbsid","id", 
						"concat(path,'_',cpath) as path" ,
						"concat(pathname,'_',cpathname) as pathname",
						"cplantime+plantime as plantime",
						"cneedtime+needtime as needtime"}).copy();
				// Recursion depth equals the longest chain walked; a loop reachable from the top
				// tasks ends the walk at its first repeated id.
				hasCircle = checkCircle(totalids,currids, s2);
			}

			return hasCircle;
		}
	}
	
	
	/**
	 * 条件
	 * @return 默认查询条件
	 */
	private List<QFilter> getDefaultFilters() {
		// Returns a new mutable list on each call, so callers can append their own filter. It
		// holds the project, the current version (null or 0), the plan type when its id is
		// positive, and the selected WBS nodes when any are given.
		List<QFilter> filters = new ArrayList<>(2);
		filters.add(new QFilter("projectnum", "=", param.getProjectid()));
		filters.add(new QFilter("version", "is null",null).or("version", "=", 0));
		if(param.getPlanTypeid() > 0) {
			filters.add(new QFilter("plantype.id", "=", param.getPlanTypeid()));
		}
		if(CollectionUtils.isNotEmpty(param.getWbsid())) {
			filters.add(new QFilter("wbs.id","in",param.getWbsid()));
		}
		return filters;
	}

}
