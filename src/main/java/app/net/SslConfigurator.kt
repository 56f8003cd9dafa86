/*
 * Below API 21 only, replaces the process-wide default HTTPS socket factory with a
 * CompatSslSocketFactory built around the platform's default X509 trust manager.
 */
package app.net

import android.os.Build

import java.security.KeyStore

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SslConfigurator {

    fun installLegacyTrustManager() {
        if (Build.VERSION.SDK_INT >= 21) return
        var trustManager: X509TrustManager? = null
        try {
            val trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system default trust store.
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            if (trustManagers.size == 1) {
                trustManagers[0] is X509TrustManager
            }
            // An empty array throws here and is caught below, while a non-X509 first entry yields
            // null. Both cases end at the null check, leaving the default factory untouched.
            trustManager = trustManagers[0] as? X509TrustManager
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
        // Without the platform trust manager keep the default socket factory rather than trusting every certificate
        if (trustManager == null) return
        HttpsURLConnection.setDefaultSSLSocketFactory(CompatSslSocketFactory(trustManager))
    }
}
