/*
 * Drives MainActivity under Robolectric with a Painel served from stubs/painel and order
 * ABCDEFGHIJ fetched for each test. It covers the screen on opening, a stored order, following
 * BuildBus progress, and the finished APK's actions: install, save, share, copy the panel link and
 * save the Downloader code. montado writes what a build leaves behind without running one.
 * Background results are awaited by idling the main looper and polling for Snackbar text.
 */
package com.vellenix.gerador

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import painel.Painel

@RunWith(RobolectricTestRunner::class)
class TelaTest {
    private val painel = Painel(File("stubs/painel")).iniciar()
    private val pedido = PainelApi(painel.url).buscarPedido("ABCDEFGHIJ")

    @After fun parar() {
        painel.parar(); BuildService.atual = null; BuildBus.limpar()
        // O FileProvider guarda as pastas de cada teste num cache estático; cada teste tem a sua.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    /**
     * setup() takes the activity through create, start and resume, so onResume has already run
     * when the test gets it.
     */
    private fun abrir(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * performClick runs the click listener at once, on the test thread.
     */
    private fun MainActivity.clicar(id: Int) = findViewById<View>(id).performClick()

    /** Espera o texto do aviso (Snackbar) que as tarefas em segundo plano mostram. */
    private fun MainActivity.aviso(): String {
        // This tries 100 times, idling the main looper each time so posted results run and
        // sleeping 30 ms in between. If no Snackbar appears it returns "", which makes the
        // caller's assertEquals fail.
        repeat(100) {
            shadowOf(mainLooper).idle()
            // snackbar_text is the Material library's id for the message view inside a Snackbar.
            window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                ?.let { return it.text.toString() }
            Thread.sleep(30)
        }
        return ""
    }

    /** O que o programa deixa depois de uma montagem: o pedido e o APK em filesDir/gerados. */
    private fun montado(link: String? = "https://painel.exemplo/apk/1.apk"): File {
        BuildService.atual = pedido
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        // The path filesDir/gerados/<package>-<version>.apk is the one the content URIs below
        // expose under "gerados".
        val apk = File(File(ctx.filesDir, "gerados").apply { mkdirs() }, "com.minhatv.app-1.0.apk")
        apk.writeText("apk")
        // The file holds only the three bytes "apk". Putting BuildBus into its ready state makes
        // the activity open on the ready card.
        BuildBus.pronto(apkPath = apk.absolutePath, titulo = "Minha TV está pronto", detalhe = "Versão 1.0", linkPainel = link)
        return apk
    }

    @Test
    fun abreATelaComSeloRecusado() {
        val tela = abrir()
        // The footer carries the altered-Generator message, and reading or fetching a code is
        // disabled.
        assertEquals("Este Gerador foi alterado e não funciona. Baixe o original no seu painel.", tela.texto(R.id.rodape_credito))
        assertFalse(tela.findViewById<Button>(R.id.botao_ler).isEnabled)
        assertFalse(tela.findViewById<Button>(R.id.botao_buscar).isEnabled)
    }

    @Test
    fun mostraOPedidoGuardado() {
        // The order is stored before the screen opens, so the app card is filled in from it.
        BuildService.atual = pedido
        val tela = abrir()
        assertEquals("Minha TV", tela.texto(R.id.resumo_nome))
        assertEquals("Ícone e banner da TV vêm do painel.", tela.texto(R.id.texto_logo))
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.card_app).visibility)
    }

