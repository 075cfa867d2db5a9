/*
 * Runs the build pipeline against a Painel served on loopback from stubs/painel, with order
 * ABCDEFGHIJ fetched again for each test instance. One test starts BuildService and polls BuildBus
 * until its status leaves RODANDO. It expects the altered-Generator error on the bus, in the
 * panel's notices and as a notification. The other test runs the stages by hand (extract base APK,
 * patch, sign, verify, upload) and inspects the signed APK.
 */
package com.vellenix.gerador

import android.app.NotificationManager
import com.android.apksig.ApkVerifier
import com.reandroid.apk.ApkModule
import java.io.File
import java.security.cert.CertificateFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import painel.Painel

@RunWith(RobolectricTestRunner::class)
class MontagemTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a free port
     * and its own freshly fetched order.
     */
    private val painel = Painel(File("stubs/painel")).iniciar()
    private val pedido = PainelApi(painel.url).buscarPedido("ABCDEFGHIJ")

    /**
     * BuildService.atual and BuildBus are singletons that outlive the test instance; resetting
     * them keeps the next test from seeing this order or status.
     */
    @After fun parar() { painel.parar(); BuildService.atual = null; BuildBus.limpar() }

    @Test
    fun servicoParaNoSeloEAvisaOPainel() {
        BuildService.atual = pedido
        // With the screen marked as not shown, the worker takes the path that decides on the
        // finish notification.
        Visibilidade.naTela = false
        Robolectric.buildService(BuildService::class.java).create().startCommand(0, 1)
        val fim = System.currentTimeMillis() + 10_000
        // The service works on its own thread, so this polls every 20 ms for up to 10 s. If the
        // status is still RODANDO at the deadline, the next assertion fails.
        while (BuildBus.state.value.status == BuildStatus.RODANDO && System.currentTimeMillis() < fim) Thread.sleep(20)
        val erro = "Este Gerador foi alterado. Baixe o original na tela Aplicativo do painel."
        assertEquals(BuildStatus.ERRO, BuildBus.state.value.status)
        assertEquals(erro, BuildBus.state.value.erro)
        // Exactly one notice is expected, with status "erro" and the same text, so no other notice
        // may be sent before it.
        assertEquals(listOf("erro" to erro), painel.avisos)
        // This gives the worker time to post the notification that the shadow NotificationManager
        // is checked for next.
        Thread.sleep(200)
        val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(avisos.any { it.extras.getString("android.title") == "Falha ao gerar" })
    }

    @Test
    fun etapasDoServicoSobreOsAssetsReais() {
        val info = BaseApk.info(ctx)
        val base = File(ctx.cacheDir, "base.apk")
        val pcts = mutableListOf<Int>()
        BaseApk.extrair(ctx, base) { pcts += it }
        assertEquals(100, pcts.last())

        val semAssinar = File(ctx.cacheDir, "sem-assinar.apk")
        val etapas = mutableListOf<String>()
        AppPatcher.aplicar(base, semAssinar, info, pedido) { etapas += it }
        assertEquals(4, etapas.size)

        val apk = File(File(ctx.filesDir, "gerados").apply { mkdirs() }, "com.minhatv.app-1.0.apk")
        ApkSigning.assinar(semAssinar, apk, pedido.chavePem, pedido.certPem)
        val v = ApkVerifier.Builder(apk).build().verify()
        // The verifier's error list is used as the failure message; the v1, v2 and v3 schemes must
        // all verify.
        assertTrue(v.errors.toString(), v.isVerified && v.isVerifiedUsingV1Scheme && v.isVerifiedUsingV2Scheme && v.isVerifiedUsingV3Scheme)
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(pedido.certPem.byteInputStream())
        // There must be a single signer, whose certificate equals the order's certPem.
        assertEquals(cert, v.signerCertificates.single())

        val m = ApkModule.loadApkFile(apk)
        assertEquals("com.minhatv.app", m.androidManifest.packageName)
        assertEquals(pedido.dataJson, String(m.zipEntryMap.getInputSource("assets/data.json").openStream().readBytes()))
        assertArrayEquals(pedido.logo, m.zipEntryMap.getInputSource("res/drawable/logo.png").openStream().readBytes())
        assertArrayEquals(pedido.banner, m.zipEntryMap.getInputSource("res/drawable/banner.png").openStream().readBytes())
        val nomes = m.tableBlock.listPackages().flatMap { p -> p.getResource("string", "app_name").map { it.valueAsString } }
        // The resource table holds two app_name values across its packages, and both must become
        // the order's name.
        assertEquals(listOf("Minha TV", "Minha TV"), nomes)
        val valores = m.androidManifest.manifestElement.recursiveAttributes().asSequence().map { it.name to it.valueString }.toList()
        // Component class names stay as they were. The provider's authorities gain
        // com.minhatv.app.arquivos after the existing one, joined by ';'.
        assertTrue(valores.containsAll(listOf("name" to "com.acmetv.tv.Principal", "name" to "com.acmetv.tv.Dados",
            "authorities" to "com.acmetv.tvplus.dados;com.minhatv.app.arquivos")))

        val envio = PainelApi(pedido.painel).enviarApk(pedido.codigo, apk)
        // The last path segment of the link without ".apk" is the upload id the panel stored the
        // bytes under; for example ".../apk/X1.apk" gives "X1".
        assertArrayEquals(apk.readBytes(), painel.apks[envio.link!!.substringAfterLast('/').removeSuffix(".apk")])
    }
}
