// Stand-in for the host platform: wizard (steps) control.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.StepsOption;

public class Wizard extends Container {
    private List<StepsOption> stepsOptions = new ArrayList<>();
    private Map<String, Object> currentStep = new HashMap<>();

    public Wizard() {
    }

    public Wizard(String key) {
        super(key);
    }

    public List<StepsOption> getStepsOptions() {
        return stepsOptions;
    }

    public void setWizardStepsOptions(List<StepsOption> options) {
        stepsOptions = options == null ? new ArrayList<>() : new ArrayList<>(options);
        if (view instanceof stubs.host.FormView) {
            ((stubs.host.FormView) view).record("steps " + key + " " + com.alibaba.fastjson.JSON.toJSONString(stepsOptions));
        }
    }

    public void setWizardCurrentStep(Map<String, Object> step) {
        currentStep = step;
        if (view instanceof stubs.host.FormView) {
            ((stubs.host.FormView) view).record("currentStep " + key + " " + step);
        }
    }

    public Map<String, Object> getWizardCurrentStep() {
        return currentStep;
    }
}
