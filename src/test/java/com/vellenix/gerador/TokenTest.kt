package com.vellenix.gerador

import com.vellenix.gerador.Token.Leitura
import org.junit.Assert.assertEquals
import org.junit.Test

class TokenTest {
    @Test
    fun codigoCompletoDaOPainelEOPedido() {
        assertEquals(
            Leitura.Pedido(Token.Dados("https://painel.exemplo:8443/tv", "ABCDEFGHIJ")),
            Token.interpretar(" https://painel.exemplo:8443/tv/api/gerador.php?c=abcdefghij ")
        )
    }

    @Test
    fun casosQueNaoSaoPedido() {
        assertEquals(Leitura.SoCodigo("ABCDEFGHIJ"), Token.interpretar("abcdefghij"))
        assertEquals(Leitura.LinkDeDownload, Token.interpretar("https://painel.exemplo/apk/123.apk"))
        assertEquals(Leitura.LinkSemCodigo, Token.interpretar("https://painel.exemplo/"))
        assertEquals(Leitura.Invalido, Token.interpretar("ABC123"))
        // A valid c is not enough when the scheme is neither http nor https.
        assertEquals(Leitura.Invalido, Token.interpretar("ftp://painel.exemplo/?c=ABCDEFGHIJ"))
    }
}
