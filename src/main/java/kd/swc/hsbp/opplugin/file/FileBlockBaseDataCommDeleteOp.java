/*
 * Deletes the related rows that belong to deleted files. Only deleted files in status A contribute
 * their file, employee and person ids. For each enabled, non-embedded config of the file entity,
 * the related page's rows in status A are found by file, employee or person id and removed through
 * the delete operation, and a failed delete throws. When filtering by employee or person, ids that
 * other files of the same entity still reference are dropped first, so rows shared with a file
 * that is kept survive.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 文件类型相关数据维护功能配置
 * 当删除档案时，将对应员工/人员的文件类型相关数据也一起删除;
 */
public class FileBlockBaseDataCommDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * 增加状态等字段，endOperationTransaction中使用
     * @param args
     */
    public void onPreparePropertys(PreparePropertysEventArgs args){
        // Without these keys the rows handed to endOperationTransaction may lack the status and
        // reference values read there.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("person");
        fieldKeys.add("depemp");
        fieldKeys.add("employee");
    }
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        if(objs == null){
            return;
        }
        List<Long> fileIds = new ArrayList<>(10);
        List<Long> employeeIds = new ArrayList<>(10);
        List<Long> personIds = new ArrayList<>(10);
        // Example: of three deleted files with statuses A, C and A, only the first and third add
        // ids, which keeps the three lists aligned row by row.
        for(DynamicObject selectedRow : objs){
            if("A".equals(selectedRow.getString("status"))){
                fileIds.add(selectedRow.getLong("id"));
                employeeIds.add(selectedRow.getLong("employee.id"));
                personIds.add(selectedRow.getLong("person.id"));
            }
        }
        /* *
         *
         * 如果所有文件类型中都未配置【相关数据显示设置】，则不需要执行删除关联数据操作
         * 查询相关数据显示设置基础数据，找到已启用+不是自定义嵌入页面的文件类型数据
         */
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_filedetaildisplayset");
        QFilter filter = new QFilter("enable","=","1");
        // Only the first row's entity type is read, so the batch is matched against configs as one
        // entity.
        String entityName = objs[0].getDataEntityType().getName();
        filter.and("entitytype.relatepageinfo.id","=",entityName);
        filter.and("isselfembedpage","=",Boolean.FALSE);
        DynamicObject[] confArr = serviceHelper.query(SWCHisBaseDataHelper.getSelectProperties(serviceHelper.getEntityName()), new QFilter[]{filter},"index");
        if(SWCArrayUtils.isEmpty(confArr)){
            return;
        }


        // The id lists are shared across configs, so ids removed by the employee or person check
        // in one config stay removed for the configs after it.
        for(DynamicObject conf : confArr){
            deleteFileRelateData(fileIds,employeeIds,personIds,conf,"A");//待提交
        }
    }

    private void  deleteFileRelateData(List<Long> fileIds,List<Long> employeeIds,List<Long> personIds,DynamicObject conf,String status){
        String pageNumber = conf.getString("pagenumber");
        String mainPropKey = conf.getString("mainpropkey");
        String dataQueryType = conf.getString("dataquerytype");
        String fileEntityName = conf.getString("entitytype.relatepageinfo.id");
        if(SWCStringUtils.isEmpty(mainPropKey)){
            // The fallback key is the property that points at the file entity named in this config.
            mainPropKey = SWCBaseDataHelper.getEntityPropKey(pageNumber, fileEntityName);
        }
        if(SWCStringUtils.isEmpty(mainPropKey)){
            return;
        }
        SWCDataServiceHelper tmpSerHelper = new SWCDataServiceHelper(pageNumber);
        QFilter tmpFilter = new QFilter("status","=",status);
        if("1".equals(dataQueryType)){//按档案号过滤
            // Filtering by file id skips the shared-id check and uses the deleted files' ids as
            // they are.
            tmpFilter.and(mainPropKey,"in",fileIds);
        }else if("2".equals(dataQueryType)){//按员工过滤
            // 员工ID在其他档案的数据中存在时，不能被删除
            checkIsExistsOtherFileCanNotDelte(fileIds,employeeIds,fileEntityName,"employee.id");
            // The check runs first, so the in-filter is built from the already reduced list.
            tmpFilter.and(mainPropKey,"in",employeeIds);
        }else if("3".equals(dataQueryType)){//按人员过滤
            // 人员ID在其他档案的数据中存在时，不能被删除
            checkIsExistsOtherFileCanNotDelte(fileIds,personIds,fileEntityName,"person.id");
            tmpFilter.and(mainPropKey,"in",personIds);
        }
        DynamicObject[] dataArr = tmpSerHelper.query(SWCHisBaseDataHelper.getSelectProperties(tmpSerHelper.getEntityName()), new QFilter[]{tmpFilter});
        if(SWCArrayUtils.isEmpty(dataArr)){
            return;
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // Every call from endOperationTransaction passes A, so delete runs whenever matching rows
        // are found.
        if("A".equals(status)){
            OperationResult opResultDelete = opImpl.localInvokeOperation("delete", dataArr, operateOption);
            if(!opResultDelete.isSuccess()){
                throw new KDBizException(opResultDelete.getMessage());
            }
        }
    }

    /**
     * 检查员工ID，人员ID是否存在保留的档案数据中
     * @param waitDelIds：待删除的员工ID或人员ID，存在于其他档案中的会被移除
     */
    private void checkIsExistsOtherFileCanNotDelte(List<Long> fileIds,List<Long> waitDelIds,String fileEntityName,String prop){
        SWCDataServiceHelper fileSerHelper = new SWCDataServiceHelper(fileEntityName);
        QFilter fileFilter = new QFilter(prop,"in",waitDelIds);
        // Example: deleting file 5 of employee 7 while file 9 also belongs to employee 7 makes
        // this query return file 9, so 7 is removed and employee 7's related rows are kept.
        fileFilter.and("id","not in",fileIds);
        // Only the compared property is loaded, because that is the only value read back.
        DynamicObject[] fileArr = fileSerHelper.query(prop, fileFilter.toArray());
        if(fileArr == null || fileArr.length ==0){
            return;
        }
        List<Long> canNotDelIds = Arrays.stream(fileArr).map(dy->dy.getLong(prop)).collect(Collectors.toList());
        // removeAll drops every occurrence of a matched id, so duplicates leave together.
        waitDelIds.removeAll(canNotDelIds);
    }
}