    @Test
    fun acompanhaAMontagem() {
        val tela = abrir()
        BuildBus.reiniciar()
        BuildBus.etapa("Enviando ao painel", 45)
        // Idling runs the main-thread updates from the BuildBus state before the views are read.
        shadowOf(tela.mainLooper).idle()
        val barra = tela.findViewById<ProgressBar>(R.id.barra)
        assertEquals(45, barra.progress)
        assertEquals("45%", tela.texto(R.id.porcentagem))
        assertTrue(tela.texto(R.id.texto_terminal).endsWith("Enviando ao painel"))
        // A percentage of 0 makes the bar indeterminate and adds "…" to the label, while the
        // terminal line keeps the bare text.
        BuildBus.etapa("Assinando", 0)
        shadowOf(tela.mainLooper).idle()
        assertTrue(barra.isIndeterminate)
        assertEquals("Assinando…", tela.texto(R.id.texto_progresso))
        tela.clicar(R.id.botao_copiar_log)
        val clip = tela.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.endsWith("Assinando"))
        // An error is shown as a Snackbar whose text is exactly the error message.
        BuildBus.erro("quebrou")
        assertEquals("quebrou", tela.aviso())
        tela.clicar(R.id.botao_novo)
        shadowOf(tela.mainLooper).idle()
        assertEquals(View.GONE, tela.findViewById<View>(R.id.card_terminal).visibility)
    }

    @Test
    fun instalaPeloFileProvider() {
        montado()
        val tela = abrir()
        assertEquals("Minha TV está pronto", tela.texto(R.id.titulo_pronto))
        // With install permission denied, the click opens the unknown-sources settings for this
        // app's package. Once permission is granted, it sends ACTION_VIEW on the content URI with
        // a read grant.
        shadowOf(tela.packageManager).setCanRequestPackageInstalls(false)
        tela.clicar(R.id.botao_instalar)
        val ajustes = shadowOf(tela).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertEquals("package:com.vellenix.gerador", ajustes.dataString)
        shadowOf(tela.packageManager).setCanRequestPackageInstalls(true)
        tela.clicar(R.id.botao_instalar)
        val ver = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ver.action)
        assertEquals("content://com.vellenix.gerador.arquivos/gerados/com.minhatv.app-1.0.apk", ver.dataString)
        assertTrue(ver.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through contentResolver returns the file's text, which shows the provider maps
        // the URI to the file in filesDir/gerados.
        assertEquals("apk", tela.contentResolver.openInputStream(ver.data!!)!!.use { it.reader().readText() })
    }

    @Test
    fun salvaECompartilha() {
        montado()
        val tela = abrir()
        tela.clicar(R.id.botao_salvar)
        val pedidoDoc = shadowOf(tela).nextStartedActivityForResult
        assertEquals("com.minhatv.app-1.0.apk", pedidoDoc.intent.getStringExtra(Intent.EXTRA_TITLE))
        val destino = File.createTempFile("salvo", ".apk")
        shadowOf(tela).receiveResult(pedidoDoc.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(destino)))
        assertEquals("APK salvo.", tela.aviso())
        assertEquals("apk", destino.readText())

        tela.clicar(R.id.botao_compartilhar)
        val escolha = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, escolha.action)
        // The chooser wraps an ACTION_SEND whose EXTRA_STREAM is the same content URI used for
        // install.
        val envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertEquals("content://com.vellenix.gerador.arquivos/gerados/com.minhatv.app-1.0.apk",
            envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
    }

    @Test
    fun semOApkNoAparelho() {
        // The file is deleted while BuildBus stays ready. Each button is tried on a freshly opened
        // screen, so each Snackbar it waits for is new.
        montado().delete()
        for (botao in listOf(R.id.botao_instalar, R.id.botao_salvar, R.id.botao_compartilhar)) {
            val tela = abrir()
            tela.clicar(botao)
            assertEquals("O APK não está mais no aparelho. Gere de novo.", tela.aviso())
        }
    }

    @Test
    fun linkDoPainelEDownloader() {
        montado()
        val tela = abrir()
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.secao_downloader).visibility)
        // The copied text is the link that montado handed to BuildBus.
        tela.clicar(R.id.botao_link_painel)
        assertEquals("https://painel.exemplo/apk/1.apk",
            tela.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        tela.clicar(R.id.botao_aftv)
        assertEquals("https://go.aftvnews.com/", shadowOf(tela).nextStartedActivity.dataString)

        val campo = tela.findViewById<EditText>(R.id.campo_downloader)
        campo.setText("abc")
        tela.clicar(R.id.botao_salvar_downloader)
        // "abc" has no digits, so the screen asks for the number instead of sending anything.
        assertEquals("Digite o número do Downloader (pegue em go.aftvnews.com).", tela.aviso())
        campo.setText("Nº 4321")
        campo.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Only the digits of "Nº 4321" reach the panel, and Done on the keyboard submits just as
        // the button does. aviso2 skips the previous prompt's Snackbar if it is still showing.
        assertEquals("Código 4321 salvo no painel. Na TV, digite 4321 no app Downloader.", tela.aviso2("Código"))
        assertEquals("4321", painel.pedido("ABCDEFGHIJ")!!.getString("downloader_code"))
    }

    @Test
    fun semLinkOuPainelForaDoAr() {
        montado(link = null)
        val tela = abrir()
        assertEquals(View.GONE, tela.findViewById<View>(R.id.botao_link_painel).visibility)
        // With the server stopped, the save request fails and the screen reports that it could not
        // save to the panel.
        painel.parar()
        tela.findViewById<EditText>(R.id.campo_downloader).setText("4321")
        tela.clicar(R.id.botao_salvar_downloader)
        assertTrue(tela.aviso2("Não foi").startsWith("Não foi possível salvar no painel"))
    }

    /** Espera um aviso que comece com [inicio], passando pelos anteriores. */
    private fun MainActivity.aviso2(inicio: String): String {
        // This polls up to 200 times, 30 ms apart, and ignores any Snackbar whose text does not
        // start with inicio.
        repeat(200) {
            shadowOf(mainLooper).idle()
            val t = window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
            if (t != null && t.startsWith(inicio)) return t
            Thread.sleep(30)
        }
        return ""
    }
}
