/*
 * Tests the plugin with id net.zalviria.crirge by building throwaway projects through GradleHost,
 * then checking the dependencies, repositories, printed output and failure messages that result. A
 * local HTTP server, started once for the class, serves the dependency config JSON. Its status and
 * body sit in static fields that every test resets from a JSON file on disk and may then replace.
 * Each build gets a fresh folder with an optional gradle.properties, applies java and then the
 * plugin, configures the crirge extension, and finally fires afterEvaluate.
 */
package net.zalviria.crirgeGradlePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.activation.UnknownObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.GradleScriptException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.ModuleDependency;
import org.gradle.api.artifacts.repositories.MavenArtifactRepository;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginTest {

    /**
     * Text of a gradle.properties file that defines both credential keys the library tests need.
     */
    private static final String CREDENTIALS = "gitUsername=user\ngitPassword=secret\n";
    private static HttpServer configServer;
    private static String configUrl;
    /**
     * Read by the server handler on every request; set to 200 before each test, and set to 500
     * only by the fetch-failure test.
     */
    private static int status;
    private static String config;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startConfigServer() throws IOException {
        // Port 0 lets the OS pick a free port, so the real port has to be read back from
        // getAddress when building configUrl.
        configServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so any URL on this port gets the same status and
        // body.
        configServer.createContext("/", exchange -> {
            byte[] body = config.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        configServer.start();
        configUrl = "http://127.0.0.1:" + configServer.getAddress().getPort() + "/crirgeGithub/config/dependencies.json";
    }

    @AfterClass
    public static void stopConfigServer() {
        configServer.stop(0);
    }

    @Before
    public void serveStandInConfig() throws IOException {
        // Reset before each test because the fetch-failure test points this property at a closed
        // port.
        System.setProperty("crirge.configUrl", configUrl);
        status = 200;
        // A relative path, so the tests must run with the project root as the working directory.
        config = new String(Files.readAllBytes(Paths.get("stubs/config-server/crirgeGithub/config/dependencies.json")), StandardCharsets.UTF_8);
    }

    /** Applies the plugin by its id to a project with the given gradle.properties (none when null), as Gradle runs a build. */
    private Project build(String properties, Action<CrirgeExtension> crirge) throws IOException {
        // A new folder for each call, so builds within one test never see each other's
        // gradle.properties.
        File projectDir = folder.newFolder();
        if (properties != null) {
            Files.write(new File(projectDir, "gradle.properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
        }
        // The java plugin comes first so that implementation, compileOnly and annotationProcessor
        // exist, and the extension is filled in before afterEvaluate fires.
        return GradleHost.evaluate(projectDir, project -> {
            project.getPluginManager().apply("java");
            project.getPluginManager().apply("net.zalviria.crirge");
            crirge.execute(project.getExtensions().getByType(CrirgeExtension.class));
        });
    }

    private String failure(String properties, Action<CrirgeExtension> crirge) {
        // Returns only the message; a checked IOException from build makes the assertThrows fail,
        // because it expects a RuntimeException.
        return assertThrows(RuntimeException.class, () -> build(properties, crirge)).getMessage();
    }

    private static Map<String, String> lib(String name, String version) {
        // A HashMap accepts a null version, which the tests use to mean "take the version from the
        // config".
        Map<String, String> lib = new HashMap<>();
        lib.put("name", name);
        lib.put("version", version);
        return lib;
    }

    private static List<String> dependencies(Project project, String configuration) {
        // Sorting makes these lists independent of the order in which dependencies were declared.
        return project.getConfigurations().getByName(configuration).getDependencies().stream()
                .map(d -> d.getGroup() + ":" + d.getName() + ":" + d.getVersion()).sorted().collect(Collectors.toList());
    }

    private static MavenArtifactRepository repo(Project project, String name) {
        return (MavenArtifactRepository) project.getRepositories().getByName(name);
    }

    @Test
    public void librariesGetTheirRepositoryAndDependenciesByTheirFlags() throws IOException {
        Project project = build(CREDENTIALS, crirge -> {
            crirge.library(lib("crirgeLib", null));
            crirge.library(lib("crirgeAnnotations", "2.0"));
            crirge.library(lib("crirgeProcessor", null));
        });

        // A null version gives the config's 1.0.0, while the requested 2.0 overrides it. The
        // annotations library is expected in both compileOnly and annotationProcessor.
        assertEquals(Arrays.asList("net.zalviria:crirgeLib:1.0.0"), dependencies(project, "implementation"));
        assertEquals(Arrays.asList("net.zalviria:crirgeAnnotations:2.0"), dependencies(project, "compileOnly"));
        assertEquals(Arrays.asList("net.zalviria:crirgeAnnotations:2.0", "net.zalviria:crirgeProcessor:1.0.0"), dependencies(project, "annotationProcessor"));
        // getNames is a sorted set, so the repositories are listed alphabetically, one per
        // library.
        assertEquals(Arrays.asList("crirgeAnnotations", "crirgeLib", "crirgeProcessor"), new ArrayList<>(project.getRepositories().getNames()));
        MavenArtifactRepository repo = repo(project, "crirgeLib");
        assertEquals("https://maven.zalviria.example/crirgeLib", repo.getUrl().toString());
        assertEquals("user", repo.getCredentials().getUsername());
        assertEquals("secret", repo.getCredentials().getPassword());
        // Artifact metadata is on and POM metadata is off, so resolution should not need a pom
        // file.
        assertTrue(repo.getMetadataSources().isArtifactEnabled());
        assertFalse(repo.getMetadataSources().isMavenPomEnabled());
    }

    @Test
    public void passwordKeepsTheTextAfterASecondEqualsSign() throws IOException {
        // The password line holds a second '=', so only the first one may split key from value.
        Project project = build("gitUsername=user\ngitPassword=ab=cd\n", crirge -> crirge.library(lib("crirgeLib", null)));

        assertEquals("ab=cd", repo(project, "crirgeLib").getCredentials().getPassword());
    }

    @Test
    public void requestedVersionKeepsThePartsAfterTheThird() throws IOException {
        // "g:a:1.0:sources" has four parts; the requested 2.0 replaces the third, and the fourth
        // is expected to become the classifier.
        config = "{\"libraries\": {\"sources\": {\"repo\": \"r\", \"name\": \"g:a:1.0:sources\"}}, \"mcApi\": {}}";
        Project project = build(CREDENTIALS, crirge -> crirge.library(lib("sources", "2.0")));

        ModuleDependency dependency = (ModuleDependency) project.getConfigurations().getByName("implementation").getDependencies().iterator().next();
        assertEquals("2.0", dependency.getVersion());
        assertEquals("sources", dependency.getArtifacts().iterator().next().getClassifier());
    }

    @Test
    public void libraryMistakesFailWithTheirMessage() {
        Action<CrirgeExtension> crirgeLib = crirge -> crirge.library(lib("crirgeLib", null));
        String noCredentials = "gitUsername and/or gitPassword was not defined";
        // A missing file, a missing password and an empty password must all give the same message;
        // startsWith allows further text after it.
        assertTrue(failure(null, crirgeLib).startsWith(noCredentials));
        assertTrue(failure("gitUsername=user\n", crirgeLib).startsWith(noCredentials));
        assertTrue(failure("gitUsername=user\ngitPassword=\n", crirgeLib).startsWith(noCredentials));
        assertEquals("the entry must have 'name' defined", failure(CREDENTIALS, crirge -> crirge.library(lib(null, "2.0"))));
        assertEquals("Unknown library: nope", failure(CREDENTIALS, crirge -> crirge.library(lib("nope", null))));

        // Replaces the served config so that each entry breaks one rule: no repo, no name, and a
        // name with only two parts.
        config = "{\"libraries\": {\"noRepo\": {\"name\": \"g:a:1\"}, \"noName\": {\"repo\": \"r\"}, \"twoParts\": {\"repo\": \"r\", \"name\": \"g:a\"}}, \"mcApi\": {}}";
        // endsWith is used because only the end of these messages is fixed.
        assertTrue(failure(CREDENTIALS, crirge -> crirge.library(lib("noRepo", null))).endsWith("No repository URL defined"));
        assertTrue(failure(CREDENTIALS, crirge -> crirge.library(lib("noName", null))).endsWith("No dependency name URL defined"));
        assertTrue(failure(CREDENTIALS, crirge -> crirge.library(lib("twoParts", "2.0"))).endsWith("It should have 3 attributes"));
    }

    @Test
    public void mcApiAddsItsRepositoriesAndCompileOnlyDependencyOfTheRequestedVersion() throws IOException {
        // no gradle.properties: credentials are needed for libraries only
        Project project = build(null, crirge -> crirge.mcApi(lib("spigot", "1.20.1-R0.1-SNAPSHOT")));

        assertEquals(Arrays.asList("org.spigotmc:spigot-api:1.20.1-R0.1-SNAPSHOT"), dependencies(project, "compileOnly"));
        // "MavenLocal" sorts before "McApi" because 'a' < 'c'.
        assertEquals(Arrays.asList("MavenLocal", "McApi", "McApi2", "McApi3"), new ArrayList<>(project.getRepositories().getNames()));
    }

    @Test
    public void unknownMcApiFailsWithUnknownObjectException() {
        // The checked exception reaches the test wrapped in a GradleScriptException, so its cause
        // is what gets checked.
        GradleScriptException e = assertThrows(GradleScriptException.class, () -> build(null, crirge -> crirge.mcApi(lib("nope", null))));

        assertTrue(e.getCause() instanceof UnknownObjectException);
        assertEquals("MC API nope is unknown", e.getCause().getMessage());
    }

    @Test
    public void crirgeTestPrintsDependenciesAndRepositories() throws IOException {
        Project project = build(CREDENTIALS, crirge -> {
            crirge.library(lib("crirgeLib", null));
            crirge.mcApi(lib("paper", null));
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        // Autoflush pushes each println into the buffer at once; finally restores System.out even
        // if the task throws.
        System.setOut(new PrintStream(out, true));
        try {
            GradleHost.run(project, "crirgeTest");
        } finally {
            System.setOut(systemOut);
        }

        String printed = out.toString();
        assertTrue(printed.contains("implementation: Group: net.zalviria | Name: crirgeLib | Version: 1.0.0 | Reason: null"));
        // No version was requested here, so the config's version is expected.
        assertTrue(printed.contains("compileOnly: Group: io.papermc.paper | Name: paper-api | Version: 1.20.4-R0.1-SNAPSHOT"));
        // The trailing "\n" ties each check to a whole repository name, so "REPO: McApi" could not
        // pass on "McApi3".
        assertTrue(printed.contains("REPO: crirgeLib\n") && printed.contains("REPO: McApi3\n") && printed.contains("REPO: MavenLocal\n"));
    }

    @Test
    public void configFetchFailuresFailTheBuild() throws IOException {
        String message = "Error getting the libraries map from server";
        // The server still sends the body with the 500. An empty extension block shows the fetch,
        // and its failure, happen even with nothing declared.
        status = 500;
        assertEquals(message, failure(CREDENTIALS, crirge -> {}));

        int closedPort;
        // Binding port 0 and closing the socket at once leaves a free port where nothing listens,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("crirge.configUrl", "http://127.0.0.1:" + closedPort + "/dependencies.json");
        assertEquals(message, failure(CREDENTIALS, crirge -> {}));
    }
}
