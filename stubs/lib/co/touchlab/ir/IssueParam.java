// Stand-in for the issue reporter library's IssueParam: one name and value sent with a report.
package co.touchlab.ir;

public class IssueParam {
    private final String name;
    private final String value;

    public IssueParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
