// Stand-in for the JDK class that JDK 17 removed, so that LoadMcApi loads and throws it there.
// It is appended to the boot class path of the JVM that hosts Gradle; it is not part of the plugin.
package java.rmi.activation;

public class UnknownObjectException extends Exception {

    public UnknownObjectException(String message) {
        super(message);
    }
}
