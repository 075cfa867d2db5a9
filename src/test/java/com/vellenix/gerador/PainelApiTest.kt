/*
 * Exercises PainelApi over HTTP against a Painel served on loopback from stubs/painel, with a new
 * server for each test instance. It covers fetching an order with its images, the messages for
 * failed fetches, saving the Downloader code and sending notices. It also covers the chunked APK
 * upload, including how part size shrinks after 413 answers and what happens when no completion is
 * confirmed.
 */
package com.vellenix.gerador

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import painel.Painel

class PainelApiTest {
    @get:Rule val tmp = TemporaryFolder()
    private val painel = Painel(File("stubs/painel")).iniciar()

    @After fun parar() = painel.parar()

    /**
     * Writes kb*1024 bytes of a repeating pattern, so reassembly order and the sha256 check both
     * matter; for example, apk(700) is 716800 bytes.
     */
    private fun apk(kb: Int) = tmp.newFile().apply { writeBytes(ByteArray(kb * 1024) { (it * 7).toByte() }) }

    @Test
    fun buscaOPedidoComLogoEBanner() {
        // A trailing "/" on the base address and a lowercase code still find the order, and
        // p.painel comes back as the address without the slash.
        val p = PainelApi(painel.url + "/").buscarPedido("abcdefghij")
        assertEquals("Minha TV", p.nome)
        assertEquals(painel.url, p.painel)
        assertArrayEquals(File("stubs/painel/logo.png").readBytes(), p.logo)
        assertArrayEquals(File("stubs/painel/banner.png").readBytes(), p.banner)
    }

    @Test
    fun errosDaBusca() {
        val e = runCatching { PainelApi(painel.url).buscarPedido("ZZZZZZZZZZ") }.exceptionOrNull()
        assertEquals("Código ZZZZZZZZZZ não encontrado ou vencido.", e?.message)
        // This edits the server's in-memory order so its logo names a missing file; the image
        // request then gets 404.
        painel.pedido("ABCDEFGHIJ")!!.put("logo", "falta.png")
        val semLogo = runCatching { PainelApi(painel.url).buscarPedido("ABCDEFGHIJ") }.exceptionOrNull()
        assertEquals("Não consegui baixar o logotipo do painel.", semLogo?.message)
    }

    @Test
    fun salvaDownloaderEAvisa() {
        assertTrue(PainelApi(painel.url).salvarCodigoDownloader("ABCDEFGHIJ", "98765"))
        assertEquals("98765", painel.pedido("ABCDEFGHIJ")!!.getString("downloader_code"))
        assertFalse(PainelApi(painel.url).salvarCodigoDownloader("ZZZZZZZZZZ", "1"))
        PainelApi(painel.url).avisar("ABCDEFGHIJ", "gerando", "x".repeat(300))
        // A 300-character message reaches the panel cut to its first 200 characters.
        assertEquals("gerando" to "x".repeat(200), painel.avisos.single())
    }

    @Test
    fun enviaEmPartesEReduzNo413() {
        painel.limiteParte = 300L * 1024
        val f = apk(700)
        val progresso = mutableListOf<Int>()
        val envio = PainelApi(painel.url).enviarApk("ABCDEFGHIJ", f) { progresso += it }
        assertNull(envio.erro)
        // The 716800 bytes go out as 3 parts of at most 262144 bytes. Progress follows the part
        // count: 1/3, 2/3 and 3/3 truncate to 33, 66 and 100, whereas byte fractions would give 36
        // and 73.
        assertEquals(listOf(33, 66, 100), progresso)   // partes de 256 KB depois de 8 MB…512 KB recusadas
        val id = envio.link!!.substringAfterLast('/').removeSuffix(".apk")
        assertArrayEquals(f.readBytes(), painel.apks[id])
    }

    @Test
    fun errosDoEnvio() {
        painel.limiteParte = 100L * 1024
        // 100 KB is below 256 KB, the smallest part size tried, so every size gets 413 and the
        // upload ends with this erro.
        assertEquals("o servidor recusou partes de 256 KB", PainelApi(painel.url).enviarApk("ABCDEFGHIJ", apk(300)).erro)
        // For an unknown code, the panel's error text comes back in erro; nothing is thrown.
        assertEquals("Código ZZZZZZZZZZ não encontrado ou vencido.", PainelApi(painel.url).enviarApk("ZZZZZZZZZZ", apk(1)).erro)
        // um painel que aceita as partes e nunca dá o arquivo por completo
        val mudo = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every request gets {"ok":true} with no "complete" field, so no part is ever confirmed as
        // finishing the file.
        mudo.createContext("/") { ex ->
            ex.requestBody.readBytes()
            val b = """{"ok":true}""".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        mudo.start()
        // A 1 KB file is a single part, so the first part sent is also the last one.
        val envio = PainelApi("http://127.0.0.1:${mudo.address.port}").enviarApk("ABCDEFGHIJ", apk(1))
        mudo.stop(0)
        assertEquals("o painel não confirmou a última parte", envio.erro)
    }
}
