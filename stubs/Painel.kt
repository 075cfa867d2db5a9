/*
 * Stand-in for the panel, the web server that PainelApi talks to (not part of this project).
 * It serves /api/gerador.php on loopback from a folder holding pedidos.json (its orders),
 * chave.pem, cert.pem and the image files that the orders name:
 *  GET  ?c=CODE                       the order, or {"ok":false,"error":...}
 *  POST ?c=CODE downloader_code=...   stores the Downloader code in the order
 *  POST ?c=CODE status=...&msg=...    records the notice in [avisos]
 *  POST ?c=CODE multipart chunk       upload_id/index/total/size/sha256/chunk; parts larger than
 *                                     [limiteParte] get 413; the last part assembles the file,
 *                                     checks size and sha256, answers complete with apk_url
 *  GET  /arquivos/NAME, /apk/ID.apk   the order's images and the uploaded APKs
 * Start: see README (main takes the folder and the port).
 */
package painel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Painel(private val pasta: File, var limiteParte: Long = Long.MAX_VALUE) {
    private val pedidos = JSONArray(File(pasta, "pedidos.json").readText())
    val avisos = mutableListOf<Pair<String, String>>()
    val apks = ConcurrentHashMap<String, ByteArray>()
    private val partes = ConcurrentHashMap<String, MutableMap<Int, ByteArray>>()
    private lateinit var servidor: HttpServer
    val url get() = "http://127.0.0.1:${servidor.address.port}"

    fun iniciar(porta: Int = 0): Painel {
        servidor = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
        servidor.createContext("/") { ex -> runCatching { atender(ex) }.onFailure { responder(ex, 500, erro("${it.message}")) } }
        servidor.start()
        return this
    }

    fun parar() = servidor.stop(0)

    fun pedido(codigo: String): JSONObject? =
        (0 until pedidos.length()).map(pedidos::getJSONObject).firstOrNull { it.getString("code") == codigo }

    private fun erro(texto: String) = JSONObject().put("ok", false).put("error", texto)
    private fun ok() = JSONObject().put("ok", true)

    private fun atender(ex: HttpExchange) {
        val caminho = ex.requestURI.path
        val base = "http://" + ex.requestHeaders.getFirst("Host")
        when {
            caminho.startsWith("/arquivos/") -> arquivo(ex, File(pasta, File(caminho).name).takeIf { it.isFile }?.readBytes())
            caminho.startsWith("/apk/") -> arquivo(ex, apks[File(caminho).name.removeSuffix(".apk")])
            caminho != "/api/gerador.php" -> responder(ex, 404, erro("Rota desconhecida."))
            else -> {
                val codigo = form(ex.requestURI.rawQuery.orEmpty())["c"].orEmpty()
                val p = pedido(codigo) ?: return responder(ex, 404, erro("Código $codigo não encontrado ou vencido."))
                if (ex.requestMethod == "GET") return responder(ex, 200, ok().put("data", dados(p, base)))
                val corpo = ex.requestBody.readBytes()
                val tipo = ex.requestHeaders.getFirst("Content-Type").orEmpty()
                if (tipo.startsWith("multipart/")) return parte(ex, multipart(corpo, tipo.substringAfter("boundary=")), base)
                val campos = form(String(corpo))
                when {
                    campos["downloader_code"] != null -> {
                        val d = campos.getValue("downloader_code")
                        if (d.isEmpty() || !d.all(Char::isDigit)) return responder(ex, 400, erro("Código do Downloader inválido."))
                        p.put("downloader_code", d)
                    }
                    campos["status"] != null -> synchronized(avisos) { avisos += campos.getValue("status") to campos["msg"].orEmpty() }
                    else -> return responder(ex, 400, erro("Pedido sem campos."))
                }
                responder(ex, 200, ok())
            }
        }
    }

    private fun dados(p: JSONObject, base: String) = JSONObject()
        .put("code", p.getString("code")).put("panel_url", base)
        .put("name", p.getString("name")).put("package", p.getString("package"))
        .put("logo_url", p.optString("logo").takeIf { it.isNotEmpty() }?.let { "$base/arquivos/$it" } ?: "")
        .put("banner_url", p.optString("banner").takeIf { it.isNotEmpty() }?.let { "$base/arquivos/$it" } ?: "")
        .put("data_json", p.getString("data_json"))
        .put("key", File(pasta, "chave.pem").readText()).put("cert", File(pasta, "cert.pem").readText())
        .put("downloader_code", p.optString("downloader_code"))

    private fun parte(ex: HttpExchange, c: Map<String, ByteArray>, base: String) {
        val texto = { n: String -> c[n]?.let { String(it) } ?: "" }
        val pedaco = c["chunk"] ?: return responder(ex, 400, erro("Parte sem o arquivo."))
        if (pedaco.size > limiteParte) return responder(ex, 413, erro("Parte grande demais."))
        val id = texto("upload_id").filter(Char::isLetterOrDigit)
        val total = texto("total").toIntOrNull() ?: return responder(ex, 400, erro("Total inválido."))
        val recebidas = partes.getOrPut(id) { ConcurrentHashMap() }
        recebidas[texto("index").toInt()] = pedaco
        if ((0 until total).any { it !in recebidas }) return responder(ex, 200, ok().put("complete", false))
        partes.remove(id)
        val apk = (0 until total).map { recebidas.getValue(it) }.reduce(ByteArray::plus)
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        if (apk.size.toString() != texto("size") || sha != texto("sha256"))
            return responder(ex, 400, erro("O arquivo recebido não confere (tamanho ou sha256)."))
        apks[id] = apk
        responder(ex, 200, ok().put("complete", true).put("apk_url", "$base/apk/$id.apk"))
    }

    private fun form(texto: String): Map<String, String> = texto.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    // Each part: headers, a blank line, the content, then CRLF before the next boundary.
    private fun multipart(corpo: ByteArray, limite: String): Map<String, ByteArray> {
        val s = String(corpo, Charsets.ISO_8859_1)
        return s.split("--$limite").drop(1).filter { "\r\n\r\n" in it }.associate { bloco ->
            val cabecalho = bloco.substringBefore("\r\n\r\n")
            val nome = Regex("name=\"([^\"]*)\"").find(cabecalho)!!.groupValues[1]
            nome to bloco.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun arquivo(ex: HttpExchange, bytes: ByteArray?) =
        if (bytes == null) responder(ex, 404, erro("Arquivo não encontrado.")) else enviar(ex, 200, bytes)

    private fun responder(ex: HttpExchange, codigo: Int, json: JSONObject) = enviar(ex, codigo, json.toString().toByteArray())

    private fun enviar(ex: HttpExchange, codigo: Int, bytes: ByteArray) {
        ex.sendResponseHeaders(codigo, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val painel = Painel(File(args.getOrElse(0) { "stubs/painel" }),
        System.getProperty("limiteParte")?.toLong() ?: Long.MAX_VALUE).iniciar(args.getOrElse(1) { "8080" }.toInt())
    println("Painel de teste em ${painel.url}/api/gerador.php")
}
