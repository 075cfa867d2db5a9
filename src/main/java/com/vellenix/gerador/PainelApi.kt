/*
 * Fetches an order from the panel, uploads the finished APK in chunks, and posts status updates
 * back to it. Every request goes to the single URL built by rota from the order code. The order is
 * fetched with a GET, chunks are sent as multipart POSTs, and the downloader code and status are
 * sent as form POSTs. One shared OkHttpClient serves the short calls. The upload derives its own
 * client with longer timeouts, and when the panel returns HTTP 413 it restarts the whole upload
 * with smaller chunks.
 */
package com.vellenix.gerador

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Cliente do painel.
 *
 * Busca no painel os dados do pedido (nome, logotipo, banner e chaves) e, depois
 * da montagem, envia o aplicativo pronto e avisa a situação. Os erros saem em
 * português claro.
 */
class PainelApi(private val painelBase: String) {

    /**
     * Base timeouts for the short calls. enviarApk widens the write and read timeouts on a derived
     * client, because chunk uploads take longer.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Holds one order's text fields as the panel sent them. Optional fields left out by the panel
     * are empty strings rather than null.
     */
    class Pedido(
        val codigo: String,
        val painel: String,
        val nome: String,
        val pacote: String,
        val logoUrl: String,
        val bannerUrl: String,
        val dataJson: String,
        val chavePem: String,
        val certPem: String,
        val downloader: String,
    ) {
        // These are filled after construction, and only by buscarPedido. Each stays null when its
        // URL is blank.
        var logo: ByteArray? = null
        var banner: ByteArray? = null
    }

    /**
     * Trailing slashes are trimmed, so a base with or without a final '/' gives the same route.
     * The code is uppercased, so "ab12" and "AB12" reach the same order.
     */
    private fun rota(code: String): String =
        "${painelBase.trimEnd('/')}/api/gerador.php?c=${code.uppercase()}"

    /** Busca os dados do pedido. Lança IllegalStateException com mensagem legível em português. */
    fun buscarPedido(code: String): Pedido {
        val req = Request.Builder().url(rota(code)).build()
        return http.newCall(req).execute().use { resp ->
            val json = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
            // Any of three conditions is a failure: a non-2xx status, a body that is not JSON, or
            // a missing or false "ok" flag. The panel's "error" text is preferred, and the status
            // code is the fallback message.
            if (!resp.isSuccessful || json == null || !json.optBoolean("ok")) {
                val motivo = json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "O painel respondeu ${resp.code}."
                throw IllegalStateException(motivo)
            }
            // A missing "data" object or a missing required field makes org.json throw
            // JSONException, not IllegalStateException. Only the optString fields tolerate being
            // absent.
            val d = json.getJSONObject("data")
            val pedido = Pedido(
                codigo = d.getString("code"),
                painel = d.getString("panel_url"),
                nome = d.getString("name"),
                pacote = d.getString("package"),
                logoUrl = d.optString("logo_url"),
                bannerUrl = d.optString("banner_url"),
                dataJson = d.getString("data_json"),
                chavePem = d.getString("key"),
                certPem = d.getString("cert"),
                downloader = d.optString("downloader_code"),
            )
            // A blank URL skips the download. A failed download aborts the whole fetch, so a
            // returned Pedido never has a listed image missing.
            if (pedido.logoUrl.isNotBlank()) {
                pedido.logo = baixarImagem(pedido.logoUrl)
                    ?: throw IllegalStateException("Não consegui baixar o logotipo do painel.")
            }
            if (pedido.bannerUrl.isNotBlank()) {
                pedido.banner = baixarImagem(pedido.bannerUrl)
                    ?: throw IllegalStateException("Não consegui baixar o banner do painel.")
            }
            pedido
        }
    }

