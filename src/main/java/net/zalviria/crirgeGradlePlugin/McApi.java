/*
 * Holds an McApi's name and version as two mutable strings, each staying null until its setter is
 * called.
 */
package net.zalviria.crirgeGradlePlugin;

public class McApi {

    private String name;
    private String version;

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    //getters
    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
