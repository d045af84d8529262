/*
 * Turns page filters on project, WBS or task ids into filter lists per entity, stored in a
 * caller-owned map keyed by entity number. buildEntityFilterByPageData only appends to that map,
 * so several matching filters or repeated calls leave several conditions per entity. WBS
 * selections are widened through ProjectTreeUtil.queryWbsChild, task selections are looked up in
 * pmts_task to derive their WBS and initid values, and filters on any other property are ignored.
 */
package kd.pmc.pmts.business.helper.workbench;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.common.util.workbench.ProjectTreeUtil;

public class BuildFilterImpl implements BuildFilterInterface {


    @Override
    public void buildEntityFilterByPageData(Map<String, List<QFilter>> entityFilterMap, List<QFilter> qFilters) {
        for (QFilter filter : qFilters) {
            // Null entries in the page filter list are skipped instead of failing the loop.
            if(filter==null){
                continue;
            }
            //项目
            if (StringUtils.equals("project.id", filter.getProperty())) {
                // computeIfAbsent creates each entity's list on first use, so conditions from
                // earlier passes stay and the new one is appended.
                List<QFilter> qFilterList = entityFilterMap.computeIfAbsent("pmpd_project", k -> new ArrayList<>());
                Object projectId = filter.getValue();
                qFilterList.add(new QFilter("id","=",projectId));

                List<QFilter> wbsQFilterList = entityFilterMap.computeIfAbsent("pmts_wbs", k -> new ArrayList<>());
                wbsQFilterList.add(new QFilter("projectnum","=",projectId));

                List<QFilter> taskQFilterList = entityFilterMap.computeIfAbsent("pmts_task", k -> new ArrayList<>());
                taskQFilterList.add(new QFilter("projectnum","=",projectId));

                List<QFilter> matQFilterList = entityFilterMap.computeIfAbsent("pmts_materialreqlist", k -> new ArrayList<>());
                matQFilterList.add(new QFilter("project","=",projectId));
            } else if (StringUtils.equals("wbs.id", filter.getProperty())) {



                Object value = filter.getValue();
                List<Object> collect = new ArrayList<>();
                // A multi-select value arrives as a List and is used as-is; any other value, null
                // included, becomes a one-element list, so only an empty List is skipped below.
                if (value instanceof List) {
                    collect = (List<Object>) value;
                } else {
                    collect.add(value);
                }


                if (CollectionUtils.isNotEmpty(collect)) {
                    // idList starts with the selected ids and is passed to queryWbsChild, so the
                    // three filters below use whatever ids that call leaves in it.
                    List<Object> idList = new ArrayList<>();
                    idList.addAll(collect);
                    //包含子类
                    ProjectTreeUtil.queryWbsChild(collect,idList);


                    List<QFilter> qFilterList = entityFilterMap.computeIfAbsent("pmts_wbs", k -> new ArrayList<>());
                    qFilterList.add(new QFilter("id","in",idList));

                    List<QFilter> taskQFilterList = entityFilterMap.computeIfAbsent("pmts_task", k -> new ArrayList<>());
                    taskQFilterList.add(new QFilter("wbs","in",idList));

                    List<QFilter> matQFilterList = entityFilterMap.computeIfAbsent("pmts_materialreqlist", k -> new ArrayList<>());
                    matQFilterList.add(new QFilter("wbs","in",idList));
                }
            } else if(StringUtils.equals("task.id", filter.getProperty())){

                Object value = filter.getValue();
                List<Object> collect = new ArrayList<>();
                if (value instanceof List) {
                    collect = (List<Object>) value;
                } else {
                    collect.add(value);
                }
                if (CollectionUtils.isNotEmpty(collect)) {
                    //任务
                    //去重wbs
                    DynamicObjectCollection taskColl = QueryServiceHelper.query("pmts_task", "wbs,initid", new QFilter[]{new QFilter("id", "in", collect)});

                    // Tasks sharing a WBS yield one id after distinct.
                    List<Object> wbsList = taskColl.stream().map(x -> x.get("wbs")).distinct().collect(Collectors.toList());
                    //过滤wbs
                    List<QFilter> wbsQFilterList = entityFilterMap.computeIfAbsent("pmts_wbs", k -> new ArrayList<>());
                    wbsQFilterList.add(new QFilter("id","in",wbsList));

                    List<QFilter> qFilterList = entityFilterMap.computeIfAbsent("pmts_task", k -> new ArrayList<>());
                    // This filter takes collect before it may be reassigned below, so pmts_task
                    // always matches the selected ids.
                    qFilterList.add(new QFilter("id","in",collect));


                    List<Object> initidList = taskColl.stream().map(x -> x.get("initid")).filter(x->(Long)x!=0).distinct().collect(Collectors.toList());

                    // When any selected task has a non-zero initid, the material filter matches
                    // those initid values instead of the selected ids; for tasks 5 and 6 with
                    // initid 0 and 9 it becomes task in [9].
                    if(CollectionUtils.isNotEmpty(initidList)){
                        collect = initidList;
                    }

                    //物料领料
                    List<QFilter> matQFilterList = entityFilterMap.computeIfAbsent("pmts_materialreqlist", k -> new ArrayList<>());
                    matQFilterList.add(new QFilter("task","in",collect));
                }
            }
        }
    }
}
