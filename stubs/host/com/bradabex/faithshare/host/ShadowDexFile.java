// Host-side stand-in (stubs/host): answers the dex class list that Sugar ORM reads on a device.
package com.bradabex.faithshare.host;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host-side stand-in for the device's dex class list (not part of the app).
 * Sugar ORM 1.3 finds its record classes with new DexFile(sourceDir).entries(). Under Robolectric
 * the native DexFile.getClassNameList() returns null, so DFEnum.hasMoreElements() throws an NPE and
 * no table is ever created. This shadow answers that one native call with the class names found on
 * the JVM class path: every class under the DOMAIN_PACKAGE_NAME meta-data package (in every class
 * path root), or, without that meta-data, every class in the class path root holding the
 * Application class (target/classes, i.e. what the APK's dex would hold).
 */
@Implements(value = DexFile.class, isInAndroidSdk = false)
public class ShadowDexFile {

    private static volatile String[] cached;

    @Implementation
    protected static String[] getClassNameList(Object cookie) {
        String[] names = cached;
        if (names == null) {
            names = scan();
            cached = names;
        }
        return names.clone();
    }

    private static String[] scan() {
        Application app = RuntimeEnvironment.getApplication();
        ClassLoader loader = app.getClass().getClassLoader();
        String domain = null;
        try {
            ApplicationInfo ai = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle md = ai.metaData;
            domain = md == null ? null : md.getString("DOMAIN_PACKAGE_NAME");
        } catch (PackageManager.NameNotFoundException ignored) {
            // fall through: scan the application's root
        }
        List<String> out = new ArrayList<>();
        try {
            if (domain != null && !domain.isEmpty()) {
                String prefix = domain.replace('.', '/');
                // the sandbox class loader can list the same class path root twice: de-duplicate
                for (URL url : new LinkedHashSet<>(Collections.list(loader.getResources(prefix)))) {
                    collect(url, prefix, out);
                }
            } else {
                String self = app.getClass().getName().replace('.', '/') + ".class";
                URL url = loader.getResource(self);
                String s = url.toString();
                collect(new URL(s.substring(0, s.length() - self.length())), "", out);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot list app classes", e);
        }
        return new TreeSet<>(out).toArray(new String[0]);
    }

    private static void collect(URL url, String prefix, List<String> out) throws IOException {
        if ("file".equals(url.getProtocol())) {
            Path dir;
            try {
                dir = Paths.get(url.toURI());
            } catch (java.net.URISyntaxException e) {
                dir = new File(url.getPath()).toPath();
            }
            Path root = dir;
            for (String part : prefix.isEmpty() ? new String[0] : prefix.split("/")) {
                root = root.getParent();
            }
            final Path base = root;
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> out.add(toClassName(base.relativize(p).toString())));
            }
        } else if ("jar".equals(url.getProtocol())) {
            JarURLConnection conn = (JarURLConnection) url.openConnection();
            try (JarFile jar = new JarFile(conn.getJarFileURL().getFile())) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.startsWith(prefix) && name.endsWith(".class")) {
                        out.add(toClassName(name));
                    }
                }
            }
        }
    }

    private static String toClassName(String path) {
        String p = path.replace(File.separatorChar, '/');
        return p.substring(0, p.length() - ".class".length()).replace('/', '.');
    }
}
