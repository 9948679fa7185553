package br.com.garvavo.beerota.miolo;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

/**
 * As regras da atualização por dentro, sem Android por perto.
 *
 * <p>Tudo o que decide uma atualização mora aqui: qual versão aceita, o que
 * entra na abertura, o que conta as aberturas sem confirmação, o que faz o
 * app voltar para o que está no APK. O {@link Miolo} só lê a gaveta, chama
 * estas funções e grava o resultado.
 */
public final class MioloRegras {

    /** Aberturas sem confirmação que o app aguenta antes de marcar o pacote como ruim. */
    public static final int MAX_TENTATIVAS = 2;

    private MioloRegras() {
    }

    /**
     * O texto que a assinatura cobre, um campo por linha. Tem que sair igual,
     * byte a byte, ao que foi assinado.
     */
    public static String texto(long versao, String nome, String casca,
                               String sha256, long bytes) {
        // Six lines, no final newline. For example, texto(7, " x\n", "c", "AB", 10) gives
        // "beerota-miolo-v1\n7\nx\nc\nab\n10".
        return "beerota-miolo-v1\n" + versao + "\n" + limpo(nome) + "\n"
                + limpo(casca) + "\n"
                + limpo(sha256).toLowerCase(Locale.ROOT) + "\n" + bytes;
    }

    /** Troca quebras de linha por espaço e tira os espaços das pontas; null vira vazio. */
    private static String limpo(String valor) {
        if (valor == null) return "";
        // Line breaks become spaces so no field can add or shift lines in the signed text.
        return valor.replace("\n", " ").replace("\r", " ").trim();
    }

