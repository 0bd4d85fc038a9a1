/*
 * Robolectric tests of the app center page in WIFIcomeActivity and of the JavaScript bridge object
 * its web view exposes. Each test opens the page on Wi-Fi, calls bridge methods as the page would,
 * and checks what follows: started intents, dialogs, toasts, scripts handed back to the page,
 * requests seen by a LocalWeb server on this machine, and the events the analytics collector
 * received. Downloads and link lookups run on real background threads, so tests poll with
 * TestSupport.waitFor and idle the main looper to run what those threads post.
 */
package io.calravel.mirroidinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.calravel.mirroidinput.activity.WIFIcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The th-rTH qualifier sets the device locale, which getLanguage and getCountry must report as th
 * and TH.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "th-rTH")
public class AppCenterTest {

    private static final String GAME = "com.example.game";
    private final Context context = RuntimeEnvironment.getApplication();
    private WIFIcomeActivity activity;
    private WebView page;
    private WIFIcomeActivity bridge;

    @Before
    public void openAppCenter() {
        // Storage write is granted on top of the permissions AndroidStart grants, so a download
        // can write its apk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Wi-Fi by default, so downloadApk starts at once with no off-Wi-Fi notice; one test
        // switches to mobile.
        network(ConnectivityManager.TYPE_WIFI);
        // A phone has been up a while; okdownload reports progress only past its interval since 0.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        activity = Robolectric.setupActivity(WIFIcomeActivity.class);
        // The app center page appears after the game status button is clicked, so the web view and
        // its bridge are looked up only afterwards.
        activity.findViewById(R.id.btn_gamestatus).performClick();
        page = activity.findViewById(R.id.web_appcenter);
        // The object registered under calravelAppcenter is a WIFIcomeActivity, and the tests call
        // the bridge methods on it directly.
        bridge = (WIFIcomeActivity) shadowOf(page).getJavascriptInterface("calravelAppcenter");
    }

    @Test
    public void bridgeAnswersThisDevicesValues() {
        // Puts the package on the installed list that getInstalledPackage reports.
        TestSupport.install(context, GAME, null);
        Settings.System.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed");
        DisplayMetrics screen = context.getResources().getDisplayMetrics();

        // The advertising-id lookup throws in this environment, so the bridge gives its fallback
        // value.
        assertEquals("UnknowGAID", bridge.getGAID());
        assertEquals(Build.VERSION.RELEASE, bridge.getOSVersion());
        assertEquals("th", bridge.getLanguage());
        assertEquals("TH", bridge.getCountry());
        assertEquals(screen.widthPixels + "x" + screen.heightPixels, bridge.getScreenSize());
        assertEquals(page.getSettings().getUserAgentString(), bridge.getUA());
        assertEquals(MacUtils.getMac(context), bridge.getMac());
        assertEquals("5eed", bridge.getAndroidID());
        // The trailing comma keeps a longer name that merely starts with GAME, such as GAME plus a
        // suffix, from passing the check.
        assertTrue(bridge.getInstalledPackage().contains(GAME + ","));
    }

