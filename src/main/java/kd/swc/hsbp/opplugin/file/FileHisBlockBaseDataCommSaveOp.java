/*
 * Moves related data forward after a save of history-model related data. It looks up the config
 * for the saved page and the audited, current files that the saved rows link to. Saved rows that
 * are the current version, link to such a file and are still in status A are reloaded by id, then
 * submitted and audited. Rows that are not the current version and have data status -3 receive
 * confirmchange. The three operations run in this order through one helper, which logs each result
 * and throws when an operation reports failure.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 文件类型相关数据（历史模型）保存，
 * 保存后自动提交、审核关联数据，或对非当前版本数据执行确认变动
 */
public class FileHisBlockBaseDataCommSaveOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(FileHisBlockBaseDataCommSaveOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);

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
        DynamicObject conf = serviceHelper.queryOne(SWCHisBaseDataHelper.getSelectProperties(serviceHelper.getEntityName()), new QFilter[]{filter},"index");
        if(SWCObjectUtils.isEmpty(conf)){
            return;
        }
        String mainPropId = conf.getString("mainpropkey");
        String fileEntityName = conf.getString("entitytype.relatepageinfo.id");
        String dataQueryType = conf.getString("dataquerytype");// “1”档案号过滤，“2”员工查询，“3”人员查询
        // The fallback applies only to query type 1, so for employee or person filtering an empty
        // key ends the method below.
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
            // The id is read through the reference named by the key, e.g. key person reads
            // person.id.
            dataIds.add(obj.getLong(mainPropId +".id"));
        }
        // step2.根据上述规定对应的ids，查询对应档案、当前版本、档案状态为已审核的
        SWCDataServiceHelper fileSerHelper = new SWCDataServiceHelper(fileEntityName);
        QFilter tmpFilter = new QFilter("status","=","C");
        tmpFilter.and("iscurrentversion","=",Boolean.TRUE);
        String mainPropFileRelId = "id";
        // Example: for type 3, files are matched by person.id, so a saved row whose person is 8
        // qualifies only when a current, audited file of person 8 exists.
        if("2".equals(dataQueryType)){
            mainPropFileRelId = "employee.id";
        }else if("3".equals(dataQueryType)){
            mainPropFileRelId = "person.id";
        }
        tmpFilter.and(mainPropFileRelId,"in",dataIds);
        DynamicObject[] fileArr = fileSerHelper.query(SWCHisBaseDataHelper.getSelectProperties(fileSerHelper.getEntityName()), new QFilter[]{tmpFilter});
        // An empty result ends the method here, so confirmchange is skipped as well, even for rows
        // that would otherwise qualify for it.
        if(SWCArrayUtils.isEmpty(fileArr)){
            return;
        }
        // step3.档案为已审核且当前版本，且操作员工ids/人员ids/档案ids在对应档案中存在的，我们会自动执行审核操作
        Set<Long> auditFileOrPerIds = new HashSet<>(16);
        for(DynamicObject file : fileArr){
            auditFileOrPerIds.add(file.getLong(mainPropFileRelId));
        }

        // Ids go into a set, so each qualifying row is submitted and audited once.
        Set<Long> waitAuditIds = new HashSet<>(16);
        List<DynamicObject> waitConfirmDys  = new ArrayList<>(10);
        for(DynamicObject obj : objs){
            // 当前版本、档案已审核且待提交的数据，自动提交并审核；
            // 非当前版本且数据状态为-3的数据，执行确认变动
            boolean isCurrver = obj.getBoolean("iscurrentversion");
            String status = obj.getString("status");
            String dataStatus = obj.getString("datastatus");
            // Example: a current-version row in status A whose linked file is current and audited
            // enters the audit set, while the same row in status B does not.
            if(isCurrver && auditFileOrPerIds.contains(obj.getLong(mainPropId +".id"))
                && "A".equals(status)){
                waitAuditIds.add(obj.getLong("id"));
            }
            // The two tests are independent, but isCurrver keeps a row from being in both groups.
            if(!isCurrver && "-3".equals(dataStatus)){
                waitConfirmDys.add(obj);
            }
        }
        // 把currentIds对应的待提交的数据，执行提交操作、审核操作
        SWCDataServiceHelper currHelper = new SWCDataServiceHelper(entityName);
        // Rows to audit are reloaded through the helper by primary key instead of using the
        // in-memory objects, while confirmchange below receives the saved objects themselves.
        DynamicObject[] waitAuditDys = currHelper.query(waitAuditIds.toArray());
        // Submit must come before audit, and if submit throws, neither audit nor confirmchange is
        // reached.
        invokeOperation("submit",waitAuditDys);
        invokeOperation("audit",waitAuditDys);
        invokeOperation("confirmchange",waitConfirmDys.toArray(new DynamicObject[waitConfirmDys.size()]));
    }

    private void invokeOperation(String operationKey,DynamicObject[] dataEntities){
        OperationServiceImpl opImpl = new OperationServiceImpl();
        // Each call gets a fresh default option.
        OperateOption operateOption = OperateOption.create();
        OperationResult operationResult = opImpl.localInvokeOperation(operationKey, dataEntities,  operateOption);
        // A null result returns without logging or throwing.
        if(operationResult == null){
            return;
        }
        log.info("FileHisBlockBaseDataCommSaveOp operationKey={0}  operationResult.isSuccess = {1}", operationKey, operationResult.isSuccess());
        log.info("FileHisBlockBaseDataCommSaveOp operationKey={0}  operationResult.getMessage= {1}", operationKey, operationResult.getMessage());
        StringBuilder sb = new StringBuilder();
        // Joins every error or validation message with semicolons, e.g. messages x and y give x;y.
        for (IOperateInfo operateInfo: operationResult.getAllErrorOrValidateInfo()) {
            if (sb.length() >= 1) {
                sb.append(';');
            }
            sb.append(operateInfo.getMessage());
        }
        log.info("FileHisBlockBaseDataCommSaveOp operationKey={0}  operationResult.sb.toString= {1}", operationKey, sb.toString());
        if (operationResult == null) {
            throw new KDException(new ErrorCode("", "Batch save error."));
        } else if (!operationResult.isSuccess() && sb.length() >= 1) {
            throw new KDException(new ErrorCode("", sb.toString()));
        } else if (!operationResult.isSuccess()) {
            throw new KDException(new ErrorCode("", operationResult.getMessage()));
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The operation's result message is replaced with a localized save-succeeded text.
        getOperationResult().setMessage(ResManager.loadKDString("保存成功。",
                "SWCNewHisBlockBaseDataCommEdit_0", "swc-hsbp-formplugin"));
    }
}
