/*
 * Turns the base APK into the customer's copy. It writes the order's data asset, copies the logo
 * and banner images to the paths listed in base.json, and rewrites every app_name value. It then
 * moves the manifest to the order's package and writes the new archive. The etapa callback gets a
 * label before each phase. The package change relies on three helpers run in a fixed order:
 * component class names keep the old package as their prefix, while other package-derived values
 * move to the new one.
 */
package com.vellenix.gerador

import com.reandroid.apk.ApkModule
import com.reandroid.archive.ByteInputSource
import org.json.JSONObject
import java.io.File

/**
 * Pega o aplicativo base e devolve o aplicativo do cliente, já com banco de
 * dados, nome, logotipos e pacote trocados.
 */
object AppPatcher {

    /**
     * Errors go through error(), which throws IllegalStateException: when the resource table is
     * missing, or when no app_name value is found. In those cases the output is never written.
     */
    fun aplicar(entrada: File, saida: File, base: JSONObject, p: PainelApi.Pedido, etapa: (String) -> Unit) {
        etapa("Abrindo o aplicativo base")
        val apk = ApkModule.loadApkFile(entrada)
        try {
            // Não carrega o framework padrão do Android.
            apk.setLoadDefaultFramework(false)
            val tabela = apk.tableBlock ?: error("O aplicativo base não tem resources.arsc.")

            // 1) Banco de dados: grava o data.json do pedido no aplicativo
            apk.add(ByteInputSource(p.dataJson.toByteArray(Charsets.UTF_8), "assets/data.json"))

            // 2) Ícones e logotipos — mesma imagem nos caminhos listados em base.json
            etapa("Trocando nome e logotipos")
            // A null image leaves the base's files at those paths untouched. The base.json key must
            // still exist, because getJSONArray runs before the null check and throws JSONException
            // when the key is missing.
            val bases = listOf("logo" to p.logo, "banner" to p.banner)
            for ((chave, bytes) in bases) {
                val lista = base.getJSONArray(chave)
                if (bytes == null) continue
                for (i in 0 until lista.length()) {
                    // The same bytes go to every listed path, so a list of three icon paths gets three
                    // identical copies.
                    apk.add(ByteInputSource(bytes, lista.getString(i)))
                }
            }

            // 3) Nome exibido — troca o conteúdo de todo app_name em todas as línguas
            var trocados = 0
            for (pacote in tabela.listPackages()) {
                // Packages without an app_name entry are skipped. Null or empty values are neither
                // rewritten nor counted.
                val entradaTipo = pacote.getResource("string", "app_name") ?: continue
                for (v in entradaTipo) {
                    if (v != null && !v.isNull) {
                        v.setValueAsString(p.nome)
                        trocados++
                    }
                }
            }
            // With zero replacements the build stops before any package change.
            if (trocados <= 0) error("Não encontrei o nome no aplicativo base.")

            // 4) Pacote — expande as classes, troca o pacote e regrava as referências
            etapa("Trocando o pacote")
            val antigo = base.getString("package")
            // Relative names such as ".Main" are expanded with the old package first. Once
            // setPackageName runs, they would otherwise resolve against the new package.
            expandirNomesDeClasse(apk, antigo)
            apk.setPackageName(p.pacote)
            // This rewrites every value equal to the old package or starting with it, including the
            // class names just expanded. The next step moves component names back to the old prefix,
            // so only values such as authorities keep the new one.
            trocarDerivados(apk, antigo, p.pacote)
            restaurarNomesDeClasse(apk, p.pacote, antigo)

            // 5) Gera o APK
            etapa("Montando o APK")
            apk.writeApk(saida)
        } finally {
            apk.close()
        }
    }

    // Elementos do manifesto que declaram classes.
    private val COMPONENTES = setOf("application", "activity", "activity-alias", "service", "receiver", "provider")

    // Em "name" e "targetActivity" dos componentes, devolve ao pacote das classes
    // os nomes que passaram a começar com o pacote novo.
    private fun restaurarNomesDeClasse(apk: ApkModule, pacoteNovo: String, pacoteDasClasses: String): Int {
        // For example, with new package com.b and old package com.a, "com.b.Main" becomes
        // "com.a.Main". Values outside the new package are left alone, and writes that fail are
        // skipped without being counted.
        var n = 0
        for (el in apk.androidManifest.manifestElement.recursiveElements()) {
            if (el.name !in COMPONENTES) continue
            for (atrName in listOf("name", "targetActivity")) {
                val atr = el.searchAttributeByName(atrName) ?: continue
                val v = atr.valueString ?: continue
                if (!v.startsWith("$pacoteNovo.")) continue
                runCatching {
                    val sufixo = v.substring(pacoteNovo.length)
                    atr.setValueAsString("$pacoteDasClasses$sufixo")
                }.onSuccess { n++ }
            }
        }
        return n
    }

    // Expande os nomes de classe relativos (começando com ".") com o pacote atual.
    private fun expandirNomesDeClasse(apk: ApkModule, pacoteAtual: String): Int {
        var n = 0
        for (atr in apk.androidManifest.manifestElement.recursiveAttributes()) {
            if (atr.name != "name") continue
            val v = atr.valueString ?: continue
            if (!v.startsWith(".")) continue
            // Applies to every attribute called name anywhere in the manifest, not only to
            // components. For example, ".Svc" under com.a becomes "com.a.Svc".
            runCatching { atr.setValueAsString("$pacoteAtual$v") }.onSuccess { n++ }
        }
        return n
    }

    // Troca o pacote anterior pelo novo em todo valor do manifesto que o usa,
    // inclusive em listas de authorities separadas por ';'.
    private fun trocarDerivados(apk: ApkModule, anterior: String, novo: String): Int {
        var n = 0
        for (atr in apk.androidManifest.manifestElement.recursiveAttributes()) {
            val v = atr.valueString ?: continue
            // The value qualifies only if it is an exact match or the old package followed by a
            // dot. So with old package com.a, "com.a.x" changes but "com.ab" does not.
            if (v == anterior || v.startsWith("$anterior.")) {
                runCatching { atr.setValueAsString(novo + v.substring(anterior.length)) }.onSuccess { n++ }
            } else if (atr.name == "authorities" && v.contains(';')) {
                // Each part is checked the same way, so "com.a.files;other" becomes
                // "com.b.files;other". The attribute is written only when some part actually
                // changed.
                val nova = v.split(';').map { p ->
                    if (p == anterior || p.startsWith("$anterior.")) novo + p.substring(anterior.length) else p
                }.joinToString(";")
                if (nova != v) {
                    runCatching { atr.setValueAsString(nova) }.onSuccess { n++ }
                }
            }
        }
        return n
    }
}
