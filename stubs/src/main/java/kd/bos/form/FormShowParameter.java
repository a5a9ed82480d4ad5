// Stand-in for the host platform: what a form is opened with.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    /**
     * The app id is fixed here and has no setter, whereas the platform's show parameter carries
     * whatever app id its caller sets.
     */
    private String appId = "ccm";
    private final OpenStyle openStyle = new OpenStyle();
    private final FormConfig formConfig = new FormConfig();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private String permissionItemId;
    private boolean hasRight;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    @Override
    public String toString() {
        return formId + " " + openStyle.getShowType() + (customParams.isEmpty() ? "" : " " + customParams);
    }
}
