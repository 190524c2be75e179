/*
 * Validator whose validate method is empty, so it adds no error and every data entity passes.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SWCBaseDataCtrlStrategyValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(SWCBaseDataCtrlStrategyValidator.class);


    @Override
    public void validate() {
    }

}
