/*
 * Blocks an operation on records that another user currently holds for editing. validate asks the
 * data mutex for lock details on every record's id under the entity's "modify" mutex group. It
 * then attaches an error to each locked record, naming the lock holder when a user name can be
 * found. The mutex handle is closed in finally, whether the check ends normally or throws.
 */
package kd.swc.hsbp.opplugin.validator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/***
 * 校验网络互斥
 *
 */
public class SWCNetworkControlValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(SWCNetworkControlValidator.class);


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // With no entities there is nothing to check, and no mutex is created.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        DataMutex dataMutex = null;
        try {
            dataMutex = DataMutex.create();
            // The entity name and mutex group come from the first entity, and every record is
            // queried under that one name and group.
            String entityId = dataEntities[0].getDataEntity().getDataEntityType().getName();
            String groupId = MutexHelper.getMutexGroupId(entityId, "modify");
            MutexBaseInfo baseInfo;
            List<MutexBaseInfo> queryList = new ArrayList<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                String pkId = dataEntity.getDataEntity().getString("id");
                baseInfo = new MutexBaseInfo();
                baseInfo.setDataObjId(pkId);
                baseInfo.setGroupId(groupId);
                baseInfo.setEntityNumber(entityId);
                queryList.add(baseInfo);
            }


            // One query covers all records; a null or empty answer means no record is locked, so
            // validation ends with no errors.
            List<MutexLockDataInfo> lockInfos = dataMutex.getLockInfo(queryList);
            if (lockInfos == null || lockInfos.size() == 0) {
                return;
            }
            // Locks are indexed by object id; if two lock entries share an id, the merge function
            // keeps the first one.
            Map<String, MutexLockDataInfo> lockInfoMap = lockInfos.stream().collect(Collectors.toMap(MutexLockDataInfo::getDataObjId, v -> v, (x, y) -> x));
            MutexLockDataInfo lockInfo = null;
            for (ExtendedDataEntity dataEntity : dataEntities) {
                String pkId = dataEntity.getDataEntity().getString("id");
                lockInfo = lockInfoMap.get(pkId);
                // Records with no lock entry pass without an error.
                if (null == lockInfo) {
                    continue;
                }
                String msg = this.getMutexNotification(lockInfo);
                // A null message means the lock carried no usable user, and the record is then let
                // through without an error.
                if (null != msg) {
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        } finally {
            // A failure while closing is only logged, so it does not replace the validation result
            // or an exception already thrown.
            try {
                if (null != dataMutex) {
                    dataMutex.close();
                }
            } catch (IOException exception) {
                LOGGER.error(exception);
            }
        }
    }

    /***
     * 网络互斥检测限制条件组装提示信息
     *
     * @param lockInfo 网络互斥检测返回信息
     * @return 提示信息
     */
    private String getMutexNotification(MutexLockDataInfo lockInfo) {
        // Returns null when the lock has no user id or the user lookup returns null; a present
        // user id must parse as a long.
        String userId = lockInfo.getUserId();
        if (!SWCStringUtils.isEmpty(userId)) {
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(userId));
            if (null != userInfo) {
                String userName = (String) userInfo.get("name");
                if (!SWCStringUtils.isEmpty(userName)) {
                    // The user's name fills the {0} slot of the message.
                    return ResManager.loadKDString("{0}正在编辑该记录，当前无法进行修改。", "SWCNetworkControlValidator_0", "swc-hsbp-formplugin"
                            , userName);
                }
                // The user exists but has an empty name, so the message names no one.
                return ResManager.loadKDString("网络互斥检测出有人正在编辑该记录，当前无法进行修改。", "SWCHisBlockBaseDataEdit_1", "swc-hsbp-formplugin");
            }
        }
        return null;
    }

}
