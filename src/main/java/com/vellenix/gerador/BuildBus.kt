/*
 * Holds the build's UI state in one StateFlow that the background build writes and the screen
 * collects. reiniciar and limpar reset it. etapa and linha update the step, the percent and a
 * terminal log. pronto or erro set the final status, and copy keeps the fields set earlier.
 */
package com.vellenix.gerador

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Ponte única entre a confecção (rodando em segundo plano) e a tela, que observa [state].
 */
object BuildBus {
    val state = MutableStateFlow(BuildState())

    private fun hora(): String = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

    fun reiniciar() {
        ultimaEtapa = null
        state.value = BuildState(status = BuildStatus.RODANDO)
    }
    fun limpar() { ultimaEtapa = null; state.value = BuildState() }

    /** Acrescenta uma linha ao terminal (com horário). */
    @Synchronized
    fun linha(texto: String) {
        // Each line gets an HH:mm:ss prefix. The list is capped at 300 by dropping the oldest
        // entries, so a 301st line pushes out the first.
        val novas = state.value.linhas + "${hora()}  $texto"
        state.value = state.value.copy(linhas = if (novas.size > 300) novas.takeLast(300) else novas)
    }

    private var ultimaEtapa: String? = null

    /** Informa o que o sistema está fazendo agora, com a porcentagem. */
    fun etapa(texto: String, pct: Int) {
        state.value = state.value.copy(status = BuildStatus.RODANDO, etapa = texto, pct = pct)
        // entra no terminal uma vez por etapa
        if (texto != ultimaEtapa) { ultimaEtapa = texto; linha(texto) }
    }

    fun pronto(apkPath: String, titulo: String, detalhe: String, linkPainel: String? = null) {
        state.value = state.value.copy(
            status = BuildStatus.PRONTO, etapa = "Pronto", pct = 100,
            apkPath = apkPath, tituloPronto = titulo, detalhePronto = detalhe, linkPainel = linkPainel
        )
    }

    fun erro(msg: String) {
        linha("FALHOU: $msg")
        // The status becomes ERRO while etapa and pct keep their last values.
        state.value = state.value.copy(status = BuildStatus.ERRO, erro = msg)
    }
}
