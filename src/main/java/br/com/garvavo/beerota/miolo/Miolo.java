package br.com.garvavo.beerota.miolo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Escolhe de qual pasta o app desenha, baixa um pacote novo por baixo e
 * decide, na hora de abrir, se ele entra.
 *
 * <p>As regras moram em {@link MioloRegras}, que não depende do Android.
 * Aqui fica só a parte que toca no aparelho: achar a pasta, baixar, abrir o
 * zip, gravar o que decidiu.
 *
 * <p>Quando a decisão na abertura falha, o app abre do que veio no APK.
 */
public final class Miolo {

    private static final String TAG = "beeRotaMiolo";
    private static final String PREFS = "beerota_miolo";
    private static final String CAP_PREFS = "CapWebViewSettings";
    private static final String CAP_PASTA = "serverBasePath";
    private static final String CAP_ULTIMO_CODIGO = "lastBinaryVersionCode";
    private static final String CAP_ULTIMO_NOME = "lastBinaryVersionName";

    /** O maior pacote que aceita baixar. */
    private static final long MAX_BYTES = 80L * 1024 * 1024;
    /**
     * 300 MiB = 314,572,800 bytes of unzipped content in total, not per file.
     */
    private static final long MAX_ABERTO = 300L * 1024 * 1024;
    /**
     * Only file entries count; directory entries do not.
     */
    private static final int MAX_ARQUIVOS = 8000;

    private static volatile boolean decidido = false;
    /**
     * 0 is the APK copy; any other value names a folder under raiz.
     */
    private static volatile long servindo = 0;

    private Miolo() {
    }

    /** Só atualiza por dentro quando o build deixou a casca e a chave pública preenchidas. */
    public static boolean ligado() {
        return !"35e46714a7d74e07".isEmpty()
                && !"MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEsXM6grcTayLPXv7OtUSc2dF3HX4wbPpsJK0CTyhVJZ+KiEoZ636yxurOCEf7i4yMuPTeIa7U3dAz8hJ5pcxukQ==".isEmpty();
    }

    /** A versão do pacote que está servindo agora; 0 é o que veio no APK. */
    public static long servindo() {
        return servindo;
    }

    /** A pasta onde ficam as pastas dos pacotes. */
    static File raiz(Context context) {
        return new File(context.getFilesDir(), "miolo");
    }

    static File pasta(Context context, long versao) {
        return new File(raiz(context), String.valueOf(versao));
    }

    /**
     * Missing keys read as 0 and "", the same as an empty Estado. 0 means "none".
     */
    static MioloRegras.Estado ler(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        MioloRegras.Estado e = new MioloRegras.Estado();
        e.ativo = prefs.getLong("ativo", 0);
        e.ativoNome = prefs.getString("ativoNome", "");
        e.ativoCasca = prefs.getString("ativoCasca", "");
        e.novo = prefs.getLong("novo", 0);
        e.novoNome = prefs.getString("novoNome", "");
        e.novoCasca = prefs.getString("novoCasca", "");
        e.tentativas = prefs.getInt("tentativas", 0);
        e.ruim = prefs.getLong("ruim", 0);
        return e;
    }

