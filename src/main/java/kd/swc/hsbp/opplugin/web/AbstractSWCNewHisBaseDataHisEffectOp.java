/*
 * Turns submitted history records into a new effective time version. Inside the transaction, each
 * record is copied onto an empty object of the base entity, marked status C and enabled, stamped
 * with the current user and time, and all are saved as a time version in one call. On success it
 * puts the ids of the first two new objects into the operation variables, along with a JSON map
 * from each original id to its new version id. On failure it throws a business exception. After
 * the transaction it sets the success message and appends any warning found in the showWarningTip
 * variable.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * 历史版本生效操作插件
 */
public class AbstractSWCNewHisBaseDataHisEffectOp extends AbstractOperationServicePlugIn {

    /**
     * 在执行操作的准备阶段被调用
     *
     * @param e 准备属性事件参数
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> preparePropFieldKeys = e.getFieldKeys();
        // Makes bsed and bsled part of the loaded fields, so the copy below carries them into the
        // new versions.
        preparePropFieldKeys.add("bsed");
        preparePropFieldKeys.add("bsled");
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] objs = args.getDataEntities();
        // A null entity array ends the step with nothing saved.
        if (objs == null) {
            return;
        }

        //当前用户
        DynamicObject currUser = new SWCDataServiceHelper("bos_user").generateEmptyDynamicObject();
        // Only the id is filled in, which is all the creator reference set on each new object
        // uses.
        currUser.set("id", RequestContext.get().getCurrUserId());

        // The helper targets the entity named by the first record's type with every "his" removed.
        // For example, a name xx_abchis becomes xx_abc.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(objs[0].
                getDataEntityType().getName().replace("his", ""));
        List<DynamicObject> newHisDys = new ArrayList<>(10);
        DynamicObject hisDyn = null;
        for (DynamicObject dynamicObject : objs) {
            hisDyn = serviceHelper.generateEmptyDynamicObject();
            // Copies the submitted values first, so the fixed status, enable, creator and
            // createtime set below override anything copied.
            SWCHisBaseDataHelper.transferDynamicObject(dynamicObject,
                    hisDyn, null, null);
            hisDyn.set("status", "C");
            hisDyn.set("enable", "1");
            hisDyn.set("creator", currUser);
            hisDyn.set("createtime", new Date());
            newHisDys.add(hisDyn);
        }

        // Only code "200" counts as success; otherwise the save fails.
        HisResponse<VersionChangeRespData> res = BaseDataHisHelper.saveTimeVersion(newHisDys.toArray(new DynamicObject[0]), true);
        if (res != null && "200".equals(res.getCode())) {
            // The ids of the first two returned objects are published as newPkId and currentPkId,
            // in that order, so the response must hold at least two objects.
            getOption().setVariableValue("newPkId", res.getData().getNewDynamicObjects()[0].getString("id"));
            getOption().setVariableValue("currentPkId", res.getData().getNewDynamicObjects()[1].getString("id"));
            setVersionRespData(objs, res);
        } else {
            // A null response leaves the %s slot of the failure message empty.
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("保存失败：%s",
                    "SWCNewHisBaseDataBlockSaveOp_0", "swc-hsbp-opplugin"), res == null ? "" : res.getMessage()));
        }
    }

    /**
     * 在操作事务提交结束后执行
     *
     * @param args 操作事务执行后回传的参数
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // This class never sets showWarningTip, so a tip appears only when another step has put it
        // in the option variables.
        String showWarningTip = getOption().getVariableValue("showWarningTip", null);
        String preMsg = ResManager.loadKDString("保存成功。", "SWCNewHisBlockBaseDataCommEdit_0",
                "swc-hsbp-formplugin");
        if (showWarningTip != null) {
            getOperationResult().setMessage(preMsg + showWarningTip);
        } else {
            getOperationResult().setMessage(preMsg);
        }
    }


    /***
     *
     * 构建原数据与新版本数据的映射关系
     * @param objs 原数据
     * @param res 版本保存结果
     */
    private void setVersionRespData(DynamicObject[] objs, HisResponse<VersionChangeRespData> res) {

        DynamicObject[] newDynamicObjects = res.getData().getNewDynamicObjects();
        long boid;
        long id;
        // Groups the new objects by boid, then by their own id, so all versions of one business
        // object sit together.
        Map<Long, Map<Long, DynamicObject>> groupByBoid = new HashMap<>(newDynamicObjects.length / 2);
        for (DynamicObject newDynamicObject : newDynamicObjects) {
            boid = newDynamicObject.getLong("boid");
            id = newDynamicObject.getLong("id");
            Map<Long, DynamicObject> map = groupByBoid.get(boid);
            if (map == null) {
                map = new HashMap<>(16);
            }
            map.put(id, newDynamicObject);
            groupByBoid.put(boid, map);
        }
        // For each original record, every new object in its boid group whose id equals neither the
        // original id nor the boid becomes its mapped version; if several qualify, the last one
        // iterated wins. Example: original id 150 with boid 100, and new objects 100 and 205 in
        // that group, gives 150 -> 205.
        Map<Long, Long> resResult = new HashMap<>(16);
        for (DynamicObject obj : objs) {
            boid = obj.getLong("boid");
            id = obj.getLong("id");
            Map<Long, DynamicObject> map = groupByBoid.get(boid);
            if (map != null) {
                for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
                    Long key = entry.getKey();
                    if (id != key && boid != key) {
                        resResult.put(id, entry.getValue().getLong("id"));
                    }
                }

            }
        }
        // The map is stored as a JSON string in the changeRespData option variable.
        getOption().setVariableValue("changeRespData", SerializationUtils.toJsonString(resResult));
    }


}
