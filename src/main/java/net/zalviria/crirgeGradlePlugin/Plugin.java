/*
 * Registers the crirge extension and a crirgeTest task. After the project is evaluated, it fetches
 * a JSON dependency script over HTTP and reads credentials from the project's gradle.properties.
 * The script's libraries object and the credentials go to LoadLibraries, and then its mcApi object
 * goes to LoadMcApi; both read the values that the build script set on the extension. The
 * crirgeTest task prints the dependencies of every configuration and the name of every repository.
 */
package net.zalviria.crirgeGradlePlugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.zalviria.crirgeGradlePlugin.loadDependencies.LoadLibraries;
import net.zalviria.crirgeGradlePlugin.loadDependencies.LoadMcApi;

import org.gradle.api.GradleScriptException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.repositories.ArtifactRepository;

public class Plugin implements org.gradle.api.Plugin<Project> {
    @Override
    public void apply(Project project) {
        // This work waits until evaluation ends so that the crirge block in the build script has
        // filled the extension before the loaders read it. The extension is created below, after
        // this callback is registered, which works because the callback runs later.
        project.afterEvaluate(evaluatedProject -> {
            //read from the libraries script
            JsonObject libScriptRoot = getLibScript();
            //read settings info (password, username)
            Map<String, String> settings = readSettings(project);
            // a missing gradle.properties leaves the credentials undefined
            String gitUsername = settings == null ? null : settings.get("gitUsername");
            String gitPassword = settings == null ? null : settings.get("gitPassword");
            // A script without a libraries or mcApi key fails here with a NullPointerException,
            // since Gson's get returns null for a missing member.
            LoadLibraries.loadLibraries(project, gitUsername, gitPassword, libScriptRoot.get("libraries").getAsJsonObject());
            LoadMcApi.load(project, libScriptRoot.get("mcApi").getAsJsonObject());
        });

        project.getExtensions().create("crirge", CrirgeExtension.class);
        project.getTasks().create("crirgeTest").doLast(task->{


            for(Configuration c : task.getProject().getConfigurations()) {
                for(Dependency d : c.getAllDependencies()) {
                    System.out.println(c.getName()+": Group: "+d.getGroup()+" | Name: "+d.getName()+" | Version: "+d.getVersion()+" | Reason: "+d.getReason()+"\n");
                }
            }
            for(ArtifactRepository repo : task.getProject().getRepositories().getAsMap().values()) {
                System.out.println("REPO: "+repo.getName());
            }
        });
    }

    private Map<String, String> readSettings(Project project) throws GradleScriptException {
        Map<String, String> settings = new HashMap<>();
        // Reads only the gradle.properties in the project directory, one raw line at a time.
        try(BufferedReader br = new BufferedReader(new FileReader(new File(project.getProjectDir().getAbsolutePath()+"/gradle.properties")))){
            String line;
            while((line = br.readLine()) != null) {
                // Splits at the first equals sign only, so "a=b=c" stores the value "b=c".
                String[] keyAndValue = line.split("=", 2);
                // skip blank lines and lines without a value
                if(keyAndValue.length < 2 || keyAndValue[1].isEmpty()) continue;
                settings.put(keyAndValue[0], keyAndValue[1]);
            }
        } catch (FileNotFoundException e) {
            // A missing file is signalled by null rather than an empty map, and apply turns it
            // into null credentials.
            return null;
        } catch (IOException e){
            throw new GradleScriptException("An IOException was thrown when trying to read gradle.properties", e);
        }
        return settings;
    }

    private JsonObject getLibScript() throws GradleScriptException {
        String libScript = "";
        try
        {
            // When the crirge.configUrl system property is set, it replaces the default script
            // address.
            HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("crirge.configUrl", "https://crirge-config.example/crirgeGithub/config/dependencies.json")).openConnection();
            con.setDoInput(true);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestMethod("GET");
            con.connect();

            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))){
                String line;
                while((line = br.readLine()) != null) {
                    // readLine strips line breaks, so they are added back to keep the text a
                    // faithful copy for the JSON parser.
                    libScript += line+"\n";
                }

            }
            con.disconnect();
        }catch(IOException e){
            throw new GradleScriptException("Error getting the libraries map from server", e);
        }
        // Throws if the body parses to anything other than a JSON object, such as an array.
        return JsonParser.parseString(libScript).getAsJsonObject();
    }
}
