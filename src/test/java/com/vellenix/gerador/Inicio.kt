package com.vellenix.gerador

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Início do app no seu hospedeiro, o Robolectric: abre a MainActivity e imprime o que a tela mostra. */
@RunWith(RobolectricTestRunner::class)
class Inicio {
    @Test fun abrir() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        imprimir(tela.window.decorView)
    }

    private fun imprimir(v: View) {
        if (!v.isShown) return
        if (v is TextView && v.text.isNotBlank())
            println((if (v.isEnabled) "" else "(desativado) ") + v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) imprimir(v.getChildAt(i))
    }
}
