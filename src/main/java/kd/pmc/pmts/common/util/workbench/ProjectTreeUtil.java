package kd.pmc.pmts.common.util.workbench;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectTreeUtil {

	/**
	 * Adds to idList the ids of the pmts_wbs nodes under wbsIds, level by level.
	 */
	public static void queryWbsChild(List<Object> wbsIds, List<Object> idList) {
		List<Object> parents = wbsIds;
		while (!parents.isEmpty()) {
			parents = QueryServiceHelper.query("pmts_wbs", "id", new QFilter[] { new QFilter("parent", "in", parents) })
					.stream().map(wbs -> wbs.get("id")).filter(id -> !idList.contains(id)).collect(Collectors.toList());
			idList.addAll(parents);
		}
	}
}
