package net.renvetor.meybee.api.repository;

import com.google.common.reflect.ClassPath;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import net.renvetor.meybee.api.Meybee;

/**
 * Downloads the libraries that classes name with {@link Dependencies} into meybee/libs and adds
 * them to the class loader that loaded those classes.
 */
public class DependencyLoader {

    private static final Map<String, String> REPOSITORIES = Map.of("central", "https://repo.maven.apache.org/maven2/");
    private static final File LIBS_FOLDER = new File("meybee", "libs");

    private static final Set<Dependency> dependencies = new LinkedHashSet<>();
    private static ClassLoader classLoader;

    /**
     * Collects the dependencies of the classes in the package and its sub-packages.
     */
    public static void loadRecursive(Class<?> clazz, String packageName) {
        classLoader = clazz.getClassLoader();
        try {
            for (ClassPath.ClassInfo classInfo : ClassPath.from(classLoader).getTopLevelClassesRecursive(packageName)) {
                Dependencies annotation = classInfo.load().getAnnotation(Dependencies.class);
                if (annotation != null) {
                    dependencies.addAll(Set.of(annotation.value()));
                }
            }
        } catch (Exception exception) {
            Meybee.getLogger().log(Level.WARNING, "Error collecting dependencies in " + packageName, exception);
        }
    }

    /**
     * Downloads each collected library unless its jar is already there, then adds the jars to the
     * class loader when it is a URLClassLoader.
     */
    public static void loadLibs() {
        LIBS_FOLDER.mkdirs();
        for (Dependency dependency : dependencies) {
            File file = new File(LIBS_FOLDER, dependency.artifactId() + "-" + dependency.version() + ".jar");
            try {
                if (!file.exists()) {
                    String url = REPOSITORIES.get(dependency.repository()) + dependency.groupId().replace('.', '/') + "/"
                            + dependency.artifactId() + "/" + dependency.version() + "/" + file.getName();
                    Meybee.getLogger().info("Downloading " + url);
                    try (InputStream in = new URL(url).openStream()) {
                        Files.copy(in, file.toPath());
                    }
                }
                if (classLoader instanceof URLClassLoader) {
                    Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                    addURL.setAccessible(true);
                    addURL.invoke(classLoader, file.toURI().toURL());
                }
            } catch (Exception exception) {
                Meybee.getLogger().log(Level.WARNING, "Error loading library " + file.getName(), exception);
            }
        }
    }
}
