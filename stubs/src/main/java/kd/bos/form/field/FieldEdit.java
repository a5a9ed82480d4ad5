// Stand-in for the host platform: the control of a model field; its property is the field in the model's current entity type.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private LocaleString caption;

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().getProperty(key);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
