// Stand-in for the host platform: receives the rows a group reducer gives out.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
