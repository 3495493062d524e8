package net.zalviria.crirgeGradlePlugin;

import java.io.File;
import java.util.Collections;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Gradle's part, for the tests and the example: ProjectBuilder hosts a project, the build script
 * configures it, the afterEvaluate actions run, then the named tasks' actions.
 */
public class GradleHost {

    public static Project evaluate(File projectDir, Action<Project> buildScript) {
        ProjectInternal project = (ProjectInternal) ProjectBuilder.builder().withProjectDir(projectDir).build();
        buildScript.execute(project);
        project.getProjectEvaluationBroadcaster().afterEvaluate(project, project.getState());
        return project;
    }

    public static void run(Project project, String taskName) {
        Task task = project.getTasks().getByName(taskName);
        task.getActions().forEach(action -> action.execute(task));
    }

    /** Arguments: the project's folder, then the tasks to run. A failure prints its causes' messages, as Gradle does. */
    public static void main(String[] args) {
        try {
            Project project = evaluate(new File(args[0]), p -> p.apply(Collections.singletonMap("from", "build.gradle")));
            for (int i = 1; i < args.length; i++) {
                run(project, args[i]);
            }
        } catch (RuntimeException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                System.err.println("> " + cause.getMessage());
            }
            System.exit(1);
        }
        // Gradle's worker threads would keep the JVM running.
        System.exit(0);
    }
}
