// Stand-in for the host platform: the view of a form: controls, tips, visibility, opened forms.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    <T> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    void showTipNotification(String tip);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void showForm(FormShowParameter parameter);
}
