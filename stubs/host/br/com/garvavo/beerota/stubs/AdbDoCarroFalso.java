/*
 * Stand-in do daemon ADB do carro (o adbd que o sistema do carro abre em 127.0.0.1:5555): fala o
 * bastante do protocolo ADB para o dadb — CNXN, autenticação por chave RSA (a chave nova é aceita,
 * como quando o motorista toca em "permitir"; depois a assinatura é conferida), serviços "shell,v2"
 * e "sync:" (SEND/DATA/DONE). Roda os comandos com /bin/sh dentro da pasta dele, com os caminhos
 * /data/... trocados para dentro dela, e guarda ali os arquivos enviados. Só em loopback.
 */
package br.com.garvavo.beerota.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdbDoCarroFalso implements AutoCloseable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
        CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int VERSAO = 0x01000000, MAX_DADOS = 256 * 1024;

    private final File pasta;
    private final ServerSocket servidor;
    private final List<BigInteger[]> chaves = new ArrayList<>();
    /** Os comandos de shell que chegaram, em ordem. */
    public final List<String> comandos = new ArrayList<>();

    public AdbDoCarroFalso(int porta, File pasta) throws IOException {
        this.pasta = pasta;
        pasta.mkdirs();
        servidor = new ServerSocket(porta, 4, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::aceitar, "adbd-falso");
        t.setDaemon(true);
        t.start();
    }

    /** O arquivo que um push deixou no caminho do carro. */
    public File arquivo(String caminhoNoCarro) { return new File(pasta, caminhoNoCarro); }

    @Override
    public void close() throws IOException { servidor.close(); }

    private void aceitar() {
        while (!servidor.isClosed()) {
            try {
                Socket s = servidor.accept();
                Thread t = new Thread(() -> atender(s), "adbd-falso-conexao");
                t.setDaemon(true);
                t.start();
            } catch (IOException fechado) {
                return;
            }
        }
    }

    // ── uma conexão ──

    private static final class Fluxo {
        final int deles;
        final String destino;
        final ByteArrayOutputStream entrada = new ByteArrayOutputStream();

        Fluxo(int deles, String destino) { this.deles = deles; this.destino = destino; }
    }

    private void atender(Socket s) {
        try (Socket sock = s; DataInputStream in = new DataInputStream(sock.getInputStream());
             OutputStream out = sock.getOutputStream()) {
            byte[] desafio = new byte[20];
            new SecureRandom().nextBytes(desafio);
            Map<Integer, Fluxo> fluxos = new HashMap<>();
            int proximo = 1;
            boolean ligado = false;
            while (true) {
                int[] cab = new int[6];
                byte[] dados = ler(in, cab);
                if (cab[0] == CNXN) {
                    mandar(out, AUTH, 1, 0, desafio);
                } else if (cab[0] == AUTH && cab[1] == 2) {
                    if (confere(desafio, dados)) { banner(out); ligado = true; }
                    else mandar(out, AUTH, 1, 0, desafio);
                } else if (cab[0] == AUTH && cab[1] == 3) {
                    BigInteger[] chave = chavePublica(dados);
                    synchronized (chaves) { chaves.add(chave); }
                    banner(out);
                    ligado = true;
                } else if (!ligado) {
                    return;
                } else if (cab[0] == OPEN) {
                    int meu = proximo++;
                    String destino = new String(dados, StandardCharsets.UTF_8).replace("\0", "");
                    Fluxo f = new Fluxo(cab[1], destino);
                    fluxos.put(meu, f);
                    mandar(out, OKAY, meu, f.deles, new byte[0]);
                    if (destino.startsWith("shell,v2,raw:") || destino.startsWith("shell:")) {
                        shell(out, meu, f, destino.substring(destino.indexOf(':') + 1),
                            destino.startsWith("shell,v2"));
                        fluxos.remove(meu);
                    } else if (!destino.equals("sync:")) {
                        // Any service other than shell and sync: is opened and closed at once.
                        // Real adbd also serves others, such as reboot: and tcpip:.
                        mandar(out, CLSE, meu, f.deles, new byte[0]);
                        fluxos.remove(meu);
                    }
                } else if (cab[0] == WRTE) {
                    Fluxo f = fluxos.get(cab[2]);
                    if (f == null) continue;
                    mandar(out, OKAY, cab[2], f.deles, new byte[0]);
                    f.entrada.write(dados);
                    if (f.destino.equals("sync:")) sync(out, cab[2], f);
                } else if (cab[0] == CLSE) {
                    Fluxo f = fluxos.remove(cab[2]);
                    if (f != null) mandar(out, CLSE, cab[2], f.deles, new byte[0]);
                }
            }
        } catch (Exception fim) {
            // o cliente fechou
        }
    }

    private void banner(OutputStream out) throws IOException {
        mandar(out, CNXN, VERSAO, MAX_DADOS,
            "device::ro.product.name=carro;ro.product.model=Carro;features=shell_v2\0"
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Roda o comando na pasta do carro e devolve saída e código em pacotes shell v2. */
    private void shell(OutputStream out, int meu, Fluxo f, String comando, boolean v2) throws Exception {
        synchronized (comandos) { comandos.add(comando); }
        String local = comando.replace("/data/", pasta.getAbsolutePath() + "/data/");
        new File(pasta, "data/local/tmp").mkdirs();
        // The command runs to its end before anything is sent, its standard input is closed at
        // once, and each output stream goes out as a single packet after exit. Real adbd streams
        // output while the command runs and passes the client's input to it.
        Process p = new ProcessBuilder("/bin/sh", "-c", local).directory(pasta).start();
        p.getOutputStream().close();
        byte[] saida = p.getInputStream().readAllBytes();
        byte[] erro = p.getErrorStream().readAllBytes();
        int codigo = p.waitFor();
        if (v2) {
            if (saida.length > 0) mandar(out, WRTE, meu, f.deles, pacote(1, saida));
            if (erro.length > 0) mandar(out, WRTE, meu, f.deles, pacote(2, erro));
            mandar(out, WRTE, meu, f.deles, pacote(3, new byte[] {(byte) codigo}));
        } else {
            mandar(out, WRTE, meu, f.deles, saida);
        }
        mandar(out, CLSE, meu, f.deles, new byte[0]);
    }

    private static byte[] pacote(int id, byte[] dados) {
        return ByteBuffer.allocate(5 + dados.length).order(ByteOrder.LITTLE_ENDIAN)
            .put((byte) id).putInt(dados.length).put(dados).array();
    }

    /** SEND caminho,modo / DATA ... / DONE mtime: grava o arquivo e responde OKAY. */
    private void sync(OutputStream out, int meu, Fluxo f) throws Exception {
        byte[] b = f.entrada.toByteArray();
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // Only SEND is understood here: STAT, LIST, RECV and QUIT, which real sync also serves,
        // get no reply, and a malformed request gets no FAIL.
        if (b.length < 8 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("SEND")) return;
        int n = buf.getInt(4);
        if (b.length < 8 + n) return;
        String alvo = new String(b, 8, n, StandardCharsets.UTF_8);
        // Only the path is kept, and the mode after the last comma and the DONE mtime are dropped.
        // The file therefore gets the host's default permissions and time, where real adbd applies
        // both.
        String caminho = alvo.substring(0, alvo.lastIndexOf(','));
        ByteArrayOutputStream conteudo = new ByteArrayOutputStream();
        int i = 8 + n;
        while (i + 8 <= b.length) {
            String id = new String(b, i, 4, StandardCharsets.US_ASCII);
            int tam = buf.getInt(i + 4);
            if (id.equals("DONE")) {
                File destino = new File(pasta, caminho);
                destino.getParentFile().mkdirs();
                try (FileOutputStream o = new FileOutputStream(destino)) { conteudo.writeTo(o); }
                f.entrada.reset();
                byte[] ok = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    .put("OKAY".getBytes(StandardCharsets.US_ASCII)).putInt(0).array();
                mandar(out, WRTE, meu, f.deles, ok);
                return;
            }
            if (!id.equals("DATA") || i + 8 + tam > b.length) return;
            conteudo.write(b, i + 8, tam);
            i += 8 + tam;
        }
    }

    // ── a chave ──

    /** A chave pública no formato do ADB: base64 de {len, n0inv, n[len], rr[len], e} + " usuário". */
    static BigInteger[] chavePublica(byte[] dados) {
        String texto = new String(dados, StandardCharsets.UTF_8).replace("\0", "").trim();
        int espaco = texto.indexOf(' ');
        byte[] b = Base64.getDecoder().decode(espaco < 0 ? texto : texto.substring(0, espaco));
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int palavras = buf.getInt(0);
        byte[] modulo = new byte[palavras * 4];
        for (int i = 0; i < modulo.length; i++) modulo[modulo.length - 1 - i] = b[8 + i];
        int expoente = buf.getInt(8 + palavras * 8);
        return new BigInteger[] {new BigInteger(1, modulo), BigInteger.valueOf(expoente)};
    }

    /** A assinatura PKCS#1 do desafio confere com alguma chave já aceita? */
    private boolean confere(byte[] desafio, byte[] assinatura) {
        synchronized (chaves) {
            for (BigInteger[] k : chaves) {
                // Only the last 20 bytes of the opened signature are compared with the challenge.
                // The PKCS#1 padding and SHA-1 DigestInfo before them go unchecked, whereas real
                // adbd verifies the whole block.
                byte[] aberto = new BigInteger(1, assinatura).modPow(k[1], k[0]).toByteArray();
                if (aberto.length >= 20 && Arrays.equals(
                        Arrays.copyOfRange(aberto, aberto.length - 20, aberto.length), desafio)) return true;
            }
        }
        return false;
    }

    // ── mensagens ──

    private static byte[] ler(DataInputStream in, int[] cab) throws IOException {
        byte[] h = new byte[24];
        in.readFully(h);
        ByteBuffer buf = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 6; i++) cab[i] = buf.getInt();
        if (cab[5] != ~cab[0]) throw new IOException("mensagem ADB com magic errado");
        byte[] dados = new byte[cab[3]];
        in.readFully(dados);
        return dados;
    }

    private static synchronized void mandar(OutputStream out, int comando, int a0, int a1, byte[] dados)
            throws IOException {
        int soma = 0;
        for (byte x : dados) soma += x & 0xff;
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(comando).putInt(a0).putInt(a1).putInt(dados.length).putInt(soma).putInt(~comando);
        out.write(h.array());
        out.write(dados);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        try (AdbDoCarroFalso a = new AdbDoCarroFalso(5555, new File(args.length > 0 ? args[0] : "target/carro"))) {
            System.out.println("adbd do carro em 127.0.0.1:5555");
            Thread.currentThread().join();
        }
    }
}