    /**
     * Both a thrown exception and a non-2xx response become null. That lets the caller supply its
     * own error message.
     */
    private fun baixarImagem(url: String): ByteArray? = runCatching {
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (r.isSuccessful) r.body?.bytes() else null
        }
    }.getOrNull()

    /**
     * enviarApk sets exactly one field: link on success, or erro on failure.
     */
    data class EnvioApk(val link: String?, val erro: String?)

    /** O painel recusou a parte por tamanho (HTTP 413). */
    private class PedacoGrande : Exception()

    /**
     * Envia o APK ao painel em partes, junto com o SHA-256 do arquivo inteiro.
     *
     * As partes começam com até 8 MB. Se o painel responder HTTP 413, o envio
     * recomeça com partes de metade do tamanho, até o mínimo de 256 KB.
     */
    fun enviarApk(
        code: String,
        apk: File,
        progresso: (porcento: Int) -> Unit = {},
    ): EnvioApk {
        val up = http.newBuilder().writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS).build()
        // The hash is computed once over the whole file and is sent with every chunk of every size
        // attempt.
        val sha = runCatching { sha256(apk) }.getOrElse {
            return EnvioApk(null, "não foi possível ler o APK (${it.message})")
        }

        // The sizes tried are 8 MB, 4 MB, 2 MB, 1 MB, 512 KB and 256 KB. After a 413 at 256 KB,
        // max becomes 128 KB and the loop ends, reporting the 256 KB refusal.
        var max = 8L * 1024 * 1024
        var ultimo = "falha desconhecida"
        while (max >= 256L * 1024) {
            try {
                // Each call to enviarEmPartes uses a new upload id. After a size change, chunks
                // the panel already accepted are sent again under that new id.
                return EnvioApk(enviarEmPartes(up, code, apk, sha, max, progresso), null)
            } catch (_: PedacoGrande) {
                ultimo = "o servidor recusou partes de ${max / 1024} KB"
                max /= 2
            } catch (e: Exception) {
                // Only a 413 leads to a smaller size. Network errors and panel errors end the
                // upload right away.
                return EnvioApk(null, e.message ?: "falha de rede")
            }
        }
        return EnvioApk(null, ultimo)
    }

    private fun enviarEmPartes(
        up: OkHttpClient,
        code: String,
        apk: File,
        sha: String,
        max: Long,
        progresso: (Int) -> Unit,
    ): String {
        val total = apk.length()
        // This is ceiling division. A 20 MB file with 8 MB chunks gives 3 parts (8, 8 and 4 MB).
        // An empty file still gives one empty part.
        val n = ((total + max - 1) / max).toInt().coerceAtLeast(1)
        val id = java.util.UUID.randomUUID().toString().replace("-", "")
        // One buffer is reused for all parts. copyOf then cuts each part down to the bytes
        // actually read.
        val buf = ByteArray(max.toInt())
        val rf = RandomAccessFile(apk, "r")
        try {
            for (i in 0 until n) {
                rf.seek(i * max)
                val len = minOf(max, total - i * max).toInt()
                // read returns -1 at end of file, and the coerce turns that into an empty part. A
                // short read is sent as it stands.
                val lidos = rf.read(buf, 0, len).coerceAtLeast(0)
                val parte = buf.copyOf(lidos)

                // Até três tentativas por parte.
                var tentativa = 0
                // Each part gets up to three attempts. Exceptions and non-4xx failures wait 1.5 s,
                // then 3 s, before retrying.
                while (true) {
                    tentativa++
                    val corpo = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("upload_id", id)
                        .addFormDataPart("index", i.toString())
                        .addFormDataPart("total", n.toString())
                        .addFormDataPart("size", total.toString())
                        .addFormDataPart("sha256", sha)
                        .addFormDataPart(
                            "chunk", "$i.part",
                            parte.toRequestBody("application/octet-stream".toMediaType()),
                        )
                        .build()
                    val resultado = runCatching {
                        val req = Request.Builder().url(rota(code)).post(corpo).build()
                        up.newCall(req).execute().use { resp ->
                            val j = runCatching { JSONObject(resp.body?.string().orEmpty()) }.getOrNull()
                            Pair(resp.code, j)
                        }
                    }

                    val falha = resultado.exceptionOrNull()
                    if (falha != null) {
                        if (tentativa >= 3) throw Exception("sem conexão com o painel (${falha.message})")
                        Thread.sleep(1500L * tentativa)
                        continue
                    }
                    val (codigo, j) = resultado.getOrThrow()
                    // A 413 leaves at once, whatever the attempt count, so enviarApk can shrink
                    // the chunk size.
                    if (codigo == 413) throw PedacoGrande()
                    if (codigo !in 200..299 || j == null || !j.optBoolean("ok")) {
                        val motivo = j?.optString("error")?.takeIf { it.isNotBlank() }
                            ?: "o painel respondeu $codigo"
                        // Resposta 4xx não é repetida.
                        if (codigo in 400..499 || tentativa >= 3) throw Exception(motivo)
                        Thread.sleep(1500L * tentativa)
                        continue
                    }
                    // Progress is reported after each confirmed part. With 3 parts it reports 33,
                    // 66 and then 100.
                    progresso((i + 1) * 100 / n)
                    // The panel decides when the upload is complete. A "complete" answer on any
                    // part returns the link and stops sending further parts.
                    if (j.optBoolean("complete")) {
                        val link = j.optString("apk_url")
                        if (link.isNotBlank()) return link
                        throw Exception("o painel não devolveu o link")
                    }
                    break
                }
            }
        } finally {
            rf.close()
        }
        // This line is reached only when every part was accepted but none was marked complete.
        throw Exception("o painel não confirmou a última parte")
    }

    private fun sha256(f: File): String {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val b = ByteArray(64 * 1024)
            while (true) {
                val r = s.read(b)
                if (r <= 0) break
                md.update(b, 0, r)
            }
        }
        // The digest is written as lowercase hex, two digits per byte, giving 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Salva o código do Downloader de volta no painel. Best‑effort. */
    fun salvarCodigoDownloader(code: String, downloaderCode: String): Boolean = runCatching {
        // A network error, an error status or a missing "ok" flag all yield false.
        val corpo = FormBody.Builder().add("downloader_code", downloaderCode).build()
        http.newCall(Request.Builder().url(rota(code)).post(corpo).build()).execute().use { r ->
            val j = runCatching { JSONObject(r.body?.string().orEmpty()) }.getOrNull()
            r.isSuccessful && j != null && j.optBoolean("ok")
        }
    }.getOrDefault(false)

    /** Avisa o painel da situação da montagem. Nunca lança. */
    fun avisar(code: String, status: String, mensagem: String) {
        runCatching {
            val corpo = FormBody.Builder()
                .add("status", status)
                .add("msg", mensagem.take(200))
                .build()
            // The response body is ignored and is only closed, which frees the connection.
            // runCatching swallows every failure.
            http.newCall(Request.Builder().url(rota(code)).post(corpo).build())
                .execute().close()
        }
    }
}
