/*
 * The phone's TLS identity: an EC P-256 key with a self-signed certificate kept in AndroidKeyStore
 * under one alias, made on first use and found again on every later start. The server's TLS
 * context serves it, and the pairing code is derived from the certificate's SHA-256 fingerprint.
 */
package com.velvator.galaxylink

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.security.auth.x500.X500Principal

object DeviceIdentity {
    private const val STORE = "AndroidKeyStore"
    private const val ALIAS = "galaxylink_identity"

    @Synchronized
    private fun keyStore(): KeyStore {
        val store = KeyStore.getInstance(STORE).apply { load(null) }
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE).apply {
                initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)
                    .setCertificateSubject(X500Principal("CN=Galaxy Link"))
                    .build())
            }.generateKeyPair()
        }
        return store
    }

    /** TLS context that presents this phone's certificate. */
    fun serverContext(): SSLContext {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore(), null)
        return SSLContext.getInstance("TLSv1.3").apply { init(keys.keyManagers, null, null) }
    }

    /** The code the headset's user types: from the certificate's fingerprint. */
    fun pairingCode(): String {
        val certificate = keyStore().getCertificate(ALIAS)
        return PairingCode.fromFingerprint(
            MessageDigest.getInstance("SHA-256").digest(certificate.encoded))
    }
}
