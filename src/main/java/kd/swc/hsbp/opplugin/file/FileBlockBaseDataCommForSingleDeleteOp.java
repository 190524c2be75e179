/*
 * Before a delete runs, removes each validator whose runtime class name exactly equals the named
 * database-config validator and keeps all others, including subclasses that have other names.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 文件类型相关数据删除
 * 因为文件关联的数据是共有基础资料，使用单一操作删除时，
 * 因删除校验中自己关联自己删除校验不通过的问题，
 * 需要在删除插件中将 数据依赖校验移除掉
 */
public class FileBlockBaseDataCommForSingleDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args){
        List<AbstractValidator> validators = args.getValidators();
        Iterator<AbstractValidator> it = validators.iterator();
        while(it.hasNext()){
            AbstractValidator validator = it.next();
            if("kd.hr.hbp.opplugin.validator.HRDataBaseConfigValidator".equals(validator.getClass().getName())){// 因删除校验中自己删除自己存在问题的校验
                // Removing through the iterator keeps the walk valid while the list shrinks.
                it.remove();
            }
        }
    }
}
