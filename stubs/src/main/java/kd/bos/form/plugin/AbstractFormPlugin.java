// Stand-in for the host platform: the base of form plugins: model, view, controls, page cache and empty event hooks.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public abstract class AbstractFormPlugin {
    private IFormView view;
    private final PageCache pageCache = new PageCache();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    /**
     * Registers nothing in this stub, unlike the platform's base plugin, which adds the plugin as
     * the click listener of each named control.
     */
    public void addClickListeners(String... keys) {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }
}