    @Test
    public void storeLinkIsFollowedToThePlayStore() throws Exception {
        // A store activity for market links gives the resolved address somewhere to open.
        viewer(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"), "market");
        try (LocalWeb tracker = new LocalWeb()) {
            // Two hops, /track to /hop and then to a market link; resolve stops there because the
            // scheme is neither http nor https.
            tracker.on("/track", LocalWeb.redirect("/hop")).on("/hop", LocalWeb.redirect("market://details?id=" + GAME));

            bridge.startGooglePlay(tracker.url("/track"));

            Intent[] opened = new Intent[1];
            // The lookup runs on HttpsUtils's own thread, so the test polls for the started
            // intent; the one-cell array lets the lambda hand it out.
            TestSupport.waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
            assertEquals("market://details?id=" + GAME, opened[0].getDataString());
            assertEquals("com.android.vending", opened[0].getPackage());
        }
    }

    @Test
    public void failingStoreLinkShowsTheNoPlayStoreNoticeUntilItTimesOut() throws Exception {
        try (LocalWeb tracker = new LocalWeb()) {
            // A 500 makes resolve throw, which sends the request down the onFail path.
            tracker.on("/track", LocalWeb.status(500));

            bridge.startGooglePlay(tracker.url("/track"));

            // The notice is told apart by its gp_view child, since another dialog, such as a
            // loading one, may be the latest first.
            TestSupport.waitFor(() -> {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest.findViewById(R.id.gp_view) != null && latest.isShowing();
            });
            Dialog notice = ShadowDialog.getLatestDialog();
            // Each poll moves the main looper's clock on by 100 ms so the notice's timed close can
            // run. The test also waits for the lookup thread to end so it does not outlive the
            // test.
            TestSupport.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return !notice.isShowing() && !TestSupport.storeLinkThreadAlive();
            });
        }
    }

    @Test
    public void trackingLinkWithNoStoreToOpenShowsANotice() throws Exception {
        try (LocalWeb tracker = new LocalWeb()) {
            // No activity views market links in this test, so the link resolves but nothing can
            // open it.
            tracker.on("/track", LocalWeb.redirect("market://details?id=" + GAME));

            // The callback class is built on its own here, with no activity behind it.
            new CalravelJSCallBack().startGooglePlay(tracker.url("/track"));

            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // The toast text is compared character for character, exactly as the callback builds
            // it.
            assertEquals(" Package :market://details?id=" + GAME + " has' not found", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void onlyTheAppCentersOwnPagesLoadBesideTheBridge() {
        // A browser for http links gives the outside link somewhere to open.
        viewer(new ComponentName("com.example.browser", "com.example.browser.Main"), "http");
        WebViewClient client = shadowOf(page).getWebViewClient();

        client.shouldOverrideUrlLoading(page, "https://appcenter.example/h5/game/detail.html");
        client.shouldOverrideUrlLoading(page, "http://ads.example/offer");

        // The app center page loads in the web view itself, while the outside link leaves as a
        // started activity.
        assertEquals("https://appcenter.example/h5/game/detail.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("http://ads.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());
        // Mixed content stays blocked, so an https page cannot pull in http parts.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
    }

    @Test
    public void emptyStoreLinkClosesItsLoadingDialog() {
        bridge.startGooglePlay("");
        // Idling runs whatever the empty link posted back; the check is that the latest dialog
        // ends up closed.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackingPingReachesTheHttpsServer() throws Exception {
        // https() starts a server with a fresh certificate and makes it the default trust for
        // HttpsURLConnection.
        try (LocalWeb tracker = https()) {
            tracker.on("/ping", LocalWeb.status(204));

            bridge.doGetRequest(tracker.url("/ping"));

            // LocalWeb records each request as its method and path, so this waits until the ping
            // arrives.
            TestSupport.waitFor(() -> tracker.requests.contains("GET /ping"));
        }
    }

    @Test
    public void downloadOnWifiReportsToThePageAndStartsTheInstall() throws Exception {
        // Installs from unknown sources are already allowed, so a finished download goes straight
        // to the installer.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = new byte[64 * 1024];
        try (LocalWeb shop = new LocalWeb()) {
            shop.on("/game.apk", LocalWeb.bytes(apk, 700));

            bridge.downloadApk(shop.url("/game.apk"), GAME, "home", "3", "onProgress", "onEnd", "Game");

            // Scripts are sampled by polling, so only the first and last are checked, and middle
            // progress calls may be missed.
            List<String> scripts = scriptsUntil("onEnd");
            assertTrue(scripts.toString(), scripts.get(0).startsWith("javascript:onProgress( '" + GAME + "',"));
            assertEquals("javascript:onEnd( '" + GAME + "','true','COMPLETED')", scripts.get(scripts.size() - 1));
        }
        // The apk lands at the storage root under the package name; AndroidStart points that root
        // at a folder under the working directory.
        assertEquals(apk.length, new File("storage/emulated/0/" + GAME + ".apk").length());
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        // The install intent names the file through the FileProvider's external root, not through
        // a file path.
        assertEquals("content://io.calravel.mirroidinput.fileprovider/external/" + GAME + ".apk", install.intent.getDataString());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
    }

    @Test
    public void downloadWithoutALengthStillReportsItsEnd() throws Exception {
        try (LocalWeb shop = new LocalWeb()) {
            // A length of 0 in sendResponseHeaders makes the server send chunked with no
            // Content-Length. The pause between the two halves keeps the transfer open while it
            // runs.
            shop.on("/game.apk", exchange -> {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(new byte[32 * 1024]);
                exchange.getResponseBody().flush();
                Thread.sleep(700);
                exchange.getResponseBody().write(new byte[32 * 1024]);
            });

            bridge.downloadApk(shop.url("/game.apk"), GAME, "home", "3", "onProgress", "onEnd", "Game");

            List<String> scripts = scriptsUntil("onEnd");
            assertEquals("javascript:onEnd( '" + GAME + "','true','COMPLETED')", scripts.get(scripts.size() - 1));
        }
    }

    @Test
    public void downloadOffWifiAsksFirstAndCancelTellsThePage() {
        // A mobile network, so downloadApk asks first through the notice dialog.
        network(ConnectivityManager.TYPE_MOBILE);

        bridge.downloadApk("http://127.0.0.1:9/game.apk", GAME, "home", "3", "onProgress", "onEnd", "Game");
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_cancelDownload).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The cancel report reaches the page with an empty package name.
        assertEquals("javascript:onEnd( '','false','CANCEL')", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void failedDownloadIsRetriedOnceAndReported() throws Exception {
        try (LocalWeb shop = new LocalWeb()) {
            // Every request for the apk fails with 404.
            shop.on("/game.apk", LocalWeb.status(404));

            bridge.downloadApk(shop.url("/game.apk"), GAME, "home", "3", "onProgress", "onEnd", "Game");

            // Waits for two requests and an end report, then sleeps and idles, so a third attempt,
            // if one came, would be counted below.
            TestSupport.waitFor(() -> attempts(shop) >= 2 && shadowOf(page).getLastEvaluatedJavascript() != null);
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, attempts(shop));
            assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("javascript:onEnd( '" + GAME + "','false',"));
            // The failure leaves a confirm dialog, found by its ly_confirm child.
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ly_confirm));
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndIsCounted() throws Exception {
        try (LocalWeb shop = new LocalWeb()) {
            shop.on("/game.apk", LocalWeb.bytes(new byte[64 * 1024], 3000));
            bridge.downloadApk(shop.url("/game.apk"), GAME, "home", "3", "onProgress", "onEnd", "Game");
            scriptsUntil("onProgress");

            bridge.cancelDownloadApk(shop.url("/game.apk"), GAME, "home", "3");

            Thread.sleep(3500);
            shadowOf(Looper.getMainLooper()).idle();
            // After the cancel, the last script is still a progress call, so no end report came,
            // and the file is short of the full 64 KiB.
            assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("javascript:onProgress("));
            assertFalse(new File("storage/emulated/0/" + GAME + ".apk").length() == 64 * 1024);
        }
        // Flushing makes the SDK post its queued events to the collector now rather than on its
        // own schedule.
        SensorsDataAPI.sharedInstance().flush();
        // Each poll decodes all bodies received so far, until the cancel event shows up.
        TestSupport.waitFor(() -> sentEvents().contains("\"event\":\"cancelDownload\""));
        String events = sentEvents();
        assertTrue(events, events.contains("\"packageName\":\"" + GAME + "\""));
        assertTrue(events, events.contains("\"calravel_version\":\"1.13.0\""));
        assertTrue(events, events.contains("\"distinct_id\":\"000000000000\""));
    }

    @Test
    public void downloadedApkIsInstalledOnceUnknownSourcesAreAllowed() throws Exception {
        // An empty apk file at the download path is all the install step needs.
        Files.createFile(Paths.get("storage/emulated/0/" + GAME + ".apk"));
        // Unknown sources are not yet allowed, so the bridge asks through an alert before anything
        // else.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);

        bridge.installDownloadedApk(GAME, "home", "3", "onProgress", "onEnd");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the alert opens the system setting for unknown sources, started for a result.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.getAction());

        // A RESULT_OK back from that setting makes the activity go on and start the package
        // installer.
        shadowOf(activity).receiveResult(ask.intent, android.app.Activity.RESULT_OK, null);
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
    }

    @Test
    public void launchOpensAnInstalledApp() {
        TestSupport.install(context, GAME, null);
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher filter on the package's activity lets the app's launch lookup find it.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);

        bridge.launchApk(GAME, "home", "3");

        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /**
     * Counts the GETs of the apk path among every request the server logged.
     */
    private static long attempts(LocalWeb shop) {
        return shop.requests.stream().filter("GET /game.apk"::equals).count();
    }

    /**
     * Installs an activity that views links of the given scheme, as a store or a browser does.
     */
    private void viewer(ComponentName activity, String scheme) {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        // CATEGORY_DEFAULT is needed because startActivity adds it to implicit intents when it
        // resolves them.
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, view);
    }

    private void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports this as the active, connected network, which is what the app reads
        // to tell Wi-Fi from mobile.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The scripts the page is handed, in order, until one names the given callback.
     */
    private List<String> scriptsUntil(String callback) throws InterruptedException {
        List<String> scripts = new ArrayList<>();
        TestSupport.waitFor(() -> {
            String last = shadowOf(page).getLastEvaluatedJavascript();
            // Only changes are kept: a script equal to the last one recorded is skipped, so a
            // repeated progress value counts once.
            if (last != null && (scripts.isEmpty() || !last.equals(scripts.get(scripts.size() - 1)))) {
                scripts.add(last);
            }
            // Stops once the latest script calls the named callback, which is therefore the last
            // entry.
            return last != null && last.startsWith("javascript:" + callback);
        });
        return scripts;
    }

    /**
     * The events the analytics collector received, decoded from the SDK's gzip and base64 form.
     */
    private static String sentEvents() {
        StringBuilder events = new StringBuilder();
        for (byte[] body : AndroidStart.analytics.bodies) {
            // The body is form-encoded, and only the data_list field holds events.
            for (String field : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (field.startsWith("data_list=")) {
                    // substring(10) drops the ten characters of "data_list="; the rest is
                    // URL-decoded, then base64-decoded with the MIME decoder, which tolerates line
                    // breaks, then gunzipped below.
                    byte[] packed = Base64.getMimeDecoder().decode(URLDecoder.decode(field.substring(10), StandardCharsets.UTF_8));
                    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
                        events.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return events.toString();
    }

    /**
     * An HTTPS server with a certificate made for this run, which the phone is set to trust.
     */
    private static LocalWeb https() throws Exception {
        Path store = Paths.get("tracker.p12").toAbsolutePath();
        // The key store is rebuilt on each call, so no certificate from an earlier run is reused.
        Files.deleteIfExists(store);
        // keytool makes an RSA key pair and a localhost certificate valid for two days, with its
        // output discarded. waitFor blocks until the file is written.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "tracker",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "tracker").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "tracker".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "tracker".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is also the trust store, so the client side trusts the certificate made
        // above.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Port 0 on loopback takes any free port, so parallel runs do not collide.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // This changes the default for every HttpsURLConnection opened afterwards in this JVM,
        // which is how the bridge's ping reaches the server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return new LocalWeb(server);
    }
}
