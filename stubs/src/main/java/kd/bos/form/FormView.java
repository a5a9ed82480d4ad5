// Stand-in for the host platform: the view of an open form; records what the plugins ask of it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.report.ReportList;

public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private DataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormView(FormShowParameter showParameter) {
        this.showParameter = showParameter;
    }

    public void setModel(DataModel model) {
        this.model = model;
    }

    /** The control of a key: the report list, the common filter grid, or the control of a model field; null when none. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            DynamicProperty prop = model.getDataEntityType().getProperty(key);
            if ("reportlistap".equals(key)) {
                control = new ReportList(key, this);
            } else if ("commonfs".equals(key)) {
                control = new FilterGrid(key, this);
            } else if (prop == null) {
                return null;
            } else if ("mulbasedata".equals(prop.getKind())) {
                control = new MulBasedataEdit(key, this);
            } else if ("basedata".equals(prop.getKind())) {
                control = new BasedataEdit(key, this);
            } else if ("combo".equals(prop.getKind())) {
                control = new ComboEdit(key, this);
            } else {
                control = new FieldEdit(key, this);
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /**
     * Only records the tip so it can be read back; the platform shows it to the user.
     */
    @Override
    public void showTipNotification(String tip) {
        tips.add(tip);
    }

    public List<String> getTips() {
        return tips;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    /**
     * Does nothing in this stub, whereas the platform view refreshes the control on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Only records the parameter here; the platform opens the form.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
