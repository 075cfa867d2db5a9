/*
 * Reads what the user scanned or typed on the panel's Aplicativo screen. The full code is the
 * panel's own order address, <painel>/api/gerador.php?c=CODE (any path with a "c" of 10 letters
 * counts), and gives the panel address and the order code; later the 10 letters alone are
 * enough. A link to an .apk or a download page, or an address with no code, is told apart.
 */
package com.vellenix.gerador

import java.net.URI

object Token {

    /** Painel (sem a rota /api/gerador.php) e código do pedido. */
    data class Dados(val painelUrl: String, val codigo: String)

    sealed class Leitura {
        data class Pedido(val dados: Dados) : Leitura()
        data class SoCodigo(val codigo: String) : Leitura()
        object LinkDeDownload : Leitura()
        object LinkSemCodigo : Leitura()
        object Invalido : Leitura()
    }

    private val CODIGO = Regex("[A-Za-z]{10}")

    fun interpretar(texto: String): Leitura {
        val t = texto.trim()
        if (CODIGO.matches(t)) return Leitura.SoCodigo(t.uppercase())
        val uri = runCatching { URI(t) }.getOrNull()
        if (uri == null || uri.host == null ||
            uri.scheme?.lowercase() !in setOf("http", "https")) return Leitura.Invalido
        val codigo = uri.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("c=") }?.substring(2)
        val caminho = uri.path.orEmpty()
        if (codigo != null && CODIGO.matches(codigo)) {
            val painel = t.substring(0, t.indexOf(uri.rawAuthority) + uri.rawAuthority.length) +
                caminho.removeSuffix("/api/gerador.php").trimEnd('/')
            return Leitura.Pedido(Dados(painel, codigo.uppercase()))
        }
        if (caminho.endsWith(".apk", ignoreCase = true) ||
            caminho.contains("download", ignoreCase = true)) return Leitura.LinkDeDownload
        return Leitura.LinkSemCodigo
    }
}
