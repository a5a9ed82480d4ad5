// Stand-in for the host platform: the configured way a form is shown.
package kd.bos.form;

public class FormConfig {
    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }
}
