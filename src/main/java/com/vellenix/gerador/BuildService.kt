/*
 * Runs one app build as a foreground service. A caller sets the companion field atual and calls
 * iniciar. onStartCommand then shows a progress notification and launches gerar on an IO
 * coroutine. gerar extracts the base APK into the cache, patches it with the request, signs it
 * into filesDir/gerados and uploads it, reporting each step to BuildBus and to the progress
 * notification through anda. finalizar reads the final BuildBus state, removes the foreground
 * notification, posts a finish notification when Visibilidade.naTela is false, and stops the
 * service.
 */
package com.vellenix.gerador

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat

import com.vellenix.selo.Selo

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Serviço em primeiro plano que produz UM aplicativo [PainelApi.Pedido].
 *
 * Sobe imediatamente, toca a geração num IO e vai reportando ao [BuildBus].
 * Ao fim, manda uma notificação de "pronto" quando a tela está fechada.
 */
class BuildService : Service() {

    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val pedido = atual ?: run { stopSelf(); return START_NOT_STICKY }
        criarCanais()
        // startForeground runs before the reentrancy check so every startForegroundService call is
        // answered in time, including a duplicate one.
        subirForeground(notificacaoProgresso("Preparando…", 0))

        // Já rodando (ex.: reentrância) → não dispara de novo.
        if (job?.isActive == true) return START_NOT_STICKY

