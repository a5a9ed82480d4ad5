// Stand-in for the host platform: a control of a form, by key.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    protected final String key;
    protected final IFormView view;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
