/*
 * Runs a three-step screen: read a panel code (QR scan or typed), fetch the matching order from
 * the panel, start the build, then install, save or share the resulting APK. The fetched order is
 * kept in BuildService.atual, which gerar, salvarDownloader, render and onCreate all read, so it
 * outlives a recreated activity. Build progress arrives through BuildBus.state, collected only
 * while the screen is at least STARTED, and render turns each state into card visibility, the
 * progress bar and the live log. Network and file work run on Dispatchers.IO inside
 * lifecycleScope, and views are updated back on the main thread. When Selo.original returns false,
 * the scan and fetch buttons stay disabled.
 */
package com.vellenix.gerador

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.snackbar.Snackbar
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.vellenix.gerador.databinding.ActivityMainBinding
import com.vellenix.selo.Selo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * View binding; assigned in onCreate before any listener or collector can touch it, so reading
     * it earlier would throw.
     */
    private lateinit var b: ActivityMainBinding
    /**
     * Private preferences that hold "ultimo_painel", the panel URL from the last successful fetch,
     * reused when only the short code is typed.
     */
    private val prefs by lazy { getSharedPreferences("gerador", MODE_PRIVATE) }

    /**
     * Launchers are created as fields because activity result callers must register before the
     * activity starts; a cancelled scan has null contents and does nothing.
     */
    private val leitorQr = registerForActivityResult(ScanContract()) { r ->
        r.contents?.let {
            b.campoToken.setText(it.trim())
            buscar()   // lido pela câmera já segue para a conexão com o painel
        }
    }

    /** Salva o APK montado no local escolhido pelo usuário. */
    private val salvarApk = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.android.package-archive")
    ) { uri ->
        uri ?: return@registerForActivityResult
        // The file is checked again when the picker returns, since it may have vanished meanwhile;
        // a missing file shows a notice and nothing is written.
        apkAtual()?.let { copiarPara(it, uri, "APK salvo.") }
    }

    /**
     * The outcome is ignored, so refusing the permission changes nothing on this screen.
     */
    private val pedeNotificacao = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        val original = Selo.original(this)
        b.rodapeCredito.text = if (original) Selo.credito
            else "Este Gerador foi alterado e não funciona. Baixe o original no seu painel."
        // alterado = tela rendida, mas inútil: nem conecta nem monta
        b.botaoBuscar.isEnabled = original
        b.botaoLer.isEnabled = original

        // The notification permission is only requested at runtime from API 33; older versions
        // skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            pedeNotificacao.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        b.botaoLer.setOnClickListener {
            // Scanning is limited to QR codes, uses the LeitorQr capture screen, and lets the
            // camera rotate freely.
            leitorQr.launch(ScanOptions().apply {
                setPrompt("Leia o QR Code da tela Aplicativo do painel")
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setCaptureActivity(LeitorQr::class.java)
                setBeepEnabled(false)
                setOrientationLocked(false)
            })
        }
        b.botaoBuscar.setOnClickListener { buscar() }
        b.botaoGerar.setOnClickListener { gerar() }
        b.botaoInstalar.setOnClickListener { instalar() }
        b.botaoSalvar.setOnClickListener {
            // The APK file name becomes the suggested document name; with no APK, apkAtual shows a
            // notice and the picker never opens.
            apkAtual()?.let { apk -> salvarApk.launch(apk.name) }
        }
        b.botaoCompartilhar.setOnClickListener { compartilhar() }
        b.botaoLinkPainel.setOnClickListener {
            // Set only by render when the state is PRONTO, so it stays null until a build finishes
            // with a link.
            val link = linkPainelAtual
            if (link.isNullOrBlank()) {
                aviso("Sem link do painel para este app.")
                return@setOnClickListener
            }
            val clipboard = getSystemService(android.content.ClipboardManager::class.java)
            clipboard.setPrimaryClip(
                android.content.ClipData.newPlainText("Link do app no painel", link)
            )
            aviso("Link do painel copiado. Compartilhe com o cliente.")
        }
        b.botaoAftv.setOnClickListener {
            try {
                // The catch also covers a device with no app able to open the VIEW intent, falling
                // back to a notice.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://go.aftvnews.com/")))
            } catch (e: Throwable) {
                aviso("Abra go.aftvnews.com no navegador do celular.")
            }
        }
        b.botaoSalvarDownloader.setOnClickListener { salvarDownloader() }
        // Only the Done key saves; returning true consumes that action, while false leaves other
        // actions to the default handling.
        b.campoDownloader.setOnEditorActionListener { _, acao, _ ->
            if (acao == EditorInfo.IME_ACTION_DONE) {
                salvarDownloader()
                true
            } else false
        }
        aplicarInsets()
        b.botaoNovo.setOnClickListener { BuildBus.limpar() }
        b.botaoCopiarLog.setOnClickListener {
            val clipboard = getSystemService(android.content.ClipboardManager::class.java)
            clipboard.setPrimaryClip(
                android.content.ClipData.newPlainText(
                    "Registro",
                    BuildBus.state.value.linhas.joinToString("\n")
                )
            )
            aviso("Registro copiado.")
        }

        // já há um pedido carregado? segue dele
        BuildService.atual?.let(::mostrarPedido)

        // acompanha o estado da montagem enquanto a tela está visível
        lifecycleScope.launch {
            // Collection stops when the screen leaves STARTED and restarts on return, so no view
            // is touched while the activity is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                BuildBus.state.collect { render(it) }
            }
        }
    }

    /**
     * Visibilidade.naTela is true only between onResume and onPause.
     */
    override fun onResume() { super.onResume(); Visibilidade.naTela = true }
    override fun onPause() { super.onPause(); Visibilidade.naTela = false }

    // ---- etapa 1: leitura do código -------------------------------------------------------

    private fun buscar() {
        val texto = b.campoToken.text.toString().trim()
        if (texto.isEmpty()) {
            aviso("Leia o QR Code ou digite o código da tela Aplicativo.")
            return
        }
        // Only Pedido and SoCodigo yield data to continue; the link and invalid cases explain the
        // problem in a dialog and return.
        val dados = when (val leitura = Token.interpretar(texto)) {
            is Token.Leitura.Pedido -> leitura.dados
            is Token.Leitura.SoCodigo -> {
                // A short code carries no panel address, so it needs the URL saved by an earlier
                // successful fetch; on a first run there is none and the user is told to scan.
                val painel = prefs.getString("ultimo_painel", null)
                if (painel == null) {
                    explicar(
                        "Na primeira vez, leia o QR Code ou cole o código completo, " +
                            "que aparecem na tela Aplicativo do painel. Depois bastam as " +
                            "10 letras."
                    )
                    return
                }
                Token.Dados(painel, leitura.codigo)
            }
            Token.Leitura.LinkDeDownload -> {
                // Clearing the field keeps the download link from being submitted again.
                b.campoToken.setText("")
                explicar(
                    "Esse QR Code é um link de download. No painel, abra " +
                        "Aplicativo, toque em Gerar pelo celular e leia o QR Code " +
                        "que aparece no seu aplicativo."
                )
                return
            }
            Token.Leitura.LinkSemCodigo -> {
                explicar(
                    "Esse QR Code é só um endereço. Na tela Aplicativo, toque em " +
                        "Gerar pelo celular e leia o QR Code que aparece no seu aplicativo."
                )
                return
            }
            Token.Leitura.Invalido -> {
                explicar(
                    "Não reconheci esse código. Leia o QR Code da tela Aplicativo " +
                        "do painel ou digite as 10 letras que aparecem ao lado dele."
                )
                return
            }
        }
        if (dados.painelUrl.startsWith("http://", ignoreCase = true)) {
            explicar(
                "O painel ${dados.painelUrl} está sem HTTPS. Abra o painel pelo " +
                    "endereço https:// e gere o código de novo."
            )
            return
        }

        // The button is disabled during the request to block duplicate lookups and re-enabled on
        // both success and failure.
        b.botaoBuscar.isEnabled = false
        b.textoPainel.visibility = View.VISIBLE
        b.textoPainel.text = "Consultando ${dados.painelUrl}…"
        lifecycleScope.launch {
            val resultado = withContext(Dispatchers.IO) {
                // runCatching turns any exception, network errors included, into a failure whose
                // message is shown in the panel text.
                runCatching { PainelApi(dados.painelUrl).buscarPedido(dados.codigo) }
            }
            b.botaoBuscar.isEnabled = true
            resultado
                .onSuccess {
                    BuildService.atual = it
                    // Saves the panel reported by the order, which is what later short codes will
                    // be paired with.
                    prefs.edit().putString("ultimo_painel", it.painel).apply()
                    // o Downloader já fica preenchido com o que veio do painel
                    b.campoDownloader.setText(it.downloader)
                    mostrarPedido(it)
                    // Called directly because a new order may not change the build state, yet
                    // cardApp visibility depends on BuildService.atual.
                    render(BuildBus.state.value)   // atualiza os cartões com o pedido novo
                }
                .onFailure { b.textoPainel.text = it.message ?: "Não foi possível falar com o painel." }
        }
    }

    /** Mostra o logotipo e os dados do pedido. */
    private fun mostrarPedido(p: PainelApi.Pedido) {
        b.textoPainel.visibility = View.VISIBLE
        b.textoPainel.text = "Conectado a ${p.painel}"
        b.resumoNome.text = p.nome
        b.resumoPacote.text = p.pacote
        // decodeByteArray returns null for bytes it cannot decode, so a bad logo falls back to the
        // bundled icon just like a missing one.
        val foto = p.logo?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (foto != null) {
            b.previewLogo.setImageBitmap(foto)
        } else {
            b.previewLogo.setImageResource(R.drawable.ic_gerador)
        }
        b.textoLogo.text = if (foto != null)
            "Ícone e banner da TV vêm do painel."
        else
            "Sem logotipo no painel: o app sai com o logotipo do ACMETV."
    }

    // ---- etapa 2: montagem ----------------------------------------------------------------

    private fun gerar() {
        // Building needs a fetched order; without one the service is never started.
        if (BuildService.atual == null) {
            aviso("Leia o código do painel primeiro.")
            return
        }
        esconderTeclado()
        BuildService.iniciar(this)
    }

    // ---- etapa 3: instalação --------------------------------------------------------------

    private fun apkAtual(): File? {
        // takeIf rejects a missing path or one that is not a regular file; the notice is shown
        // here, so every caller simply returns on null.
        val caminho = BuildBus.state.value.apkPath
        val f = caminho?.let(::File)?.takeIf { it.isFile }
        if (f == null) aviso("O APK não está mais no aparelho. Gere de novo.")
        return f
    }

    /**
     * The authority must match a FileProvider declared for this package, otherwise getUriForFile
     * throws.
     */
    private fun uriDoApk(f: File): Uri =
        FileProvider.getUriForFile(this, "$packageName.arquivos", f)

    private fun instalar() {
        val apk = apkAtual() ?: return
        // Without install permission the user is sent to the settings page and must tap Install
        // again; nothing retries automatically.
        if (!packageManager.canRequestPackageInstalls()) {
            aviso("Permita instalar apps do Gerador e toque em Instalar de novo.")
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
            return
        }
        startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uriDoApk(apk), "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, since the file itself
                // stays in this app's storage.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }

    private fun compartilhar() {
        val apk = apkAtual() ?: return
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "application/vnd.android.package-archive"
                    putExtra(Intent.EXTRA_STREAM, uriDoApk(apk))
                    // The same read grant is attached so whichever app is picked in the chooser
                    // can read the shared APK.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
                "Enviar APK"
            )
        )
    }

    private fun copiarPara(origem: File, destino: Uri, sucesso: String) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // Both streams are closed by use even when the copy fails, and any failure
                    // ends up in the fold below.
                    contentResolver.openOutputStream(destino)!!.use { saida ->
                        origem.inputStream().use { it.copyTo(saida) }
                    }
                }
            }
            // Success shows the caller's message; failure shows the exception message in
            // parentheses.
            aviso(ok.fold({ sucesso }, { "Não foi possível salvar (${it.message})." }))
        }
    }

    // ---- leitura ao vivo ------------------------------------------------------------------

    private fun render(s: BuildState) {
        // An empty line list leaves the previous log text in place rather than clearing it.
        if (s.linhas.isNotEmpty()) {
            b.textoTerminal.text = s.linhas.joinToString("\n")
            // Scrolling is posted so it runs after the new text has been laid out.
            b.rolagemTerminal.post { b.rolagemTerminal.fullScroll(View.FOCUS_DOWN) }
        }
        val rodando = s.status == BuildStatus.RODANDO
        // ERRO counts as stopped: the panel card and, with an order, the app card reappear, while
        // the terminal stays visible and the error is shown as a notice.
        val parado = s.status == BuildStatus.PARADO || s.status == BuildStatus.ERRO

        b.cardPainel.visibility = if (parado) View.VISIBLE else View.GONE
        b.cardApp.visibility = if (parado && BuildService.atual != null) View.VISIBLE else View.GONE
        b.cardProgresso.visibility = if (rodando) View.VISIBLE else View.GONE
        // o registro ao vivo fica visível em todo estado, menos parado
        b.cardTerminal.visibility = if (s.status == BuildStatus.PARADO) View.GONE else View.VISIBLE
        b.cardPronto.visibility = if (s.status == BuildStatus.PRONTO) View.VISIBLE else View.GONE

        when (s.status) {
            BuildStatus.RODANDO -> progresso(s.etapa, s.pct)
            BuildStatus.PRONTO -> {
                b.tituloPronto.text = s.tituloPronto
                b.detalhePronto.text = s.detalhePronto
                // Link and Downloader section are refreshed only in PRONTO; other states keep the
                // last values.
                linkPainelAtual = s.linkPainel
                b.botaoLinkPainel.visibility = if (s.linkPainel != null) View.VISIBLE else View.GONE
                // a seção do Downloader só aparece quando há link do painel
                b.secaoDownloader.visibility = if (s.linkPainel != null) View.VISIBLE else View.GONE
            }
            BuildStatus.ERRO -> s.erro?.let(::aviso)
            BuildStatus.PARADO -> Unit
        }
    }

    private fun progresso(texto: String, pct: Int) {
        // Only 1 to 100 draws a determinate bar: pct 45 fills the bar to 45 and shows "45%", while
        // 0 or any out-of-range value shows a spinning bar with "texto…" and hides the percentage.
        if (pct in 1..100) {
            b.barra.isIndeterminate = false
            b.barra.progress = pct
            b.textoProgresso.text = texto
            b.porcentagem.text = "$pct%"
            b.porcentagem.visibility = View.VISIBLE
        } else {
            b.barra.isIndeterminate = true
            b.textoProgresso.text = "$texto…"
            b.porcentagem.visibility = View.GONE
        }
    }

    /** Esconde o teclado e tira o foco do campo atual. */
    private fun esconderTeclado() {
        // With no focused view there is no keyboard to hide, so it returns.
        val foco = currentFocus ?: return
        val imm = getSystemService(android.view.inputmethod.InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(foco.windowToken, 0)
        foco.clearFocus()
    }

    /** Salva o número digitado no pedido do painel pelo próprio aplicativo. */
    private fun salvarDownloader() {
        val pedido = BuildService.atual
        if (pedido == null) {
            aviso("Leia o código do painel de novo para salvar.")
            return
        }
        // só os dígitos do campo contam
        val digitos = b.campoDownloader.text.toString().filter(Char::isDigit)
        if (digitos.isEmpty()) {
            aviso("Digite o número do Downloader (pegue em go.aftvnews.com).")
            return
        }
        esconderTeclado()
        // Disabled while the panel call runs to avoid sending the same code twice.
        b.botaoSalvarDownloader.isEnabled = false
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                PainelApi(pedido.painel).salvarCodigoDownloader(pedido.codigo, digitos)
            }
            b.botaoSalvarDownloader.isEnabled = true
            if (ok) {
                aviso("Código $digitos salvo no painel. Na TV, digite $digitos no app Downloader.")
            } else {
                aviso("Não foi possível salvar no painel (o código do pedido vale 24 h). Salve na tela Aplicativo do painel.")
            }
        }
    }

    private var linkPainelAtual: String? = null

    private fun aviso(texto: String) = Snackbar.make(b.root, texto, Snackbar.LENGTH_LONG).show()

    private fun explicar(texto: String) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Código do painel")
            .setMessage(texto)
            .setPositiveButton("Entendi", null)
            .show()
    }

    /** O teclado não pode cobrir o campo focado na tela do formulário. */
    private fun aplicarInsets() {
        // The layout's own padding is captured once, so each inset pass adds to the original
        // values instead of piling on the previous pass.
        val padBase = Rect(b.root.paddingLeft, b.root.paddingTop, b.root.paddingRight, b.root.paddingBottom)
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, insets ->
            val barras = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val teclado = insets.getInsets(WindowInsetsCompat.Type.ime())
            v.setPadding(
                padBase.left + barras.left,
                padBase.top + barras.top,
                padBase.right + barras.right,
                padBase.bottom + maxOf(barras.bottom, teclado.bottom)
            )
            if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                // Posted so the measurement runs after the new padding has been applied to the
                // layout.
                v.post {
                    // Prefers the focused view's parent, so the whole field container comes into
                    // view, unless that parent is the root itself.
                    val foco = (currentFocus?.parent as? View)?.takeIf { it !== b.root }
                        ?: currentFocus ?: return@post
                    val area = Rect(0, 0, foco.width, foco.height)
                    // Converts the field's bounds into the root's coordinates so they can be
                    // compared with its scroll position.
                    b.root.offsetDescendantRectToMyCoords(foco, area)
                    val visivel = b.root.scrollY + b.root.height - b.root.paddingBottom
                    val folga = (16 * resources.displayMetrics.density).toInt()
                    // Example: scrollY 0, height 2000 and paddingBottom 900 give visivel 1100; a
                    // field ending at 1200 with a 42 px margin scrolls by 142.
                    if (area.bottom + folga > visivel) {
                        b.root.smoothScrollBy(0, area.bottom + folga - visivel)
                    }
                }
            }
            // The insets are returned without being consumed, so child views still receive them.
            insets
        }
    }
}