        BuildBus.reiniciar()
        job = scope.launch {
            try {
                gerar(pedido)
            } catch (t: Throwable) {
                // gerar reports to the panel and rethrows, so here the failure only reaches
                // BuildBus; finalizar sits outside the try and runs either way.
                BuildBus.erro(t.message ?: "Falha ao gerar.")
            }
            finalizar()
        }
        return START_NOT_STICKY
    }

    // -- geração --------------------------------------------------------------

    private fun gerar(pedido: PainelApi.Pedido) {
        val api = PainelApi(pedido.painel)
        // Both intermediate files use fixed names in the cache and are deleted in finally, whether
        // the build succeeds or fails.
        val base = File(cacheDir, "base.apk")
        val semAssinar = File(cacheDir, "sem-assinar.apk")
        try {
            // Stops before any panel notice or extraction when Selo.original returns false; the
            // catch below still sends the message to the panel.
            if (!Selo.original(this)) {
                error("Este Gerador foi alterado. Baixe o original na tela Aplicativo do painel.")
            }
            BuildBus.linha("${pedido.nome} (${pedido.pacote})")
            BuildBus.linha("Painel: ${pedido.painel}")
            api.avisar(pedido.codigo, "gerando", "Montando o aplicativo no celular")

            val info = BaseApk.info(this)
            // Extraction progress drives the percentage, while patch steps pass 0, which shows an
            // indeterminate bar.
            BaseApk.extrair(this, base) { p -> anda("Preparando o aplicativo base", p) }
            AppPatcher.aplicar(base, semAssinar, info, pedido) { s -> anda(s, 0) }
            anda("Assinando", 0)

            val dir = File(filesDir, "gerados").apply { mkdirs() }
            // Every file left in gerados from earlier runs is deleted first, so only the newest
            // APK remains.
            dir.listFiles()?.forEach { it.delete() }
            val versao = info.getString("version_name")
            // For example, package com.x with version_name 1.2 gives com.x-1.2.apk.
            val apk = File(dir, "${pedido.pacote}-$versao.apk")
            ApkSigning.assinar(semAssinar, apk, pedido.chavePem, pedido.certPem)
            BuildBus.linha("APK assinado (${tamanho(apk)})")

            // Envia o APK ao painel. Não mandar não vira erro fatal:
            // salvar e compartilhar por aqui continua funcionando.
            anda("Enviando ao painel", 1)
            api.avisar(pedido.codigo, "gerando", "Enviando o APK ao painel")
            // Upload progress is clamped to 1..100 so a report of 0 still shows a determinate bar.
            val upload = api.enviarApk(pedido.codigo, apk) { p ->
                anda("Enviando ao painel", p.coerceIn(1, 100))
            }
            // A null link means the upload failed; the build still ends as ready, and only the
            // panel gets an error status.
            if (upload.link == null) {
                BuildBus.linha("Não deu para enviar ao painel: ${upload.erro}")
                api.avisar(pedido.codigo, "erro",
                    "O APK ficou pronto no celular, mas o envio falhou: ${upload.erro}")
            }

            BuildBus.pronto(
                apkPath = apk.absolutePath,
                titulo = "${pedido.nome} está pronto",
                detalhe = "Versão $versao, ${tamanho(apk)}." +
                    (if (upload.link != null) " O link de download já está no painel."
                     else " O envio ao painel falhou (${upload.erro}): salve ou compartilhe o APK por aqui."),
                linkPainel = upload.link,
            )
        } catch (t: Throwable) {
            // Sends any failure to the panel, then rethrows so the catch in onStartCommand records
            // it in BuildBus.
            api.avisar(pedido.codigo, "erro", t.message ?: "Falha ao gerar")
            throw t
        } finally {
            base.delete()
            semAssinar.delete()
        }
    }

    /**
     * Keeps the in-app state and the progress notification in step; notificar swallows
     * notification errors.
     */
    private fun anda(texto: String, pct: Int) {
        BuildBus.etapa(texto, pct)
        notificar(NOTIF_PROGRESSO, notificacaoProgresso(texto, pct))
    }

    private fun finalizar() {
        val s = BuildBus.state.value
        // Removes the ongoing progress notification; the finish notification uses a separate id
        // and channel.
        stopForeground(STOP_FOREGROUND_REMOVE)
        val (titulo, texto) = when (s.status) {
            BuildStatus.PRONTO -> "Aplicativo pronto" to s.tituloPronto
            // Any other status falls through to a generic closing text.
            BuildStatus.ERRO -> "Falha ao gerar" to (s.erro ?: "Abra o Gerador para ver o motivo.")
            else -> "Gerador" to "Processo encerrado."
        }
        // Só notifica quando a tela não está aberta.
        if (!Visibilidade.naTela) {
            notificar(
                NOTIF_FIM,
                notificacaoFim(titulo, texto, ok = s.status == BuildStatus.PRONTO)
            )
        }
        stopSelf()
    }

    // -- notificações ---------------------------------------------------------

    private fun criarCanais() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CH_PROG, "Progresso da geração", NotificationManager.IMPORTANCE_LOW)
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_FIM, "Aplicativo pronto", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    private fun abrirApp(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with UPDATE_CURRENT makes all notifications share one PendingIntent;
        // SINGLE_TOP reuses a MainActivity that is already on top.
        return PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * A pct in 1..100 shows a determinate bar and the number, e.g. 40 gives "Enviando ao painel —
     * 40%"; any other value shows an indeterminate bar and an ellipsis.
     */
    private fun notificacaoProgresso(texto: String, pct: Int): Notification =
        NotificationCompat.Builder(this, CH_PROG)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Gerando o aplicativo")
            .setContentText(if (pct in 1..100) "$texto — $pct%" else "$texto…")
            .setProgress(100, pct.coerceIn(0, 100), pct !in 1..100)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(abrirApp())
            .build()

    private fun notificacaoFim(titulo: String, texto: String, ok: Boolean): Notification =
        NotificationCompat.Builder(this, CH_FIM)
            .setSmallIcon(
                if (ok) android.R.drawable.stat_sys_download_done
                else android.R.drawable.stat_notify_error
            )
            .setContentTitle(titulo)
            .setContentText(texto)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texto))
            .setAutoCancel(true)
            .setContentIntent(abrirApp())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

    private fun subirForeground(n: Notification) {
        // API 29 and above get the data-sync foreground type; older versions take no type
        // argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_PROGRESSO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            startForeground(NOTIF_PROGRESSO, n)
        }
    }

    /**
     * runCatching keeps a throwing notify from breaking the build; callers ignore the Result.
     */
    private fun notificar(id: Int, n: Notification): Result<Unit> =
        runCatching {
            getSystemService(NotificationManager::class.java).notify(id, n)
        }

    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
    }

    companion object {
        private const val CH_PROG = "gerador_progresso"
        private const val CH_FIM = "gerador_fim"
        /**
         * NOTIF_PROGRESSO is also the foreground notification id, so anda updates that
         * notification in place.
         */
        private const val NOTIF_PROGRESSO = 101
        private const val NOTIF_FIM = 102

        // Pedido que o serviço vai montar.
        @Volatile
        var atual: PainelApi.Pedido? = null

        fun iniciar(ctx: Context) {
            // atual must be set first, because onStartCommand reads it.
            ctx.startForegroundService(Intent(ctx, BuildService::class.java))
        }

        fun tamanho(f: File): String {
            // Sizes of 1 MB or more show one decimal, e.g. 5,242,880 bytes gives 5.0 MB; smaller
            // sizes show whole KB, e.g. 512,000 bytes gives 500 KB.
            val mb = f.length() / (1024.0 * 1024.0)
            return if (mb >= 1) String.format(Locale.ROOT, "%.1f MB", mb)
            else String.format(Locale.ROOT, "%.0f KB", f.length() / 1024.0)
        }
    }
}
