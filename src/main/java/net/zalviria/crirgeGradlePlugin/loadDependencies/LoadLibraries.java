/*
 * Turns each library the build script declared into a Maven repository and dependencies, using the
 * fetched libraries object as a lookup table keyed by library name. The declared name selects an
 * entry: its repo URL becomes an authenticated repository, and its colon-separated name becomes
 * the dependency notation after getDependencyStringNotation swaps in any requested version. Flags
 * on the entry choose between annotationProcessor, compileOnly and implementation. LoadMcApi
 * reuses getDependencyStringNotation for its own notation.
 */
package net.zalviria.crirgeGradlePlugin.loadDependencies;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

import net.zalviria.crirgeGradlePlugin.CrirgeExtension;

import org.gradle.api.IllegalDependencyNotation;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPlugin;

public class LoadLibraries {


    public static void loadLibraries(Project project, String gitUsername, String gitPassword, JsonObject librariesRoot) throws InvalidUserDataException, IllegalDependencyNotation {
        Set<Map<String, String>> libraries = ((CrirgeExtension)project.getExtensions().getByName("crirge")).getLibs();
        // Credentials are required only when at least one library is declared. With an empty set
        // the loop does nothing and no exception is thrown.
        if((gitUsername != null && gitPassword != null) || libraries.size() == 0)
            for(Map<String,String> library : libraries) {
                String name;
                if((name= library.get("name")) == null) {
                    throw new IllegalDependencyNotation("the entry must have 'name' defined");
                }
                JsonObject libConfig;
                try {
                    // A missing key makes get return null, so the resulting NullPointerException
                    // is reported as an unknown library.
                    libConfig = librariesRoot.get(name).getAsJsonObject();
                } catch (NullPointerException e){
                    throw new IllegalDependencyNotation("Unknown library: "+name);
                }

                if(!libConfig.has("repo")) {
                    throw new IllegalDependencyNotation("The dependency was badly defined in the libraries script config. No repository URL defined");
                }

                if(!libConfig.has("name")) {
                    throw new IllegalDependencyNotation("The dependency was badly defined in the libraries script config. No dependency name URL defined");
                }

                // When the flags are absent, asLibrary defaults to true and asAnnotationProcessor
                // to false, so an entry with neither flag becomes an ordinary library.
                boolean asLibrary = !libConfig.has("asLibrary") || libConfig.get("asLibrary").getAsBoolean();
                boolean asAnnotationProcessor = libConfig.has("asAnnotationProcessor");
                if(asAnnotationProcessor)asAnnotationProcessor=libConfig.get("asAnnotationProcessor").getAsBoolean();

                // An entry with both flags false adds no repository and no dependency.
                if(asLibrary||asAnnotationProcessor) {
                    // The repository is named after the library and is added for each declared
                    // library map, before the dependencies that need it.
                    addRepo(project, name, libConfig.get("repo").getAsString(), gitUsername, gitPassword);

                    if (asAnnotationProcessor) {
                        project.getDependencies().add(JavaPlugin.ANNOTATION_PROCESSOR_CONFIGURATION_NAME, getDependencyStringNotation(library, libConfig.get("name").getAsString()));
                    }

                    if (asLibrary) {
                        // compileOnly applies only to the library role, so an entry that is both a
                        // library and an annotation processor gets two dependencies.
                        if (libConfig.has("compileOnly") && libConfig.get("compileOnly").getAsBoolean()) {
                            project.getDependencies().add(JavaPlugin.COMPILE_ONLY_CONFIGURATION_NAME, getDependencyStringNotation(library, libConfig.get("name").getAsString()));
                        } else {
                            project.getDependencies().add(JavaPlugin.IMPLEMENTATION_CONFIGURATION_NAME, getDependencyStringNotation(library, libConfig.get("name").getAsString()));
                        }
                    }
                }
            }
        else
            throw new InvalidUserDataException("gitUsername and/or gitPassword was not defined. These must be defined to access github packages for crirgeLib");

    }

    static String getDependencyStringNotation(Map<String, String> library, String name) throws IllegalDependencyNotation{
        String version;
        if((version= library.get("version")) != null) {
            // The third coordinate is replaced by the requested version: "g:a:1.0" with version
            // "2.0" becomes "g:a:2.0". Parts after the third are kept, and fewer than three
            // throw.
            String[] coordinates = name.split(":");
            try {
                coordinates[2] = version;
            } catch (ArrayIndexOutOfBoundsException e){
                throw new IllegalDependencyNotation("The dependency was badly defined in the libraries script config. It should have 3 attributes", e);
            }
            return String.join(":", coordinates);
        } else {
            return name;
        }
    }

    /**
     * Every repository gets the same Git credentials. Calling metadataSources with only artifact()
     * makes Gradle look for the artifact file itself instead of a POM or module file.
     */
    private static void addRepo(Project project, String libraryName, String url, String gitUsername, String gitPassword) {
        project.getRepositories().maven(repo->{
            repo.setUrl(url);
            repo.setName(libraryName);
            repo.credentials(auth->{
                auth.setUsername(gitUsername);
                auth.setPassword(gitPassword);
            });
            repo.metadataSources(metadata->{
                metadata.artifact();
            });
        });
    }
}
