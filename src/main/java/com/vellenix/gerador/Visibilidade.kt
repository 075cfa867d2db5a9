/*
 * Whether the main screen is shown: MainActivity writes it in onResume and onPause, and
 * BuildService reads it on its worker thread to decide on the finish notification.
 */
package com.vellenix.gerador

object Visibilidade {
    @Volatile
    var naTela: Boolean = false
}