    /**
     * Se a assinatura em base64 é da mensagem para a chave em base64. Não
     * lança: chave ruim, sinal ruim, qualquer coisa é "não confere", que é a
     * resposta segura para quem está validando um pacote que veio da rede.
     * Com a chave vazia, tudo é "não confere".
     */
    public static boolean assinaturaConfere(String chavePublicaB64, String mensagem,
                                            String sinalB64) {
        try {
            if (chavePublicaB64 == null || chavePublicaB64.isEmpty()) return false;
            if (sinalB64 == null || sinalB64.isEmpty()) return false;
            if (mensagem == null) return false;
            // The key is X.509 public-key DER in base64. Both inputs are trimmed, and bad base64
            // throws and ends as false.
            PublicKey chave = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(
                            Base64.getDecoder().decode(chavePublicaB64.trim())));
            Signature conferencia =
                    Signature.getInstance("SHA256withECDSA");
            conferencia.initVerify(chave);
            conferencia.update(mensagem.getBytes(StandardCharsets.UTF_8));
            return conferencia.verify(Base64.getDecoder().decode(sinalB64.trim()));
        } catch (Throwable falha) {
            return false;
        }
    }

    /** O que fica gravado: o pacote ativo, o novo na gaveta, as tentativas e o último que falhou. */
    public static final class Estado {
        public long ativo;
        public String ativoNome = "";
        public String ativoCasca = "";
        public long novo;
        public String novoNome = "";
        public String novoCasca = "";
        public int tentativas;
        public long ruim;
    }

    /**
     * "Pode baixar". Devolve o motivo em português quando não pode; null
     * quando pode.
     */
    public static String podeBaixar(Estado estado, long versaoApp, String cascaApp,
                                    long versao, String casca) {
        if (cascaApp == null || cascaApp.isEmpty()) return "este app não aceita atualização por dentro";
        // The casca is checked before the number, so a missing app casca always gives that reason
        // first.
        if (versao <= 0) return "número inválido";
        // O pacote tem que ter sido feito para a casca deste app.
        if (!cascaApp.equals(casca)) return "feito para outra versão do app instalado";
        if (versao <= versaoApp) return "não é mais novo que o app instalado";
        if (versao <= estado.ativo) return "não é mais novo que o que já está em uso";
        if (versao == estado.novo) return "já baixado";
        // Only the last bad version is remembered; a new failure replaces it.
        if (versao == estado.ruim) return "esta versão não abriu neste aparelho";
        return null;
    }

    /**
     * A hora de abrir. Decide o que entra desta vez (devolve 0 se for o APK)
     * e anda o estado para a próxima abertura já contar do jeito certo. Quem
     * grava é o Miolo, com o resultado.
     */
    public static long aoAbrir(Estado estado, long versaoApp, String casca, boolean apkNovo) {
        // Esquece pacotes de outra casca, ou que não são mais novos que o APK;
        // sem casca, não serve pacote nenhum.
        boolean semCasca = casca == null || casca.isEmpty();
        // Drops ativo if it was built for another casca or is not newer than the app version.
        if (estado.ativo != 0 && (semCasca || !casca.equals(estado.ativoCasca) || estado.ativo <= versaoApp)) {
            estado.ativo = 0; estado.ativoNome = ""; estado.ativoCasca = "";
        }
        // Drops novo on the same rules, or if it is not newer than ativo. Its attempt counter goes
        // with it.
        if (estado.novo != 0 && (semCasca || !casca.equals(estado.novoCasca) || estado.novo <= versaoApp || estado.novo <= estado.ativo)) {
            estado.novo = 0; estado.novoNome = ""; estado.novoCasca = ""; estado.tentativas = 0;
        }
        // APK novo: esta abertura é do que veio nele.
        if (apkNovo) return 0;
        if (estado.novo != 0) {
            // With MAX_TENTATIVAS = 2, the first and second openings serve novo (tentativas 1,
            // then 2). The third marks it ruim and falls back to ativo.
            if (estado.tentativas < MAX_TENTATIVAS) {
                estado.tentativas++;
                return estado.novo;
            }
            // Passou das tentativas: marca como ruim e volta para o ativo.
            estado.ruim = estado.novo;
            estado.novo = 0; estado.novoNome = ""; estado.novoCasca = ""; estado.tentativas = 0;
        }
        // ativo may be 0, which means the APK.
        return estado.ativo;
    }

    /** O de fora se confirmou: ele passa a ser o ativo e o contador zera. */
    public static boolean confirmar(Estado estado, long servindo) {
        // Only the package being served right now can confirm itself.
        if (estado.novo == 0 || servindo != estado.novo) return false;
        estado.ativo = estado.novo;
        estado.ativoNome = estado.novoNome;
        estado.ativoCasca = estado.novoCasca;
        estado.novo = 0; estado.novoNome = ""; estado.novoCasca = ""; estado.tentativas = 0;
        return true;
    }

    /**
     * O vigia venceu sem um "desenhou" do JavaScript: o novo que está
     * servindo fica marcado como ruim e sai da gaveta.
     */
    public static boolean desistir(Estado estado, long servindo) {
        if (estado.novo == 0 || servindo != estado.novo) return false;
        estado.ruim = estado.novo;
        estado.novo = 0; estado.novoNome = ""; estado.novoCasca = ""; estado.tentativas = 0;
        return true;
    }

    /** O download fechou e o sha bateu: entra na próxima abertura. */
    public static void baixou(Estado estado, long versao, String nome, String casca) {
        // No checks here; the caller ran podeBaixar before the download.
        estado.novo = versao;
        estado.novoNome = limpo(nome);
        estado.novoCasca = limpo(casca);
        estado.tentativas = 0;
    }

    /**
     * Caminho do zip para dentro da pasta, ou null quando não presta. Impede
     * um ".." ou um caminho de Windows de escapar da pasta do pacote.
     */
    public static String nomeSeguro(String nome) {
        if (nome == null) return null;
        // Backslashes become "/" first so Windows-style names go through the same checks.
        String limpo = nome.replace('\\', '/');
        if (limpo.isEmpty() || limpo.length() > 300) return null;
        // Rejects absolute paths, NUL characters and ":" as in drive letters.
        if (limpo.startsWith("/") || limpo.indexOf(0) >= 0 || limpo.indexOf(':') >= 0) return null;
        // Empty segments such as "a//b" pass; trailing empty segments are dropped by split.
        for (String parte : limpo.split("/")) {
            if (parte.equals("..") || parte.equals(".")) return null;
        }
        return limpo;
    }

    /** Confere o endereço contra a raiz padrão do site. */
    public static boolean enderecoCerto(String url) {
        return enderecoCerto(url, "https://pacotes.example/");
    }

    /**
     * Só aceita endereços de "baixar/car/" sob a raiz dada, sem "..", "?"
     * nem "#". Raiz vazia não aceita nada.
     */
    public static boolean enderecoCerto(String url, String base) {
        // base is joined as is, so it needs its final "/" for the prefix to match. ".." is refused
        // anywhere in the address, even inside a file name.
        return url != null
                && base != null && !base.isEmpty()
                && url.startsWith(base + "baixar/car/")
                && url.indexOf("..") < 0
                && url.indexOf('?') < 0
                && url.indexOf('#') < 0;
    }
}
