/*
 * Pushes related data forward after a file operation's transaction. It finds the enabled,
 * non-embedded display configs whose file type points at the operated entity. For each config,
 * rows still waiting to be submitted are submitted and then audited, and rows waiting for audit
 * are audited. The file, employee and person ids of the operated rows are collected once and
 * reused for every config, and the config's query type decides which list filters its page. A
 * failed submit or audit throws, which stops the remaining configs.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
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
 * 文件关联数据提交、审核
 *
 */
public class FileBlockBaseDataCommAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        if(objs == null){
            return;
        }
        /* *
         *
         * 如果所有文件类型中都未配置【相关数据显示设置】，则不需要执行审核关联数据操作
         * 查询相关数据显示设置基础数据，找到已启用+不是自定义嵌入页面的文件类型数据
         */
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_filedetaildisplayset");
        QFilter filter = new QFilter("enable","=","1");
        // Only the first row's entity type is read, so the whole batch is matched against configs
        // as a single entity.
        String entityName = objs[0].getDataEntityType().getName();
        filter.and("entitytype.relatepageinfo.id","=",entityName);
        filter.and("isselfembedpage","=",Boolean.FALSE);
        // Configs come back sorted by index, so related pages are handled in that order.
        DynamicObject[] confArr = serviceHelper.query(SWCHisBaseDataHelper.getSelectProperties(serviceHelper.getEntityName()), new QFilter[]{filter},"index");
        if(SWCArrayUtils.isEmpty(confArr)){
            return;
        }
        // The three id lists are built once from the operated rows and shared by every config and
        // by both status passes.
        List<Long> fileIds = Arrays.stream(objs).map(obj-> obj.getLong("id")).collect(Collectors.toList());
        List<Long> employeeIds = Arrays.stream(objs).map(obj-> obj.getLong("employee.id")).collect(Collectors.toList());
        List<Long> personIds = Arrays.stream(objs).map(obj-> obj.getLong("person.id")).collect(Collectors.toList());
        // 当关联数据状态为待提交时，先提交后审核关联数据；当关联数据状态为待审核时，执行审核。
        for(DynamicObject conf : confArr){
            // The A pass runs before the B pass, and each pass queries the related page again with
            // its own status filter.
            auditFileRelateData(fileIds,employeeIds,personIds,conf,"A");//待提交
            auditFileRelateData(fileIds,employeeIds,personIds,conf,"B");//待审核
        }


    }

    private void  auditFileRelateData(List<Long> fileIds,List<Long> employeeIds,List<Long> personIds,DynamicObject conf,String status){
        String pageNumber = conf.getString("pagenumber");
        String mainPropKey = conf.getString("mainpropkey");
        String dataQueryType = conf.getString("dataquerytype");
        String fileEntityName = conf.getString("entitytype.relatepageinfo.id");
        if(SWCStringUtils.isEmpty(mainPropKey)){
            // Without a configured key, the property on the related page that points at the file
            // entity named in this config is used. If none is found, this config is skipped.
            mainPropKey = SWCBaseDataHelper.getEntityPropKey(pageNumber, fileEntityName);
        }
        if(SWCStringUtils.isEmpty(mainPropKey)){
            return;
        }
        SWCDataServiceHelper tmpSerHelper = new SWCDataServiceHelper(pageNumber);
        QFilter tmpFilter = new QFilter("status","=",status);
        // With a query type other than 1, 2 or 3, only the status condition is applied, so every
        // row of the page in that status is picked up.
        if("1".equals(dataQueryType)){//按档案号过滤
            tmpFilter.and(mainPropKey,"in",fileIds);
        }else if("2".equals(dataQueryType)){//按员工过滤
            tmpFilter.and(mainPropKey,"in",employeeIds);
        }else if("3".equals(dataQueryType)){//按人员过滤
            tmpFilter.and(mainPropKey,"in",personIds);
        }
        DynamicObject[] dataArr = tmpSerHelper.query(SWCHisBaseDataHelper.getSelectProperties(tmpSerHelper.getEntityName()), new QFilter[]{tmpFilter});
        if(SWCArrayUtils.isEmpty(dataArr)){
            return;
        }
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // Only rows in A need a submit before the audit, while B rows go straight to audit.
        if("A".equals(status)){
            OperationResult opResultSubmit = opImpl.localInvokeOperation("submit", dataArr, operateOption);
            if(!opResultSubmit.isSuccess()){
                // Throwing here leaves the loop in endOperationTransaction and carries the
                // operation's own message.
                throw new KDBizException(opResultSubmit.getMessage());
            }
        }
        OperationResult opResultAudit = opImpl.localInvokeOperation("audit", dataArr, operateOption);
        if(!opResultAudit.isSuccess()){
            throw new KDBizException(opResultAudit.getMessage());
        }
    }
}
