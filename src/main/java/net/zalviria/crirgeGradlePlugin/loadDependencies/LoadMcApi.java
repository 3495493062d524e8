/*
 * Adds the Minecraft API dependency named in the crirge extension, if any, as compileOnly. Its
 * notation is resolved from the fetched mcApi object, and three remote Maven repositories plus the
 * local Maven repository are registered to fetch it from.
 */
package net.zalviria.crirgeGradlePlugin.loadDependencies;

import com.google.gson.JsonObject;

import java.rmi.activation.UnknownObjectException;
import java.util.Collections;

import net.zalviria.crirgeGradlePlugin.CrirgeExtension;
import net.zalviria.crirgeGradlePlugin.McApi;

import org.gradle.api.GradleScriptException;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPlugin;

public class LoadMcApi {

    public static void load(Project project, JsonObject mcApiRoot) {
        McApi api = ((CrirgeExtension)project.getExtensions().getByName("crirge")).getMinecraftApi();
        // If the build script never calls mcApi, no repositories or dependencies are added.
        if(api.getName() == null) {
            return;
        }

        // All three repositories share the name McApi.
        for(String url : new String[]{"https://hub.spigotmc.org/nexus/content/repositories/snapshots/", "https://oss.sonatype.org/content/repositories/snapshots", "https://oss.sonatype.org/content/repositories/central"}) {
            project.getRepositories().maven(repo->{
                repo.setUrl(url);
                repo.setName("McApi");
            });
        }
        project.getRepositories().mavenLocal();

        // A null version leaves the notation unchanged, because the singleton map then returns
        // null for version and getDependencyStringNotation returns the name as given.
        try{
            // The name must be a key of the fetched mcApi object. Its string value is the
            // dependency notation, whose third part a requested version replaces.
            project.getDependencies().add(JavaPlugin.COMPILE_ONLY_CONFIGURATION_NAME, LoadLibraries.getDependencyStringNotation(Collections.singletonMap("version", api.getVersion()), mcApiRoot.get(api.getName()).getAsString()));
        } catch(NullPointerException e){
            throw new GradleScriptException("An error occured resolving 'mcApi'", new UnknownObjectException("MC API "+api.getName()+" is unknown"));
        }
    }
}
