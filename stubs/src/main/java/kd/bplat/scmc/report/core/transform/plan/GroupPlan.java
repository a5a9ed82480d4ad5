// Stand-in for the host platform: the key columns a report groups by and the quantity columns it sums.
package kd.bplat.scmc.report.core.transform.plan;

import java.util.Set;

public class GroupPlan {
    private Set<String> keyCols;
    private Set<String> qtyCols;

    public GroupPlan(Set<String> keyCols, Set<String> qtyCols) {
        this.keyCols = keyCols;
        this.qtyCols = qtyCols;
    }

    public Set<String> getKeyCols() {
        return keyCols;
    }

    public void setKeyCols(Set<String> keyCols) {
        this.keyCols = keyCols;
    }

    public Set<String> getQtyCols() {
        return qtyCols;
    }
}
