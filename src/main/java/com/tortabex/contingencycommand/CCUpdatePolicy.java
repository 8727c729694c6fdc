/*
 * Checks signed update metadata and downloads the matching APK, allowing only the exact size and
 * SHA-256 that the metadata names. verify checks an RSA signature over the raw bytes before
 * parsing them into a Release. download and copy then stream the file, enforcing that Release's
 * byte count and hash. Every network request goes through connection, and fetch reads bodies up to
 * a caller-given cap.
 */
package com.tortabex.contingencycommand;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class CCUpdatePolicy {
    /**
     * 512 MiB, that is 536,870,912 bytes.
     */
    public static final long MAX_APK = 512L * 1024L * 1024L;
    /**
     * copy polls cancelled before each chunk and once after the stream ends, and calls received
     * after each chunk with the running total.
     */
    public interface Progress { void received(long done, long total); boolean cancelled(); }
    public static final class Release { public String packageName, name, hash; public int version, compatibility, minSDK; public long bytes, expires; }

    /**
     * Size caps are applied first, then the signature is checked over the untouched bytes, then
     * the text is parsed. Any failure throws, so a returned Release always holds fully validated
     * fields.
     */
    public static Release verify(byte[] metadata, byte[] signature, PublicKey key, String packageName, int installedVersion, int androidVersion, long now) throws Exception {
        if (metadata.length > 8192 || signature.length > 1024) throw new IOException("metadata");
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initVerify(key);
        signer.update(metadata);
        if (!signer.verify(signature)) throw new IOException("signature");
        String text = new String(metadata, StandardCharsets.US_ASCII);
        // Decoding turns any non-ASCII byte into a replacement character, so the re-encoded bytes
        // differ and the metadata is rejected.
        if (!Arrays.equals(metadata, text.getBytes(StandardCharsets.US_ASCII))) throw new IOException("encoding");
        Map<String, String> fields = new HashMap<>();
        // The -1 limit keeps trailing empty rows, and blank rows are skipped, so a trailing
        // newline is accepted.
        for (String row : text.split("\n", -1)) {
            if (row.isEmpty()) continue;
            int equals = row.indexOf('=');
            // The key is everything before the first '=' and must be at least one character; the
            // value may contain '='. Rows containing '\r' (CRLF files) and repeated keys both
            // fail.
            if (equals < 1 || row.indexOf('\r') >= 0 || fields.put(row.substring(0, equals), row.substring(equals + 1)) != null) throw new IOException("metadata");
        }
        // Eleven distinct keys are required, which is exactly the set read here. Any unknown key
        // means a required one is missing and the whole set fails.
        if (fields.size() != 11 || !"1".equals(fields.get("Schema")) || !"Android".equals(fields.get("Platform")) || !"Public".equals(fields.get("Channel")) || !packageName.equals(fields.get("Package"))) throw new IOException("identity");
        Release release = new Release();
        release.packageName = packageName;
        release.version = integer(fields.get("VersionCode"), 1, Integer.MAX_VALUE);
        release.compatibility = integer(fields.get("CompatibilityID"), 1, Integer.MAX_VALUE);
        release.minSDK = integer(fields.get("MinSDK"), 21, 1000);
        // A missing Bytes or Expires makes parseLong throw NumberFormatException rather than
        // IOException. Signed values parse here and are caught by the range checks below.
        release.bytes = Long.parseLong(fields.get("Bytes"));
        release.expires = Long.parseLong(fields.get("Expires"));
        release.hash = fields.get("SHA256");
        release.name = fields.get("VersionName");
        // Expires must be no earlier than now, in whatever unit the caller uses. The hash may be
        // in either case because copy compares it case-insensitively.
        if (release.bytes < 1 || release.bytes > MAX_APK || release.expires < now || release.minSDK > androidVersion || release.hash == null || !release.hash.matches("[A-Fa-f0-9]{64}") || release.name == null || !release.name.matches("[A-Za-z0-9._-]{1,40}")) throw new IOException("requirements");
        return release;
    }

    /**
     * Ten digits at most always fit in a long. For example, "2147483648" parses but is over
     * Integer.MAX_VALUE, so it throws before the cast.
     */
    private static int integer(String value, int minimum, int maximum) throws IOException {
        if (value == null || !value.matches("[0-9]{1,10}")) throw new IOException("number");
        long parsed = Long.parseLong(value);
        if (parsed < minimum || parsed > maximum) throw new IOException("number");
        return (int)parsed;
    }
    public static HttpsURLConnection connection(URL url) throws Exception {
        // Only plain https URLs are allowed; credentials, a query or a fragment are all rejected.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null || url.getRef() != null || url.getQuery() != null) throw new IOException("url");
        HttpsURLConnection result = (HttpsURLConnection)url.openConnection();
        // Redirects are not followed, so a 3xx reply shows up to callers as a non-200 error.
        result.setInstanceFollowRedirects(false);
        result.setConnectTimeout(15000);
        result.setReadTimeout(15000);
        result.setUseCaches(false);
        // Asking for identity encoding keeps received byte counts equal to the stored file size.
        result.setRequestProperty("Accept-Encoding", "identity");
        return result;
    }
    public static byte[] fetch(URL url, int maximum) throws Exception {
        HttpsURLConnection connection = connection(url);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("http-" + connection.getResponseCode());
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The cap is checked before each write. With maximum 8192, 8190 bytes held and a
                // 4-byte read, the total would be 8194, so it throws.
                byte[] buffer = new byte[4096]; int read; while ((read = input.read(buffer)) != -1) { if (output.size()+read > maximum) throw new IOException("size"); output.write(buffer,0,read); }
                return output.toByteArray();
            }
        } finally { connection.disconnect(); }
    }
    public static void download(URL url, Release release, File file, Progress progress) throws Exception {
        HttpsURLConnection connection = connection(url);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("http");
            long advertised = connection.getContentLength();
            // getContentLength gives -1 when the length is unknown, and that is allowed. A
            // declared length must equal release.bytes exactly.
            if (advertised >= 0 && advertised != release.bytes) throw new IOException("size");
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file)) {
                // sync forces the written bytes to storage before success is returned.
                copy(input,output,release,progress); output.getFD().sync();
            }
        } finally { connection.disconnect(); }
    }
    public static void copy(InputStream input, OutputStream output, Release release, Progress progress) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536]; long received = 0; int read;
        while ((read = input.read(buffer)) != -1) {
            if (progress.cancelled()) throw new IOException("cancelled");
            received += read;
            // Stops as soon as the stream runs past the expected size instead of reading it all.
            if (received > release.bytes) throw new IOException("size");
            digest.update(buffer,0,read);
            output.write(buffer,0,read);
            progress.received(received, release.bytes);
        }
        // A cancel after the last chunk, a short body and a digest mismatch all end with the same
        // "hash" error.
        if (progress.cancelled() || received != release.bytes || !hex(digest.digest()).equalsIgnoreCase(release.hash)) throw new IOException("hash");
    }
    public static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Locale.ROOT keeps the output as two ASCII lowercase digits per byte in every locale.
        for (byte b : bytes) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }
}
