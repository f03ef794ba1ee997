/*
 * Exports the TLS certificate chain that a host presents into a text file in the app's external
 * cache directory, and reports the file's path through ExportCallback. fetchCertificates sends a
 * request through the client that configureClient builds. A completed response yields the
 * handshake's peer certificates. A failure whose cause chain holds a CertPathValidatorException
 * yields that exception's certificate path, so chains that fail validation can still be exported.
 * Both routes end in writeCertificatesToTempFile, and any problem on either route ends in onError.
 */
package com.torrorio.httpcanary.cert;

import com.torrorio.common.util.CollectionUtils;
import com.torrorio.common.util.IoUtils;
import com.torrorio.common.util.StringCodec;
import com.torrorio.common.net.BaseHttpClient;
import com.torrorio.common.net.HttpCallback;
import com.torrorio.common.net.HttpClientProvider;
import com.torrorio.httpcanary.App;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Proxy;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;

import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class CertificateExporter extends BaseHttpClient {
    private static short[] encoded = {-8296, -8290, -8311, -8305, -8312, -3153, -3187, -3198, -3124, -3198, -3197, -3176,
            -3124, -3185, -3187, -3185, -3196, -3191, -3124, -3185, -3191, -3170, -3176, -3124, -3190, -3195, -3200,
            -3191, -3134, -6852, -6799, -6816, -6810, -7789, -7789, -7789, -7789, -7789, -7684, -7685, -7687, -7689,
            -7696, -7778, -7683, -7685, -7700, -7702, -7689, -7688, -7689, -7683, -7681, -7702, -7685, -7789, -7789,
            -7789, -7789, -7789, -7756, -8823, -8559, -8559, -8559, -8559, -8559, -8455, -8462, -8456, -8548, -8449,
            -8455, -8466, -8472, -8459, -8454, -8459, -8449, -8451, -8472, -8455, -8559, -8559, -8559, -8559, -8559,
            -3536, -4233, -4271, -4282, -4288, -4259, -4270, -4259, -4265, -4267, -4288, -4271, -4332, -4265, -4260,
            -4267, -4259, -4262, -4332, -4259, -4281, -4332, -4271, -4263, -4284, -4288, -4275, -4326, -6761, -6768,
            -6772, -6773, -6767, -6754, -6766, -6758, -6743, -6758, -6771, -6762, -6759, -6762, -6758, -6771, -6689,
            -6718, -6718, -6689, -6767, -6774, -6765, -6765, -2657, -2685, -2685, -2681, -2684, -2611, -2600, -2600};

    // XOR-decodes the slice [start, end) of encoded with the given key.
    private static String decode(int start, int end, int key) {
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            chars[i] = (char) (encoded[start + i] ^ key);
        }
        return new String(chars);
    }

    public CertificateExporter() {
        // The shared client from HttpClientProvider goes to BaseHttpClient together with
        // configureClient as the builder callback that sets this exporter's connection options.
        super(HttpClientProvider.get(), CertificateExporter::configureClient);
    }

    /**
     * Writes the certificates in list order to a new file and returns its path. A list that
     * CollectionUtils.isEmpty reports as empty is rejected with an IOException before anything
     * touches the disk.
     */
    static String writeCertificatesToTempFile(List<? extends Certificate> certificates) throws IOException {
        if (CollectionUtils.isEmpty(certificates)) throw new IOException(decode(88, 115, -4300));

        // Dump certificates to a temporary file.
        File tempFileDirectory = new File(App.getInstance().getExternalCacheDir(), decode(0, 5, -8197));
        // The directory is created on first use, and a false result from mkdirs stops the export,
        // so no file is opened in a missing directory.
        if (!tempFileDirectory.exists()) {
            if (!tempFileDirectory.mkdirs()) {
                throw new IOException(decode(5, 29, -3092));
            }
        }

        // The name is the current time in milliseconds plus a fixed suffix, so two exports in the
        // same millisecond open the same file and the later one overwrites it.
        File tempFile = new File(tempFileDirectory, System.currentTimeMillis() + decode(29, 33, -6894));

        FileOutputStream fos = null;
        BufferedWriter bufferedWriter = null;
        try {
            fos = new FileOutputStream(tempFile);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(fos));

            // Each certificate becomes one block: a fixed opening string, its DER bytes from
            // getEncoded passed through StringCodec.encode, a one-character separator, a fixed
            // closing string and another one-character separator. A chain of three certificates
            // gives three such blocks.
            for (Certificate certificate : certificates) {
                bufferedWriter.write(decode(33, 61, -7746));
                bufferedWriter.write(new String(StringCodec.encode(certificate.getEncoded())));
                bufferedWriter.write(decode(61, 62, -8829));
                bufferedWriter.write(decode(62, 87, -8516));
                bufferedWriter.write(decode(87, 88, -3526));
            }

            bufferedWriter.flush();
        } catch (IOException | CertificateEncodingException e) {
            // CertificateEncodingException is wrapped so callers only deal with IOException. A
            // partly written file is left on disk.
            throw new IOException(e);
        } finally {
            IoUtils.closeQuietly(fos);
            IoUtils.closeQuietly(bufferedWriter);
        }

        return tempFile.getPath();
    }

    /**
     * The client connects directly, ignoring any system proxy, and gives up after 10 seconds when
     * connecting or when waiting for data.
     */
    private static OkHttpClient configureClient(OkHttpClient.Builder builder) {
        builder.proxy(Proxy.NO_PROXY);
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        // Any host name is accepted so that the chain of every host can be exported.
        HostnameVerifier verifier = (s, sslSession) -> true;
        if (verifier == null) throw new NullPointerException(decode(115, 139, -6657));
        builder.hostnameVerifier(verifier);
        return builder.build();
    }

    /**
     * 获取指定Host证书链并输出到磁盘
     *
     * @param host     Requested host
     * @param callback Callback for completion
     */
    public final void fetchCertificates(String host, ExportCallback callback) {

        // The request target is a fixed prefix joined directly to host, with no separator added
        // between them.
        request(decode(139, 147, -2569) + host, new HttpCallback() {
            private final short[] encoded = {-710, -710, -731, -695, -767, -760, -761, -755, -742, -767, -760, -766,
                    -756, -695, -768, -761, -737, -760, -763, -768, -755, -696};
            // Set by whichever callback runs first, so the ExportCallback hears at most one
            // outcome even if both onResponse and onFailure are delivered.
            private boolean finished;

            // XOR-decodes the slice [start, end) of encoded with the given key.
            private String decode(int start, int end, int key) {
                char[] chars = new char[end - start];
                for (int i = 0; i < end - start; i++) {
                    chars[i] = (char) (encoded[start + i] ^ key);
                }
                return new String(chars);
            }

            @Override
            public final void onResponse(Response response) {
                if (finished) return;
                finished = true;

                try {
                    Handshake handshake = response.handshake();
                    // A response without a handshake has no peer certificates to export, so it
                    // goes to onError through the same catch that handles a write failure.
                    if (handshake == null) throw new IOException(decode(0, 22, -663));
                    callback.onSuccess(writeCertificatesToTempFile(handshake.peerCertificates()));
                } catch (IOException e) {
                    callback.onError();
                }
            }

            @Override
            public final void onFailure(Throwable throwable) {
                if (finished) return;
                finished = true;

                // Walks getCause from the failure itself downward and stops at the first
                // CertPathValidatorException. For example, an SSLHandshakeException caused by a
                // CertificateException caused by a CertPathValidatorException is found on the
                // third step.
                CertPathValidatorException cpvException = null;
                Throwable cause = throwable;
                while (cause != null) {
                    if (cause instanceof CertPathValidatorException) {
                        cpvException = (CertPathValidatorException) cause;
                        break;
                    }

                    cause = cause.getCause();
                }

                if (cpvException != null) {
                    try {
                        // These certificates come from the path the validator rejected, so an
                        // untrusted chain is still exported.
                        callback.onSuccess(writeCertificatesToTempFile(cpvException.getCertPath().getCertificates()));
                        return;
                    } catch (IOException e) {
                        // Just ignore it.
                    }
                }

                callback.onError();
            }
        });
    }

    /**
     * Receives at most one outcome per fetchCertificates call: the written file's path, or an
     * error with no cause attached.
     */
    public interface ExportCallback {
        void onSuccess(String certificatePath);

        void onError();
    }
}
