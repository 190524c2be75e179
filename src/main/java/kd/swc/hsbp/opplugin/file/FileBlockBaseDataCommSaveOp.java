/*
 * Marks saved rows as status C before the save transaction when the file they link to is an
 * audited, current version. The config whose page number equals the saved entity supplies the file
 * entity to check, the property of the saved row that holds the link, and whether that link is a
 * file, employee or person id. Rows whose linked id matches no such file keep their status, and
 * with no config or no usable property nothing changes. The after-transaction hook replaces the
 * result message with a localized success text.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 文件类型相关数据保存
 */
public class FileBlockBaseDataCommSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);

        DynamicObject[] objs = args.getDataEntities();
        if(objs == null){
            return;
        }
        // 查询当前保存的操作员工对应的档案是否在档案（非历史）中存在，
        // 并且需要是当前数据，档案是已审核状态。
        // step1.查询相关数据显示设置基础数据，找到已启用且页面编号为当前实体的配置数据
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_filedetaildisplayset");
        QFilter filter = new QFilter("enable","=","1");
        String entityName = objs[0].getDataEntityType().getName();
        filter.and("pagenumber","=",entityName);
        // Only one config is read for the page, taken in index order.
        DynamicObject conf = serviceHelper.queryOne(SWCHisBaseDataHelper.getSelectProperties(serviceHelper.getEntityName()), new QFilter[]{filter},"index");
        if(SWCObjectUtils.isEmpty(conf)){
            return;
        }
        String mainPropId = conf.getString("mainpropkey");
        String fileEntityName = conf.getString("entitytype.relatepageinfo.id");
        String dataQueryType = conf.getString("dataquerytype");// “1”档案号过滤，“2”员工查询，“3”人员查询
        // The fallback applies only to query type 1, so for employee or person filtering an empty
        // key ends the method at the next check.
        if(SWCStringUtils.isEmpty(mainPropId) && "1".equals(dataQueryType)){//档案号过滤,
            // 未配置主属性时，取当前实体中关联档案实体的属性
            mainPropId = SWCBaseDataHelper.getEntityPropKey(entityName, fileEntityName);
        }
        if(SWCStringUtils.isEmpty(mainPropId)){
            return;
        }
        // step1.2 获取主属性ids，本次需要保存的操作员工ids/人员ids/档案ids
        List<Long> dataIds = new ArrayList<>(10);
        for(DynamicObject obj : objs){
            // The id is read through the reference named by the key, e.g. key employee reads
            // employee.id.
            dataIds.add(obj.getLong(mainPropId +".id"));
        }
        // step2.根据上述规定对应的ids，查询对应档案、当前版本、档案状态为已审核的
        SWCDataServiceHelper fileSerHelper = new SWCDataServiceHelper(fileEntityName);
        QFilter tmpFilter = new QFilter("status","=","C");
        tmpFilter.and("iscurrentversion","=",Boolean.TRUE);
        // Example: for type 2, files are matched by employee.id, so a saved row whose employee is
        // 42 becomes C when a current, audited file of employee 42 exists.
        String mainPropFileRelId = "id";
        if("2".equals(dataQueryType)){
            mainPropFileRelId = "employee.id";
        }else if("3".equals(dataQueryType)){
            mainPropFileRelId = "person.id";
        }
        tmpFilter.and(mainPropFileRelId,"in",dataIds);
        DynamicObject[] fileArr = fileSerHelper.query(SWCHisBaseDataHelper.getSelectProperties(fileSerHelper.getEntityName()), new QFilter[]{tmpFilter});
        if(SWCArrayUtils.isEmpty(fileArr)){
            return;
        }
        // step3.档案为已审核且当前版本，且操作员工ids/人员ids/档案ids在对应档案中存在的，数据直接置为已审核状态
        Set<Long> auditFileOrPerIds = new HashSet<>(16);
        for(DynamicObject file : fileArr){
            auditFileOrPerIds.add(file.getLong(mainPropFileRelId));
        }

        for(DynamicObject obj : objs){
            if(auditFileOrPerIds.contains(obj.getLong(mainPropId +".id"))){
                // The status is set before the transaction writes, so the row is stored directly
                // as C.
                obj.set("status","C");
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The operation's result message is replaced with a localized save-succeeded text.
        getOperationResult().setMessage(ResManager.loadKDString("保存成功。",
                "SWCNewHisBlockBaseDataCommEdit_0", "swc-hsbp-formplugin"));

    }
}
