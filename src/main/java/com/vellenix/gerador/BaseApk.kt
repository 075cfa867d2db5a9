/*
 * Reads the bundled base.json metadata and copies the bundled base.apk asset to a file, reporting
 * whole-percent progress while it copies.
 */
package com.vellenix.gerador

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Acesso à base que vem nos assets do próprio app.
 */
object BaseApk {
    private const val ASSET = "base.apk"

    /** Metadados da base, lidos de base.json. */
    fun info(ctx: Context): JSONObject =
        JSONObject(ctx.assets.open("base.json").bufferedReader().use { it.readText() })

    /** Copia o base.apk para [destino], reportando progresso 0-100 em [aoAndar]. */
    fun extrair(ctx: Context, destino: File, aoAndar: (Int) -> Unit) {
        // openFd throws for compressed assets. In that case the length stays -1 and no progress is
        // reported, although the copy still completes.
        val tamanho = runCatching { ctx.assets.openFd(ASSET).use { it.length } }.getOrDefault(-1L)
        ctx.assets.open(ASSET).use { entrada ->
            destino.outputStream().buffered().use { saida ->
                val buffer = ByteArray(1 shl 18) // 256 KB
                var copiado = 0L
                var ultimo = -1
                while (true) {
                    val n = entrada.read(buffer)
                    if (n < 0) break
                    saida.write(buffer, 0, n)
                    copiado += n
                    if (tamanho > 0) {
                        // For example, 5 MB copied of 20 MB gives 25. The callback fires only when
                        // the whole percent changes, so it runs at most once per value.
                        val pct = (copiado * 100 / tamanho).toInt()
                        if (pct != ultimo) { ultimo = pct; aoAndar(pct) }
                    }
                }
            }
        }
    }
}
