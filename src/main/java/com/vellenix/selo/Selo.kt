/*
 * Reads two strings and a context check from native code, loading the library once. Each value
 * falls back to an empty string or false when loading or a call fails.
 */
package com.vellenix.selo

import android.content.Context

/**
 * Selo: crédito e procedência lidos da biblioteca nativa tf_selo.
 * Sem a biblioteca, tudo volta vazio ou falso.
 */
object Selo {

    /**
     * A failed load is caught here, so later reads check this flag instead of throwing.
     */
    private val loaded: Boolean =
        runCatching { System.loadLibrary("tf_selo") }.isSuccess

    /** Crédito exibido na interface. */
    val credito: String by lazy {
        if (loaded) runCatching { nCredito() }.getOrDefault("") else ""
    }

    val dono: String by lazy {
        if (loaded) runCatching { nDono() }.getOrDefault("") else ""
    }

    /**
     * Reading it runs both lazy native calls on first access.
     */
    val intacto: Boolean
        get() = credito.isNotEmpty() && dono.isNotEmpty()

    /** Procedência validada pelo código nativo. */
    fun original(contexto: Context): Boolean =
        loaded && runCatching { nOriginal(contexto) }.getOrDefault(false)

    private external fun nCredito(): String
    private external fun nDono(): String
    private external fun nOriginal(contexto: Context): Boolean
}
