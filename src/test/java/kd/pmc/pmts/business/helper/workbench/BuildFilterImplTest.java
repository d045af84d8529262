/*
 * Checks how BuildFilterImpl spreads one page condition over entities. A wbs.id condition becomes
 * the WBS's whole subtree for pmts_wbs, pmts_task and pmts_materialreqlist. A task.id condition
 * becomes the tasks' WBS for pmts_wbs and the task ids for pmts_task. For pmts_materialreqlist it
 * becomes the tasks' distinct nonzero initids, or the task ids when every initid is zero.
 */
package kd.pmc.pmts.business.helper.workbench;

import static kd.pmc.pmts.TestData.save;
import static kd.pmc.pmts.TestData.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

class BuildFilterImplTest {

	/**
	 * A HashMap is enough, because the tests read entries by entity key, never by order.
	 */
	private static Map<String, List<QFilter>> build(QFilter filter) {
		Map<String, List<QFilter>> map = new HashMap<>();
		new BuildFilterImpl().buildEntityFilterByPageData(map, Collections.singletonList(filter));
		return map;
	}

	@Test
	void wbsFilterTakesTheWholeSubtree() {
		DynamicObject wbs = save("pmts_wbs", "name", "top");
		DynamicObject child = save("pmts_wbs", "parent", wbs);
		DynamicObject grandchild = save("pmts_wbs", "parent", child);
		// The expected list is ordered top, child, grandchild, so the builder must give the
		// subtree ids in that order.
		Map<String, List<QFilter>> map = build(new QFilter("wbs.id", "=", wbs.getPkValue()));
		List<Object> ids = Arrays.asList(wbs.getPkValue(), child.getPkValue(), grandchild.getPkValue());
		for (String entity : Arrays.asList("pmts_wbs", "pmts_task", "pmts_materialreqlist")) {
			assertEquals(ids, map.get(entity).get(0).getValue(), entity);
		}
	}

	@Test
	void taskFilterUsesNonZeroInitidsOnlyWhenThereAreAny() {
		DynamicObject wbs = save("pmts_wbs");
		List<Object> ids = Arrays.asList(task(null, wbs, "a", "1", 0).getPkValue(), task(null, wbs, "b", "1", 7).getPkValue(),
				task(null, wbs, "c", "1", 7).getPkValue());
		Map<String, List<QFilter>> map = build(new QFilter("task.id", "in", ids));
		// Tasks b and c share initid 7, and a's zero initid is dropped, so the expected list holds
		// 7 once.
		assertEquals(Collections.singletonList(7L), map.get("pmts_materialreqlist").get(0).getValue());
		assertEquals(Collections.singletonList(wbs.getPkValue()), map.get("pmts_wbs").get(0).getValue());
		assertEquals(ids, map.get("pmts_task").get(0).getValue());

		// d alone has initid 0, so the expected material filter falls back to d's task id.
		List<Object> plain = Collections.singletonList(task(null, wbs, "d", "1", 0).getPkValue());
		assertEquals(plain, build(new QFilter("task.id", "in", plain)).get("pmts_materialreqlist").get(0).getValue());
	}
}
