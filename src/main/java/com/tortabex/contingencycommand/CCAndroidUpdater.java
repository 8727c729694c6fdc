/*
 * Checks a signed update feed for a newer build of this app, downloads the APK, verifies it and
 * hands it to the system installer. cc_update_action starts a background check that fetches a
 * manifest and its signature, verifies them against the pinned RSA key through
 * CCUpdatePolicy.verify, blocks rollback with a stored highest version, and sets state to 2 or 3.
 * showCandidate then offers a download in state 2 or an install in state 5. download writes a
 * partial file, runs validateAPK and renames the file to a ready APK, and install validates it
 * again before opening the installer. The volatile fields are shared between the caller, worker
 * threads and the UI thread.
 */
package com.tortabex.contingencycommand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;
import java.util.Set;

public class CCAndroidUpdater extends ExtensionBase {
    /**
     * Base URL of the feed; the check appends the manifest and signature names, and download
     * appends "Android" plus the version and ".apk".
     */
    private static final String FEED = "https://updates.studio.example/android/public/";
    /**
     * Base64 X.509 public key, decoded into an RSA key on every check and passed to
     * CCUpdatePolicy.verify as the key the manifest signature must match.
     */
    private static final String KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqxxdZGHFvwYIo62rt5ZuyNxZCPg7NyNMYZncRLgIEwCYwSTKR8BZczLdniWMjR9ZukQG1/GTwf2EpCuvWGaEyRMmFd5QoZQzy+LoO7pYw8vwtMPv+v+0Bb3Uj3DKdOfturwtSndTs4q87ZXhClobVJ5CwjdhgebaLedZqrXhCk7/yVPCARj3LotRo+ruhwKHiiSBITgcMz2xXD5HkSPBYLyWyKPAjof9a7b48ffOfE4Kk0McdAliDXx5Wx1rnmIWa8LzCzeNOsafqzdmJV77OyX9Rw1O+iWfiz/ZJmG8jnpxf+MSqn+/wRprIzY+B05JOpBlcDVYIgo2jvvFm/i+MQIDAQAB";
    // state: 0 idle, 1 checking, 2 update available, 3 up to date, 4 downloading, 5 ready to install, 6 failed
    private volatile int state = 0, percent = 0;
    /**
     * Release accepted by the last successful check; a new check clears it before its worker
     * starts.
     */
    private volatile CCUpdatePolicy.Release release;
    /**
     * Set by the progress dialog's cancel listener and read by the download worker through the
     * Progress callback and again after validation.
     */
    private volatile boolean cancelled = false;
    /**
     * Exactly 13 UI strings from the last accepted cc_update_action call: 0 dialog title, 2
     * download button, 3 negative button, 4 progress text, 5 up-to-date text, 6 failure text, 7 OK
     * button, 9 install button.
     */
    private volatile String[] words;
    /**
     * promptOpen keeps a second offer dialog from stacking on the first; fixture makes the check
     * and the download read from fixtureDirectory instead of the feed.
     */
    private File ready; private boolean promptOpen = false, fixture = false;
    private File fixtureDirectory() { return new File(activity().getExternalFilesDir(null), "updater-test"); }
    public void Init() {
        // Only the test package runs the self-test; every other package returns at once.
        if (!"com.tortabex.contingencycommandtest".equals(activity().getPackageName())) return;
        // Test builds only: logs whether the signers of the installed APK can be read back from its archive.
        new Thread(() -> { try {
            PackageInfo installed = installed();
            File candidate = new File(installed.applicationInfo.sourceDir);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo archive = activity().getPackageManager().getPackageArchiveInfo(candidate.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                boolean hasSigners = archive != null && archive.signingInfo != null && archive.signingInfo.getApkContentsSigners() != null && archive.signingInfo.getApkContentsSigners().length > 0;
                trace("archive-modern-only/" + (hasSigners ? "present" : "missing"));
            }
            // The installed app and the same APK parsed as an archive must yield equal signer
            // digest sets, otherwise "signer" is thrown and logged as a failure.
            if (!certificates(installed).equals(certificates(info(candidate)))) throw new IOException("signer");
            trace("archive-signers/pass");
        } catch (Exception e) { trace("archive-signers/fail-" + e.getClass().getSimpleName()); } }, "CC-update-archive-selftest").start();
    }
    private void trace(String value) {
        if ("com.tortabex.contingencycommandtest".equals(activity().getPackageName()))
            android.util.Log.i("CCUpdater", value + " state=" + state);
    }
    private Activity activity() { return RunnerActivity.CurrentActivity; }
    private String word(int index) { return words[index]; }
    private File directory() throws Exception { File value = new File(activity().getNoBackupFilesDir(), "apk-updates"); if (!value.isDirectory() && !value.mkdirs()) throw new IOException("storage"); return value; }
    private int version(PackageInfo info) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode; }
    private PackageInfo installed() throws Exception { return info(null); }
    /**
     * A null apk reads the installed package, otherwise the file is parsed as an archive; a null
     * PackageInfo becomes IOException("package").
     */
    private PackageInfo info(File apk) throws Exception { int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNATURES; PackageInfo value = apk == null ? activity().getPackageManager().getPackageInfo(activity().getPackageName(), flags) : activity().getPackageManager().getPackageArchiveInfo(apk.getPath(), flags); if (value == null) throw new IOException("package"); return value; }
    /**
     * Returns the hex SHA-256 digest of each signer certificate; comparing sets ignores signer
     * order and duplicates.
     */
    private Set<String> certificates(PackageInfo info) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo == null) throw new IOException("signer");
        android.content.pm.Signature[] signers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures;
        if (signers == null || signers.length == 0) throw new IOException("signer");
        Set<String> digests = new HashSet<>();
        for (android.content.pm.Signature certificate : signers) digests.add(CCUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray())));
        return digests;
    }
    /**
     * Checks run from cheapest to dearest: size and expiry, whole-file SHA-256 against the
     * manifest hash, package name, exact and newer version, signer set, then minimum SDK. Expiry
     * uses epoch seconds, so with expires 1000 and a current time of 1001 s the check throws
     * "expired".
     */
    private void validateAPK(File file, CCUpdatePolicy.Release expected) throws Exception {
        if (expected == null || file.length() != expected.bytes || expected.expires < System.currentTimeMillis() / 1000) throw new IOException("expired");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) { byte[] buffer = new byte[65536]; int read; while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read); }
        if (!CCUpdatePolicy.hex(digest.digest()).equalsIgnoreCase(expected.hash)) throw new IOException("hash");
        PackageInfo current = installed(), candidate = info(file);
        if (!current.packageName.equals(candidate.packageName)) throw new IOException("apk-package");
        if (version(candidate) != expected.version || version(candidate) <= version(current)) throw new IOException("apk-version");
        if (!certificates(current).equals(certificates(candidate))) throw new IOException("apk-signer");
        if (candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) throw new IOException("sdk");
    }
    /**
     * State codes: 0 idle, 1 checking, 2 update available, 3 up to date, 4 downloading, 5 ready to
     * install, 6 failed.
     */
    public double cc_update_state() { return state; }
    public double cc_update_progress() { return percent; }
    public synchronized double cc_update_action(double action, String values) {
        // The split limit of -1 keeps trailing empty strings, so thirteen entries where the last
        // ones are empty still give 13 parts; any other count returns 0 and leaves words
        // unchanged.
        String[] parts = values.split("\n", -1); if (parts.length != 13) return 0; words = parts;
        // Action 2 only reopens an offer that is already pending and never starts a check.
        if (action == 2) { if (state == 2 || state == 5) showCandidate(); return 1; }
        if (state == 1 || state == 4) return 0;
        if (action == 1 && (state == 2 || state == 5)) { showCandidate(); return 1; }
        // Action 3 is the fixture check and works only in the test package; actions 1 and 3 show
        // the result in a dialog, while other actions check without a dialog.
        if (action == 3 && !"com.tortabex.contingencycommandtest".equals(activity().getPackageName())) return 0; fixture = action == 3; final boolean prompt = action == 1 || fixture;
        // Set under the lock, so showCandidate never reads a half-reset state.
        state = 1; release = null; ready = null;
        new Thread(() -> { String error = null; try {
            // Size caps of 8192 bytes for the manifest and 2048 for the signature bound what the
            // check reads.
            byte[] manifest = fixture ? local("Latest.txt", 8192) : CCUpdatePolicy.fetch(new URL(FEED + "Latest.txt"), 8192);
            byte[] signature = fixture ? local("Latest.sig", 2048) : CCUpdatePolicy.fetch(new URL(FEED + "Latest.sig"), 2048);
            java.security.PublicKey pinned = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(KEY, Base64.DEFAULT)));
            CCUpdatePolicy.Release found = CCUpdatePolicy.verify(manifest, Base64.decode(signature, Base64.DEFAULT), pinned, activity().getPackageName(), version(installed()), Build.VERSION.SDK_INT, System.currentTimeMillis() / 1000);
            int highest = activity().getSharedPreferences("android-updater", Context.MODE_PRIVATE).getInt("highest", 0);
            // The stored value is the highest version ever accepted: if it is 42, a feed offering
            // 41 fails with "rollback", while 42 passes.
            if (found.version < highest) throw new IOException("rollback");
            activity().getSharedPreferences("android-updater", Context.MODE_PRIVATE).edit().putInt("highest", Math.max(highest, found.version)).apply();
            // State 2 only when the release is newer than the installed build, otherwise 3.
            release = found; state = found.version > version(installed()) ? 2 : 3;
        } catch (Exception e) { state = 6; error = failure(fixture ? "fixture-check" : "feed-check", e); }
        // The worker shows its own result only for prompted checks: the offer for state 2, word(5)
        // for state 3, or the failure text.
        trace("check"); if (prompt) { if (state == 2) showCandidate(); else message(state == 3 ? word(5) : error); } }, "CC-update-check").start();
        return 1;
    }
    /**
     * Reads in 4096-byte chunks and throws "size" as soon as the total would pass the maximum, so
     * with a maximum of 8192 an 8193-byte file fails on the chunk that crosses the limit.
     */
    private byte[] local(String name, int maximum) throws Exception { try (InputStream in = new FileInputStream(new File(fixtureDirectory(), name)); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int read; while ((read = in.read(buffer)) != -1) { if (out.size() + read > maximum) throw new IOException("size"); out.write(buffer, 0, read); } return out.toByteArray(); } }
    private String failure(String context, Exception e) {
        // Known messages become the code and anything else uses the class name, so
        // IOException("http-404") during a check gives "feed-check/http-404" and a
        // NullPointerException gives "feed-check/NullPointerException".
        String name = e.getClass().getSimpleName(), message = e.getMessage(), code = context + "/" + (message != null && message.matches("metadata|signature|encoding|identity|number|requirements|rollback|size|hash|expired|sdk|signer|package|storage|cancelled|apk-package|apk-version|apk-signer|http-[0-9]{3}") ? message : name);
        // Users see word(6); the test package also shows the code in brackets.
        trace(code); return word(6) + ("com.tortabex.contingencycommandtest".equals(activity().getPackageName()) ? "\n[" + code + "]" : "");
    }
    private void message(String text) { activity().runOnUiThread(() -> { if (!activity().isFinishing()) new AlertDialog.Builder(activity()).setTitle(word(0)).setMessage(text).setPositiveButton(word(7), null).show(); }); }
    private synchronized void showCandidate() {
        // promptOpen is cleared only when the dialog is dismissed or when the activity is
        // finishing before the dialog is built.
        if (promptOpen) return;
        promptOpen = true;
        // State and release are read here, under the lock that a new check takes, so a check that
        // starts before the UI task runs cannot clear the release that the offer shows.
        final boolean install = state == 5; final CCUpdatePolicy.Release offered = release;
        activity().runOnUiThread(() -> {
            if (activity().isFinishing()) {
                promptOpen = false;
                return;
            }
            // The install prompt is word(8); the offer joins word(1) and the release name,
            // word(11) and its compatibility, then word(12).
            String text = install ? word(8) : word(1) + " " + offered.name + "\n" + word(11) + " " + offered.compatibility + "\n" + word(12);
            AlertDialog dialog = new AlertDialog.Builder(activity()).setTitle(word(0)).setMessage(text).setPositiveButton(word(install ? 9 : 2), (unused, which) -> { if (install) install(); else download(); }).setNegativeButton(word(3), null).create();
            dialog.setOnDismissListener(unused -> { synchronized (CCAndroidUpdater.this) { promptOpen = false; } });
            dialog.show();
        });
    }
    /**
     * Runs only in state 2 with a release, and copies it to selected so a later check cannot
     * change what this download validates.
     */
    private synchronized void download() { if (state != 2 || release == null) return; final CCUpdatePolicy.Release selected = release; state = 4; percent = 0; cancelled = false;
        ProgressDialog progress = new ProgressDialog(activity()); progress.setTitle(word(0)); progress.setMessage(word(4)); progress.setIndeterminate(false); progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); progress.setMax(100); progress.setCancelable(true); progress.setOnCancelListener(unused -> cancelled = true); progress.show();
        new Thread(() -> { File part = null; String error = null; try {
            part = new File(directory(), "download.part");
            CCUpdatePolicy.Progress display = new CCUpdatePolicy.Progress() { public boolean cancelled() { return cancelled; } public void received(long done, long total) { percent = (int) (done * 100 / total); activity().runOnUiThread(() -> progress.setProgress(percent)); } };
            // The fixture path copies the local APK through CCUpdatePolicy.copy and syncs it to
            // disk before validation.
            if (!fixture) CCUpdatePolicy.download(new URL(FEED + "Android" + selected.version + ".apk"), selected, part, display); else try (InputStream in = new FileInputStream(new File(fixtureDirectory(), "Android" + selected.version + ".apk")); java.io.FileOutputStream out = new java.io.FileOutputStream(part)) { CCUpdatePolicy.copy(in, out, selected, display); out.getFD().sync(); }
            validateAPK(part, selected);
            // Checked after validation as well, because the dialog can be cancelled after the last
            // chunk arrives.
            if (cancelled) throw new IOException("cancelled");
            // An existing target is deleted first so the rename does not fail, and any failure
            // here throws "storage".
            File finished = new File(directory(), "update-" + selected.version + ".apk"); if (finished.exists() && !finished.delete()) throw new IOException("storage"); if (!part.renameTo(finished)) throw new IOException("storage"); ready = finished; state = 5;
        } catch (Exception e) { state = cancelled ? 2 : 6; error = failure("download", e); } finally { if (part != null) part.delete(); activity().runOnUiThread(progress::dismiss); }
            // A cancelled download returns to state 2 without a message, so the offer can be
            // opened again.
            trace("download"); if (state == 5) showCandidate(); else if (!cancelled) message(error); }, "CC-update-download").start(); }
    /**
     * On Android O and later, without permission to install packages, the app only sends the user
     * to the settings screen and returns, so install must be started again afterwards.
     */
    private void install() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity().getPackageManager().canRequestPackageInstalls()) { new AlertDialog.Builder(activity()).setTitle(word(0)).setMessage(word(10)).setPositiveButton(word(7), (unused, which) -> { try { activity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity().getPackageName()))); } catch (Exception e) { message(failure("installer", e)); } }).setNegativeButton(word(3), null).show(); return; }
        File selected = ready; CCUpdatePolicy.Release expected = release;
        // The ready file is validated again because it stays on disk between download and install;
        // the installer then reads it through a content URI under the package name plus
        // ".updates", with a read grant set both as a flag and through ClipData.
        new Thread(() -> { try { validateAPK(selected, expected); activity().runOnUiThread(() -> { try { Uri uri = Uri.parse("content://" + activity().getPackageName() + ".updates/apk/" + expected.version); Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); intent.setClipData(android.content.ClipData.newRawUri("APK", uri)); activity().startActivity(intent); trace("installer"); } catch (Exception e) { message(word(6)); } }); } catch (Exception e) { state = 6; message(failure("install-check", e)); } }, "CC-update-install-check").start();
    }
}
