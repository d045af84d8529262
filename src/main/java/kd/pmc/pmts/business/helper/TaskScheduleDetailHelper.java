package kd.pmc.pmts.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

public class TaskScheduleDetailHelper {

	/**
	 * The id of the run's detail record; the first call of a run creates and saves the pmts_taskschedule_detail record.
	 */
	public static long getDetailid(PmtsTaskRunTimeInfo ctx) {
		if (ctx.getDetailid() == 0) {
			DynamicObject detail = ORM.create().newDynamicObject(MetadataServiceHelper.getDataEntityType("pmts_taskschedule_detail"));
			SaveServiceHelper.save(new DynamicObject[] { detail });
			ctx.setDetailid(detail.getLong("id"));
		}
		return ctx.getDetailid();
	}
}
