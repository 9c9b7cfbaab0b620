// Stand-in for the host platform: form plug-in of a validation-rule option page.
package kd.bos.metadata.entity.validation;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractValidationParamPlugin<T> extends AbstractFormPlugin {
    public abstract T getValidation();

    public boolean checkValidation(StringBuilder errors) {
        return true;
    }
}
