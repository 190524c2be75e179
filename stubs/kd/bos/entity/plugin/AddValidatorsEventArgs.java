// Stand-in for the platform's event that hands the operation's validators to its plug-ins.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(List<AbstractValidator> validators) {
        this.validators = validators;
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }
}
