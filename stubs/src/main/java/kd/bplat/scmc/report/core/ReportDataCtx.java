// Stand-in for the host platform: the state of one report query that the engine and the data handle share.
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.entity.report.ReportQueryParam;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.core.transform.plan.GroupPlan;

public class ReportDataCtx {
    private final ReportQueryParam queryParam;
    private final ReportConf reportConf;
    private final JobSession currentJob = new JobSession();
    private final Set<String> showKeyCols;
    private final Set<String> sumKeyCols;
    private final Set<String> sumKeyCols4Count = new LinkedHashSet<>();
    private final Set<String> showQtyCols;
    private GroupPlan groupPlan;
    private List<Set<String>> sumPlans;
    private Boolean useDefGroup = Boolean.TRUE;
    private Boolean useDefSum = Boolean.TRUE;

    public ReportDataCtx(ReportQueryParam queryParam, ReportConf reportConf, Set<String> showKeyCols, Set<String> sumKeyCols,
            Set<String> showQtyCols) {
        this.queryParam = queryParam;
        this.reportConf = reportConf;
        this.showKeyCols = showKeyCols;
        this.sumKeyCols = sumKeyCols;
        this.showQtyCols = showQtyCols;
        this.sumKeyCols4Count.addAll(sumKeyCols);
        this.groupPlan = new GroupPlan(new LinkedHashSet<>(showKeyCols), new LinkedHashSet<>(showQtyCols));
        this.sumPlans = sumKeyCols.isEmpty() ? null : new ArrayList<>(List.of(sumKeyCols));
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public Map<String, Object> getParams() {
        return queryParam.getCustomParam();
    }

    public Object getParam(String key) {
        return queryParam.getCustomParam().get(key);
    }

    public ReportConf getReportConf() {
        return reportConf;
    }

    public JobSession getCurrentJob() {
        return currentJob;
    }

    public Set<String> getShowKeyCols() {
        return showKeyCols;
    }

    public Set<String> getSumKeyCols() {
        return sumKeyCols;
    }

    public Set<String> getSumKeyCols4Count() {
        return sumKeyCols4Count;
    }

    public Set<String> getShowQtyCols() {
        return showQtyCols;
    }

    public GroupPlan getGroupPlan() {
        return groupPlan;
    }

    public void setGroupPlans(GroupPlan groupPlan) {
        this.groupPlan = groupPlan;
    }

    public List<Set<String>> getSumPlans() {
        return sumPlans;
    }

    public void setSumPlans(List<Set<String>> sumPlans) {
        this.sumPlans = sumPlans;
    }

    public Boolean getUseDefGroup() {
        return useDefGroup;
    }

    public void setUseDefGroup(Boolean useDefGroup) {
        this.useDefGroup = useDefGroup;
    }

    public Boolean getUseDefSum() {
        return useDefSum;
    }

    public void setUseDefSum(Boolean useDefSum) {
        this.useDefSum = useDefSum;
    }
}