    /**
     * commit() writes synchronously, so the state is stored before serverBasePath is changed.
     */
    static void gravar(Context context, MioloRegras.Estado e) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("ativo", e.ativo)
                .putString("ativoNome", e.ativoNome)
                .putString("ativoCasca", e.ativoCasca)
                .putLong("novo", e.novo)
                .putString("novoNome", e.novoNome)
                .putString("novoCasca", e.novoCasca)
                .putInt("tentativas", e.tentativas)
                .putLong("ruim", e.ruim)
                .commit();
    }

    /**
     * Returns a new Estado read each call. Changes to it are not stored.
     */
    public static MioloRegras.Estado estado(Context context) {
        return ler(context);
    }

    /** Uma pasta só conta se tem a tela inicial; meio pacote não abre. */
    private static boolean inteira(File pasta) {
        // Only checks index.html; other files are not looked at.
        return pasta.isDirectory() && new File(pasta, "index.html").isFile();
    }

    /**
     * A hora de decidir, uma vez por processo: de qual pasta o app serve
     * nesta abertura. Qualquer falha volta para o que veio no APK.
     */
    public static void aoAbrir(Context context) {
        if (decidido) return;
        // The flag is set before any work, so a failed first call is not retried in this process.
        // The APK fallback from the catch stays for the whole run.
        decidido = true;
        if (!ligado()) return;

        try {
            SharedPreferences cap = context.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE);

            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String nomeInstalado = info.versionName == null ? "" : info.versionName;
            // Either stored value differing, or missing (null never equals), counts as a new APK.
            // That opening serves the APK copy.
            boolean apkNovo = !(String.valueOf(2026111112).equals(cap.getString(CAP_ULTIMO_CODIGO, null))
                    && nomeInstalado.equals(cap.getString(CAP_ULTIMO_NOME, null)));

            MioloRegras.Estado estado = ler(context);

            // Pasta que sumiu ou ficou sem a tela inicial: esquece o registro dela.
            if (estado.novo != 0 && !inteira(pasta(context, estado.novo))) {
                estado.novo = 0; estado.novoNome = ""; estado.novoCasca = ""; estado.tentativas = 0;
            }
            if (estado.ativo != 0 && !inteira(pasta(context, estado.ativo))) {
                estado.ativo = 0; estado.ativoNome = ""; estado.ativoCasca = "";
            }

            // MioloRegras.aoAbrir changes estado, and gravar follows right away. The attempt
            // counter is therefore on disk before the package is served. If the package crashes
            // the app while loading, that opening still counts.
            long servir = MioloRegras.aoAbrir(estado, 2026111112L, "35e46714a7d74e07", apkNovo);
            gravar(context, estado);
            // Set before limpar, so limpar keeps the folder that is about to be served.
            servindo = servir;

            // Diz ao Capacitor de qual pasta servir; vazio volta ao APK.
            String pasta = servir == 0 ? "" : pasta(context, servir).getAbsolutePath();
            // An empty serverBasePath makes Capacitor serve from the APK.
            cap.edit().putString(CAP_PASTA, pasta).commit();

            limpar(context, estado);
            Log.i(TAG, "abrir: servindo=" + servir + " ativo=" + estado.ativo
                    + " novo=" + estado.novo + " tentativas=" + estado.tentativas
                    + " ruim=" + estado.ruim + " apk=2026111112 casca=35e46714a7d74e07"
                    + (apkNovo ? " (APK novo)" : ""));
        } catch (Throwable erro) {
            Log.w(TAG, "abrir: falhou, abre do APK: " + erro);
            servindo = 0;
            // A second failure here is swallowed. The app still opens.
            try {
                context.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit()
                        .putString(CAP_PASTA, "").commit();
            } catch (Throwable ignorado) {
            }
        }
    }

    /** O pacote de fora confirmou sozinho que desenhou; então vale e zera o vigia. */
    public static boolean confirmar(Context context) {
        if (!ligado()) return false;
        MioloRegras.Estado estado = ler(context);
        boolean marcou = MioloRegras.confirmar(estado, servindo);
        if (marcou) {
            gravar(context, estado);
            // After confirming, the previous ativo folder is no longer ativo, novo or served, so
            // it is deleted.
            limpar(context, estado);
            Log.i(TAG, "confirmou: ativo=" + estado.ativo);
        }
        return marcou;
    }

    /**
     * Faz entrar agora o pacote que já baixou, sem esperar a próxima
     * abertura, e conta a tentativa como na abertura. Devolve o caminho da
     * pasta para a tela abrir nela; null se nada de fora está no ar.
     */
    public static String trocarAgora(Context context) {
        if (!ligado()) return null;
        MioloRegras.Estado estado = ler(context);
        // Nothing pending, or already serving the pending one: no attempt is counted and the
        // current folder is returned.
        if (estado.novo == 0 || estado.novo == servindo) {
            return servindo == 0 ? null : pasta(context, servindo).getAbsolutePath();
        }
        // Counts an attempt like an opening. When attempts are used up, it can also mark the
        // package ruim and return ativo.
        long servir = MioloRegras.aoAbrir(estado, 2026111112L, "35e46714a7d74e07", false);
        // The rules do not look at the disk. A folder that vanished falls back to the APK, but the
        // attempt was already counted in estado.
        if (servir != 0 && !inteira(pasta(context, servir))) servir = 0;
        gravar(context, estado);
        servindo = servir;
        String pasta = servir == 0 ? "" : pasta(context, servir).getAbsolutePath();
        context.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit()
                .putString(CAP_PASTA, pasta).commit();
        Log.i(TAG, "trocar agora: servindo=" + servir + " tentativas=" + estado.tentativas);
        // null means the APK here, while desistir uses "" for the APK and null for nothing done.
        return servir == 0 ? null : pasta;
    }

    /** Se o que está no ar ainda não confirmou o desenho (o vigia está correndo). */
    public static boolean esperandoConfirmar(Context context) {
        if (!ligado() || servindo == 0) return false;
        try {
            // Reads the stored state each call. Any error reads as "not waiting".
            return ler(context).novo == servindo;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * O vigia venceu: o pacote de fora não confirmou que desenhou. Ele fica
     * marcado como ruim e o app volta para o ativo, se a pasta dele está
     * inteira, ou para o que veio no APK. Devolve o caminho para recarregar
     * (vazio é o APK); null se não tinha o que fazer.
     */
    public static String desistir(Context context) {
        if (!ligado()) return null;
        MioloRegras.Estado estado = ler(context);
        // Kept before servindo is overwritten, only for the log.
        long vigiou = servindo;
        // Only acts when the folder being served is the pending novo. For the APK or the confirmed
        // ativo it returns null and writes nothing.
        if (!MioloRegras.desistir(estado, servindo)) return null;

        // Falls back to ativo only if its folder still has index.html. Otherwise the ativo record
        // is cleared so the next opening does not point at it.
        long backup = (estado.ativo != 0 && inteira(pasta(context, estado.ativo))) ? estado.ativo : 0;
        if (backup == 0) { estado.ativo = 0; estado.ativoNome = ""; estado.ativoCasca = ""; }
        gravar(context, estado);

        servindo = backup;
        String pasta = backup == 0 ? "" : pasta(context, backup).getAbsolutePath();
        context.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit()
                .putString(CAP_PASTA, pasta).commit();
        limpar(context, estado);
        Log.w(TAG, "vigia: " + vigiou + " não confirmou em 40 s; voltou para " + backup
                + " e não baixa esse de novo");
        // "" sends the screen back to the APK; a path sends it to the backup folder.
        return pasta;
    }

    /** Apaga toda pasta que não é a ativa, a nova nem a que está servindo. */
    private static void limpar(Context context, MioloRegras.Estado estado) {
        // Compares folder names with the version numbers as text. Anything else, including ".tmp"
        // leftovers, is deleted.
        File raiz = raiz(context);
        File[] pastas = raiz.listFiles();
        if (pastas == null) return;
        for (File dir : pastas) {
            String nome = dir.getName();
            if (nome.equals(String.valueOf(estado.ativo))
                    || nome.equals(String.valueOf(estado.novo))
                    || nome.equals(String.valueOf(servindo))) {
                continue;
            }
            apagar(dir);
        }
    }

    /**
     * Deletes children first because File.delete only removes empty folders. Failures are ignored,
     * and plain files work too.
     */
    private static void apagar(File pasta) {
        File[] filhos = pasta.listFiles();
        if (filhos != null) {
            for (File filho : filhos) apagar(filho);
        }
        pasta.delete();
    }

    /**
     * Baixa o pacote nomeado no .car e deixa na gaveta. Roda na thread que
     * chamou. Qualquer falha é Exception com frase em português.
     */
    public static synchronized void baixar(Context context, String base, long versao, String nome,
                                           String casca, String url, String sha256,
                                           long tamanho, String assinatura,
                                           Progresso progresso) throws Exception {
        if (!ligado()) {
            throw new Exception("este app não aceita atualização por dentro");
        }
        // As regras olham primeiro: nada de baixar o que já vai ser recusado.
        String motivo = MioloRegras.podeBaixar(ler(context), 2026111112L, "35e46714a7d74e07",
                versao, casca);
        if (motivo != null) {
            Log.i(TAG, "não baixa " + versao + ": " + motivo);
            throw new Exception(motivo);
        }
        if (!MioloRegras.enderecoCerto(url, base)) {
            throw new Exception("endereço fora do site do beeRota");
        }
        // Lowercased, so uppercase hex from the .car is accepted. The signed text also uses this
        // lowercase form.
        String shaLimpo = sha256 == null ? "" : sha256.toLowerCase(Locale.ROOT);
        // 64 hex characters for SHA-256. The size must be 1 to 83,886,080 bytes.
        if (shaLimpo.length() != 64 || tamanho <= 0 || tamanho > MAX_BYTES) {
            throw new Exception("conferência inválida");
        }
        // A assinatura cobre versão, nome, casca, SHA-256 e tamanho; sem ela o
        // SHA-256 sozinho não prova de onde veio o pacote.
        if (!MioloRegras.assinaturaConfere(
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEsXM6grcTayLPXv7OtUSc2dF3HX4wbPpsJK0CTyhVJZ+KiEoZ636yxurOC"
                + "Ef7i4yMuPTeIa7U3dAz8hJ5pcxukQ==",
                MioloRegras.texto(versao, nome, casca, shaLimpo, tamanho), assinatura)) {
            throw new Exception("a assinatura do pacote não confere; não foi baixado");
        }

        File raiz = raiz(context);
        if (!raiz.isDirectory() && !raiz.mkdirs()) {
            throw new Exception("sem pasta para o pacote");
        }
        File zip = new File(context.getCacheDir(), "miolo-" + versao + ".zip");
        File pasta = pasta(context, versao);
        // Kept inside raiz so renameTo moves it within the same folder. The final folder only
        // appears once it is complete.
        File tmp = new File(raiz, versao + ".tmp");
        try {
            baixarArquivo(url, zip, tamanho, progresso);
            if (zip.length() != tamanho) {
                throw new Exception("o tamanho do pacote não confere");
            }
            // sha256 returns lowercase hex, matching shaLimpo.
            if (!sha256(zip).equals(shaLimpo)) {
                throw new Exception("o pacote baixado não confere (SHA-256); não foi usado");
            }
            // Apaga restos de uma tentativa anterior antes de abrir.
            apagar(tmp);
            // Removes an earlier folder for this version so files from it cannot mix with the new
            // ones.
            apagar(pasta);
            abrir(zip, tmp);
            if (!inteira(tmp)) {
                throw new Exception("o pacote veio sem a tela inicial");
            }
            if (!tmp.renameTo(pasta)) {
                throw new Exception("não deu para guardar o pacote");
            }
        } catch (Exception erro) {
            apagar(tmp);
            throw erro;
        } finally {
            // The zip is removed on success and on failure.
            zip.delete();
        }

        // Re-read, since an opening or confirmation may have changed the state during the
        // download.
        MioloRegras.Estado estado = ler(context);
        long velhoNovo = estado.novo;
        MioloRegras.baixou(estado, versao, nome, casca);
        gravar(context, estado);
        Log.i(TAG, "baixou: novo=" + versao + " (" + nome + "), entra na próxima abertura");

        // O novo anterior foi substituído; apaga a pasta dele se não está no ar.
        if (velhoNovo != 0 && velhoNovo != versao && velhoNovo != servindo) {
            apagar(pasta(context, velhoNovo));
        }
    }

    private static void baixarArquivo(String url, File destino, long esperado,
                                      Progresso progresso) throws Exception {
        HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
        try {
            conexao.setConnectTimeout(15_000);
            conexao.setReadTimeout(30_000);
            conexao.setUseCaches(false);
            // A redirect answers 3xx and fails the 200 check, so only the checked address is
            // fetched.
            conexao.setInstanceFollowRedirects(false);
            if (conexao.getResponseCode() != 200) {
                throw new Exception("o site respondeu " + conexao.getResponseCode());
            }
            try (InputStream entrada = conexao.getInputStream();
                 OutputStream saida = new FileOutputStream(destino)) {
                byte[] buffer = new byte[64 * 1024];
                long baixados = 0;
                long ultimo = 0;
                int lido;
                // Counts the bytes actually read rather than trusting the announced length.
                while ((lido = entrada.read(buffer)) > 0) {
                    baixados += lido;
                    // Checked before writing, so the file never grows past the announced size. A
                    // short download is caught by the length check after.
                    if (baixados > esperado) {
                        // Passou do tamanho anunciado.
                        throw new Exception("o pacote é maior que o anunciado");
                    }
                    saida.write(buffer, 0, lido);
                    long agora = System.currentTimeMillis();
                    // Reports at most about every 500 ms. The first chunk always reports; the last
                    // may not.
                    if (progresso != null && agora - ultimo > 500) {
                        progresso.andou(baixados, esperado);
                        ultimo = agora;
                    }
                }
            }
        } finally {
            conexao.disconnect();
        }
    }

    /** Abre o zip na pasta, cada nome conferido antes de virar caminho. */
    private static void abrir(File zip, File pasta) throws Exception {
        // mkdirs returns false if the folder already exists, so the caller must clear it first.
        if (!pasta.mkdirs()) {
            throw new Exception("sem pasta para abrir o pacote");
        }
        // The trailing separator keeps a root ending in "10" from prefix-matching a sibling ending
        // in "100".
        String raizReal = pasta.getCanonicalPath() + File.separator;
        long aberto = 0;
        int arquivos = 0;
        byte[] buffer = new byte[64 * 1024];
        try (ZipInputStream entradas = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry item;
            while ((item = entradas.getNextEntry()) != null) {
                // Directory entries end in "/". It is stripped before the name is checked.
                String nome = MioloRegras.nomeSeguro(item.getName().endsWith("/")
                        ? item.getName().substring(0, item.getName().length() - 1)
                        : item.getName());
                if (nome == null) {
                    throw new Exception("o pacote tem um arquivo com nome inválido");
                }
                File destino = new File(pasta, nome);
                // Confere de novo pelo caminho real, caso o nome ainda escape da pasta.
                if (!(destino.getCanonicalPath() + File.separator).startsWith(raizReal)) {
                    throw new Exception("o pacote tenta gravar fora da pasta");
                }
                if (item.isDirectory()) {
                    if (!destino.isDirectory() && !destino.mkdirs()) {
                        throw new Exception("não deu para criar uma pasta do pacote");
                    }
                    continue;
                }
                // Only files count toward MAX_ARQUIVOS.
                if (++arquivos > MAX_ARQUIVOS) {
                    throw new Exception("o pacote tem arquivos demais");
                }
                File dono = destino.getParentFile();
                if (dono != null && !dono.isDirectory() && !dono.mkdirs()) {
                    throw new Exception("não deu para criar uma pasta do pacote");
                }
                try (OutputStream saida = new FileOutputStream(destino)) {
                    int lido;
                    while ((lido = entradas.read(buffer)) > 0) {
                        aberto += lido;
                        // Counts decompressed bytes across all entries. Extraction stops mid-file
                        // once the total passes MAX_ABERTO.
                        if (aberto > MAX_ABERTO) {
                            throw new Exception("o pacote aberto é grande demais");
                        }
                        saida.write(buffer, 0, lido);
                    }
                }
            }
        }
        // A zip with no entries, or only directories, is refused.
        if (arquivos == 0) {
            throw new Exception("o pacote veio vazio");
        }
    }

    static String sha256(File arquivo) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream entrada = new FileInputStream(arquivo)) {
            byte[] buffer = new byte[64 * 1024];
            int lido;
            while ((lido = entrada.read(buffer)) > 0) {
                digest.update(buffer, 0, lido);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two lowercase hex digits per byte: 32 bytes give 64 characters.
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        return hex.toString();
    }

    public interface Progresso {
        void andou(long baixados, long total);
    }
}
