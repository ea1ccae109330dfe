package com.evdazo.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Builds a small APK (a manifest only) with Debian's aapt, as the build does.
 */
public final class TestApk {

    private TestApk() {
    }

    public static File build(File apk, String packageName, int versionCode, String versionName) throws IOException, InterruptedException {
        File manifest = new File(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\""
                + " android:versionName=\"" + versionName + "\"><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        apk.getParentFile().mkdirs();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getAbsolutePath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getAbsolutePath())
                .redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed: " + output);
        }
        manifest.delete();
        manifest.getParentFile().delete();
        return apk;
    }
}
