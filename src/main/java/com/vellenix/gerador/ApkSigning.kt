/*
 * Signs an APK with a key and certificate given as PEM text. The private key has its PEM marker
 * lines stripped and is decoded to PKCS#8 DER. The certificate is parsed straight from its PEM
 * text. Both go into one apksig signer config, which writes a signed copy with the v1, v2 and v3
 * schemes enabled.
 */
package com.vellenix.gerador

import com.android.apksig.ApkSigner
import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyFactory
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * Assina o APK para que o Android permita instalar, usando a chave e o
 * certificado recebidos em PEM.
 */
object ApkSigning {

    /** Assina [entrada] gravando o resultado em [saida]. */
    fun assinar(entrada: File, saida: File, chavePem: String, certPem: String) {
        // Strips every "-----...-----" marker line and keeps only the base64 body. The key must be
        // an unencrypted PKCS#8 RSA key, because the next steps parse it that way and throw
        // otherwise.
        val b64 = chavePem.replace(Regex("-----[^-]+-----"), "")
        // The MIME decoder accepts the line breaks that are still left in the PEM body.
        val der = Base64.getMimeDecoder().decode(b64)
        val chave = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
        val fabrica = CertificateFactory.getInstance("X.509")
        val cert = fabrica.generateCertificate(ByteArrayInputStream(certPem.toByteArray(Charsets.UTF_8))) as X509Certificate

        // In the v1 scheme, "CERT" becomes the name of the signature files under META-INF.
        val assinante = ApkSigner.SignerConfig.Builder("CERT", chave, listOf(cert)).build()
        ApkSigner.Builder(listOf(assinante))
            .setInputApk(entrada)
            .setOutputApk(saida)
            .setMinSdkVersion(23)
            .setV1SigningEnabled(true)
            .setV2SigningEnabled(true)
            .setV3SigningEnabled(true)
            .setCreatedBy("THEFULL Gerador")
            .build()
            .sign()
    }
}
