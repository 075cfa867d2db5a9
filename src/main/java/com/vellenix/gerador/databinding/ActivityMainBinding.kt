/*
 * The binding that Android's view binding would generate for res/layout/activity_main.xml: one
 * field per view id, written here by hand because no generator runs in this build.
 */
package com.vellenix.gerador.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.vellenix.gerador.R

/**
 * The constructor is private, so a binding only comes from inflate. Every field below is looked up
 * under root once, when the binding is built, and is never refreshed afterwards.
 */
class ActivityMainBinding private constructor(val root: ScrollView) {
    /**
     * The declared types are non-null, so Kotlin null-checks each findViewById result as it is
     * assigned. A layout that lacks any of these ids therefore fails while the binding is built,
     * not at first use. An id whose view has another class fails the same way, with a
     * ClassCastException.
     */
    val cardPainel: MaterialCardView = root.findViewById(R.id.card_painel)
    val campoToken: EditText = root.findViewById(R.id.campo_token)
    val botaoLer: Button = root.findViewById(R.id.botao_ler)
    val botaoBuscar: Button = root.findViewById(R.id.botao_buscar)
    val textoPainel: TextView = root.findViewById(R.id.texto_painel)
    val cardApp: MaterialCardView = root.findViewById(R.id.card_app)
    val previewLogo: ImageView = root.findViewById(R.id.preview_logo)
    val resumoNome: TextView = root.findViewById(R.id.resumo_nome)
    val resumoPacote: TextView = root.findViewById(R.id.resumo_pacote)
    val textoLogo: TextView = root.findViewById(R.id.texto_logo)
    val botaoGerar: Button = root.findViewById(R.id.botao_gerar)
    val cardProgresso: MaterialCardView = root.findViewById(R.id.card_progresso)
    val textoProgresso: TextView = root.findViewById(R.id.texto_progresso)
    val barra: ProgressBar = root.findViewById(R.id.barra)
    val porcentagem: TextView = root.findViewById(R.id.porcentagem)
    val cardPronto: MaterialCardView = root.findViewById(R.id.card_pronto)
    val tituloPronto: TextView = root.findViewById(R.id.titulo_pronto)
    val detalhePronto: TextView = root.findViewById(R.id.detalhe_pronto)
    val botaoInstalar: Button = root.findViewById(R.id.botao_instalar)
    val botaoSalvar: Button = root.findViewById(R.id.botao_salvar)
    val botaoCompartilhar: Button = root.findViewById(R.id.botao_compartilhar)
    val botaoLinkPainel: Button = root.findViewById(R.id.botao_link_painel)
    val secaoDownloader: LinearLayout = root.findViewById(R.id.secao_downloader)
    val botaoAftv: Button = root.findViewById(R.id.botao_aftv)
    val campoDownloader: EditText = root.findViewById(R.id.campo_downloader)
    val botaoSalvarDownloader: Button = root.findViewById(R.id.botao_salvar_downloader)
    val botaoNovo: Button = root.findViewById(R.id.botao_novo)
    val cardTerminal: MaterialCardView = root.findViewById(R.id.card_terminal)
    /**
     * This is a second ScrollView nested inside root, which is itself a ScrollView; only the
     * terminal text scrolls inside it.
     */
    val rolagemTerminal: ScrollView = root.findViewById(R.id.rolagem_terminal)
    val textoTerminal: TextView = root.findViewById(R.id.texto_terminal)
    val botaoCopiarLog: Button = root.findViewById(R.id.botao_copiar_log)
    val rodapeCredito: TextView = root.findViewById(R.id.rodape_credito)

    companion object {
        // Passing a null parent with attach false leaves the view free for the caller to set as
        // content. The cast requires the top element of activity_main to be a ScrollView and
        // throws otherwise.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as ScrollView)
    }
}
