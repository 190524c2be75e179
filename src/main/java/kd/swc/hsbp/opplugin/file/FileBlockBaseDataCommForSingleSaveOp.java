/*
 * Before a save runs, removes each validator whose runtime class name exactly equals the named
 * database-config validator, so only that check is skipped and every other validator, including
 * subclasses under other names, still runs.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 文件类型相关数据保存
 * 因为文件关联的数据是共有基础资料，使用单一操作保存时，
 * 因保存校验中自己关联自己校验不通过的问题，
 * 需要在保存插件中将 数据依赖校验移除掉
 */
public class FileBlockBaseDataCommForSingleSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args){
        List<AbstractValidator> validators = args.getValidators();
        Iterator<AbstractValidator> it = validators.iterator();
        while(it.hasNext()){
            AbstractValidator validator = it.next();
            if("kd.hr.hbp.opplugin.validator.HRDataBaseConfigValidator".equals(validator.getClass().getName())){
                // 因保存单一操作校验中自己保存自己，又校验自己存在问题
                it.remove();
            }
        }
    }
}
