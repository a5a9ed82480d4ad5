// Stand-in for the host platform: names the database a query runs on (one database here).
package kd.bos.db;

public class DBRoute {
    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
