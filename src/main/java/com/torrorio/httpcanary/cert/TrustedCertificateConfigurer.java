/*
 * Builds an HTTP client whose TLS trust is limited to a single certificate bundled as the raw
 * resource raw0002, and which adds device details as headers to each request. loadTrustStore puts
 * that certificate into an otherwise empty KeyStore, and loadSystemTrustManager turns the store
 * into an X509TrustManager. createSslSocketFactory wraps one such manager in an SSLContext.
 * configureClient installs the factory and the manager only when both were built, then adds
 * DeviceInfoInterceptor and turns off any proxy.
 */
package com.torrorio.httpcanary.cert;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.torrorio.common.util.DateUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.PackageUtils;
import com.torrorio.common.net.BaseHttpClient;
import com.torrorio.common.net.HttpClientProvider;
import com.torrorio.httpcanary.App;
import com.torrorio.httpcanary.utils.Logger;
import com.httpcanary.pro.R;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class TrustedCertificateConfigurer extends BaseHttpClient {
    private static short[] encoded = {-2871, -2863, -2866, -2837, -2900, -2893, -2897, -558, -556, -557, -555, -558, -533,
            -569, -568, -569, -575, -573, -556, -634, -613, -613, -634, -568, -557, -566, -566, -320, -320, -289, -288,
            -292, -304, -296, -298, -313, -267, -302, -304, -313, -292, -319, -310, -365, -370, -370, -365, -291, -314,
            -289, -289, -10110, -10055, -10062, -10065, -10073, -10062, -10060, -10077, -10062, -10061, -9993, -10061,
            -10062, -10063, -10058, -10078, -10053, -10077, -9993, -10077, -10075, -10078, -10076, -10077, -9993,
            -10054, -10058, -10055, -10058, -10064, -10062, -10075, -10076, -10003, -6492, -6455, -6452, -6459, -1018,
            -966, -966, -962, -1011, -977, -992, -977, -964, -969, -9730, -9761, -9840, -9773, -9761, -9762, -9788,
            -9771, -9784, -9788, -9840, -9785, -9775, -9789, -9840, -9775, -9788, -9788, -9775, -9773, -9768, -9771,
            -9772, -9839};

    // XOR-decodes the slice [start, end) of encoded with the given key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }

    public TrustedCertificateConfigurer() {
        super(HttpClientProvider.get(), TrustedCertificateConfigurer::configureClient);
    }

    private static SSLSocketFactory createSslSocketFactory() {
        try {
            // Any failure here is logged and reported as null, which makes configureClient leave
            // the builder's default TLS settings in place.
            SSLContext sslContext = SSLContext.getInstance(decode(0, 7, -2915));
            sslContext.init(null, new TrustManager[]{loadSystemTrustManager()}, null);
            return sslContext.getSocketFactory();
        } catch (IllegalStateException | GeneralSecurityException | IOException e) {
            Logger.logError(e);

            return null;
        }
    }

    private static OkHttpClient configureClient(OkHttpClient.Builder builder) {
        SSLSocketFactory sslSocketFactory = createSslSocketFactory();
        X509TrustManager trustManager = null;
        try {
            // A second trust manager is built from a fresh copy of the same store, to pair with
            // the factory in sslSocketFactory(factory, manager). An IllegalStateException is not
            // caught on this call and propagates out of configureClient.
            trustManager = loadSystemTrustManager();
        } catch (GeneralSecurityException | IOException e) {
            Logger.logError(e);
        }

        if (sslSocketFactory != null && trustManager != null) {
            if (sslSocketFactory == null) throw new NullPointerException(decode(27, 51, -333));
            if (trustManager == null) throw new NullPointerException(decode(7, 27, -602));

            builder.sslSocketFactory(sslSocketFactory, trustManager);
        }

        // Add the device info headers to every request.
        builder.interceptors().add(new DeviceInfoInterceptor());
        // Remove the proxy.
        builder.proxy(Proxy.NO_PROXY);

        return builder.build();
    }

    private static X509TrustManager loadSystemTrustManager() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = loadTrustStore();

        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        // Only a single trust manager of the X509 type is accepted. Anything else stops setup with
        // an IllegalStateException that lists what the factory returned.
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager))
            throw new IllegalStateException(decode(51, 85, -10025) + Arrays.toString(trustManagers));

        return (X509TrustManager) trustManagers[0];
    }

    private static KeyStore loadTrustStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // The store holds only the one bundled certificate, so chains that do not lead to it fail
        // validation on this client.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream publicContent = null;
        try {
            App app = App.getInstance();
            if (app == null) throw new IllegalStateException(decode(99, 123, -9808));
            publicContent = app.getResources().openRawResource(R.raw.raw0002);
            Certificate certificate = CertificateFactory.getInstance(decode(85, 89, -6404)).generateCertificate(publicContent);
            // load(null, null) initializes the empty store, and it must come before
            // setCertificateEntry, which throws on an uninitialized KeyStore.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(decode(89, 99, -946), certificate);
        } finally {
            // The resource stream is closed whether or not parsing the certificate succeeded.
            IoUtils.closeQuietly((Closeable) publicContent);
        }

        return keyStore;
    }

    /**
     * Adds four headers to every outgoing request. Three are computed once when the interceptor is
     * built and one is recomputed for each request.
     */
    private static final class DeviceInfoInterceptor implements Interceptor {
        private static short[] encoded = {3297, 3312, 3325, 3312, 586, 601, 590, 591, 597, 595, 594, 3756, 3758, 3749, 3748,
                3757, 1, 28, 24, 16, 4496, 4511, 4501, 4483, 4510, 4504, 4501, 4526, 4504, 4501, 345};
        /**
         * These constants are decoded during class initialization. That works because encoded is
         * declared, and so assigned, above them; moving encoded below them would hand decode a
         * null array.
         */
        private static final String ANDROID_ID_HEADER = decode(0, 4, 3220);
        private static final String APP_VERSION_HEADER = decode(4, 11, 572);
        private static final String DEVICE_MODEL_HEADER = decode(11, 16, 3777);
        private static final String LOCALE_HEADER = decode(16, 20, 117);

        private String androidId;
        private String appIdentifier;
        private String deviceModel;

        // XOR-decodes the slice [start, end) of encoded with the given key.
        private static String decode(int start, int end, int key) {
            char[] chars = new char[end - start];
            for (int i = 0; i < end - start; i++) {
                chars[i] = (char) (encoded[start + i] ^ key);
            }
            return new String(chars);
        }

        private DeviceInfoInterceptor() {
            // Values are fetched once here and reused for every request. Settings.Secure.getString
            // returns null for a missing entry, and stripControlChars passes null through.
            this.androidId = stripControlChars(Settings.Secure.getString(App.getInstance().getContentResolver(), decode(20, 30, 4593)));
            this.appIdentifier = PackageUtils.getVersionName(App.getInstance());
            // Brand and model are joined by a one-character separator and stripped the same way as
            // the other values.
            this.deviceModel = stripControlChars(Build.BRAND + decode(30, 31, 377) + Build.MODEL);
        }

        /**
         * Keeps only printable ASCII characters and tabs.
         *
         * @param rawStr string to be stripped
         * @return processed String, or null if rawStr is null
         */
        private static String stripControlChars(String rawStr) {
            if (rawStr == null) return null;
            if (rawStr.isEmpty()) return rawStr;
            StringBuilder sb = new StringBuilder(rawStr.length());
            for (int i = 0, length = rawStr.length(); i < length; i++) {
                char c = rawStr.charAt(i);
                // The kept range is 0x20 to 0x7E plus tab. For example, "Pixel\n7é" becomes
                // "Pixel7", because newline is below 0x20 and é is above 0x7E. OkHttp rejects
                // header values holding other characters, so stripping keeps header() from
                // throwing.
                if (c > 0x1F || c == '\t') {
                    if (c < 0x7F) {
                        sb.append(c);
                    }
                }
            }
            return sb.toString();
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // A null or empty androidId is sent as an empty value, since header() does not accept
            // null. The LOCALE_HEADER value is recomputed from DateUtils.formatDefault on each
            // call.
            return chain.proceed(chain.request()
                    .newBuilder().header(ANDROID_ID_HEADER, TextUtils.isEmpty(androidId) ? "" : androidId)
                    .header(APP_VERSION_HEADER, appIdentifier)
                    .header(DEVICE_MODEL_HEADER, deviceModel)
                    .header(LOCALE_HEADER, stripControlChars(DateUtils.formatDefault()))
                    .build());
        }
    }
}
