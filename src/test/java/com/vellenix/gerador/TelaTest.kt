package com.vellenix.gerador

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.widget.Button
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class TelaTest {
    @Test
    fun abreATelaComSeloRecusado() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(
            "Este Gerador foi alterado e não funciona. Baixe o original no seu painel.",
            tela.findViewById<TextView>(R.id.rodape_credito).text.toString()
        )
        assertFalse(tela.findViewById<Button>(R.id.botao_ler).isEnabled)
        assertFalse(tela.findViewById<Button>(R.id.botao_buscar).isEnabled)
    }
}
