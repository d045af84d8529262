package kd.pmc.pmts.business.helper.workbench;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * 构造 实体 和 FILTER 关系 填充map
 */
public interface BuildFilterInterface {
    // 构造 实体filter 的关系 map
    void buildEntityFilterByPageData(Map<String, List<QFilter>> entityFilterMap, List<QFilter> qFilters);
}
