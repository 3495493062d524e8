/*
 * Collects the build script's crirge settings. Each library call adds a map to a set that
 * LoadLibraries later reads, and mcApi copies a name and version into one McApi object that
 * LoadMcApi reads.
 */
package net.zalviria.crirgeGradlePlugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.gradle.api.model.ObjectFactory;

public class CrirgeExtension {

    private final Set<Map<String, String>> libSet = new HashSet<>();
    private final McApi minecraftApi = new McApi();

    @Inject
    public CrirgeExtension(ObjectFactory objectFactory) {}

    public void library(Map<String, String> lib) {
        // Maps with equal entries collapse into one, because the set compares maps by their
        // contents.
        libSet.add(lib);
    }

    public void mcApi(Map<String, String> api) {
        minecraftApi.setName(api.get("name"));
        minecraftApi.setVersion(api.get("version"));
    }

    public Set<Map<String, String>> getLibs() {
        return libSet;
    }


    //getters
    public McApi getMinecraftApi() {
        return minecraftApi;
    }
}
