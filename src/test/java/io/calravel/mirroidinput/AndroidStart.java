package io.calravel.mirroidinput;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import io.calravel.mirroidinput.analytics.Sensors;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The application as Android starts it, named in robolectric.properties. Robolectric leaves the
 * manifest's content providers uncreated until first use, while Android creates them before
 * Application.onCreate (okdownload takes its context from its provider then), and grants the
 * install-time permissions. External storage is
 * an empty storage/emulated/0 with free space under the working directory, as on a phone, so that the app's
 * relative download path lands in it and the FileProvider, which keeps its roots for the whole
 * run, finds the same folder in every test. Analytics go to a collector on this machine.
 */
public class AndroidStart extends CalravelApplication {

    static final LocalWeb analytics = collector();

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        try {
            emptyStorage();
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE);
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class) Class.forName(info.name)).create(info);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Sensors.SA_SERVER_URL = analytics.url("/sa");
        super.onCreate();
    }

    private static LocalWeb collector() {
        try {
            return new LocalWeb().on("/sa", LocalWeb.status(200));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void emptyStorage() throws IOException {
        Path root = Paths.get("storage/emulated/0").toAbsolutePath();
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                paths.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(root)).forEach(path -> path.toFile().delete());
            }
        }
        Files.createDirectories(root);
        ShadowEnvironment.setExternalStorageDirectory(root);
        ShadowStatFs.registerStats(root.toFile(), 1 << 20, 1 << 19, 1 << 19);
    }
}
