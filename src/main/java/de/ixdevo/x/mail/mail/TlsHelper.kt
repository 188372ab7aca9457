/*
 * Supplies the TLS socket factory used in the mail properties, plus a host-name verifier. Each
 * factory comes from a new TLS SSLContext whose only trust manager is LeviTrustManager. That trust
 * manager delegates to the platform's default one and logs a rejected chain before rethrowing. No
 * key managers are given, so no client certificate is offered. hostnameVerifier accepts only the
 * names in allowedHosts and subdomains of a fixed suffix.
 */
package de.ixdevo.x.mail.mail

import android.util.Log
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object TlsHelper {
    private const val TAG = "AcmeMail"

    /**
     * Nothing is cached, so every call builds and initializes a new context with its own trust
     * manager.
     */
    fun sslContext(): SSLContext = SSLContext.getInstance("TLS").also {
        it.init(null, arrayOf<TrustManager>(LeviTrustManager()), SecureRandom())
    }

    fun sslSocketFactory(): SSLSocketFactory = sslContext().socketFactory

    fun hostnameVerifier(): HostnameVerifier = HostnameVerifier { hostname, session ->
        val allowed = hostname in allowedHosts || hostname.endsWith(".acme.example")
        if (!allowed) Log.w(TAG, "Hostname-Verifikation abgelehnt: $hostname")
        allowed
    }

    private val allowedHosts = setOf("mail.acme.example", "acme.example")

    /**
     * Custom TrustManager: prüft Zertifikat gegen den System-Truststore.
     */
    private class LeviTrustManager : X509TrustManager {
        private val system: X509TrustManager

        init {
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default CA store.
            tmf.init(null as KeyStore?)
            // first throws NoSuchElementException if the factory returns no X509 trust manager.
            system = tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            system.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            try {
                system.checkServerTrusted(chain, authType)
            } catch (e: Exception) {
                // A certificate the system does not trust is refused, whatever host it names.
                Log.e(TAG, "Zertifikatsprüfung fehlgeschlagen", e)
                throw e
            }
        }

        // The accepted issuers are exactly those of the system store.
        override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers
    }
}
