package br.com.garvavo.beerota.tripper;

/**
 * Os quadros que o celular troca com o pod.
 *
 * <p>Funções puras: pegam números da rota e devolvem bytes (ou interpretam o que o pod
 * devolve). Não tem Android, não tem Bluetooth, então dá pra conferir tudo no
 * computador.
 *
 * <p>Todo quadro tem 20 bytes: até 18 de dados, o resto preenchido com 0x00, e o
 * CRC-16/CCITT-FALSE (poly 0x1021, semente 0xFFFF) dos 18 primeiros bytes nos 2 últimos
 * (byte alto primeiro).
 */
public final class PodProtocolo {

    private PodProtocolo() {}

    /** Serviço GATT do pod. */
    public static final String SERVICO = "01FF0100-BA5E-F4EE-5CA1-EB1E5E4B1CE0";

    /** Característica em que a gente lê (notificações) e escreve (write). */
    public static final String CARACTERISTICA = "01FF0101-BA5E-F4EE-5CA1-EB1E5E4B1CE0";

    /** Descritor padrão (0x2902) usado pra ligar as notificações via CCCD. */
    public static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";

    /** Tamanho fixo de todo quadro. */
    public static final int TAMANHO = 20;

    /** Nome com que o pod se anuncia. */
    public static final String NOME = "RE_DISP";

    public static final int TIPO_HORA = 0x00;
    private static final int TIPO_PIN = 0x20;

    // --- PIN: o comando e os modos ---
    private static final int PIN_COMANDO      = 0x21;  // [0x21][modo]
    private static final int PIN_MOSTRAR      = 0x01;
    private static final int PIN_RETOMAR      = 0x00;

    public static final int TELA_BUSSOLA = 0x41;

    static final int RUA = 65;

    // --- Códigos de manobra ---
    static final int G_DESCONHECIDA = 0;
    static final int G_PARTIDA = 1;
    static final int G_DESTINO = 2;
    static final int G_DESTINO_ESQ = 3;
    static final int G_DESTINO_DIR = 4;
    static final int G_RETO = 5;
    static final int G_ESQ = 6;
    static final int G_DIR = 7;
    static final int G_MANTER_ESQ = 8;
    static final int G_MANTER_DIR = 9;
    static final int G_SUAVE_ESQ = 10;
    static final int G_SUAVE_DIR = 11;
    static final int G_FORTE_ESQ = 12;
    static final int G_FORTE_DIR = 13;
    static final int G_RETORNO_HORARIO = 14;
    static final int G_RETORNO_ANTI = 15;
    static final int G_JUNCAO = 16;
    static final int G_JUNCAO_ESQ = 17;
    static final int G_JUNCAO_DIR = 18;
    static final int G_BIFURCA_ESQ = 19;
    static final int G_BIFURCA_DIR = 20;
    static final int G_SAIDA = 32;
    static final int G_SAIDA_ESQ = 33;
    static final int G_SAIDA_DIR = 34;
    static final int G_ROTATORIA_ANTI = 44;
    static final int G_ROTATORIA_SAIR_ANTI = 62;

    public static final int ICONE_ATENCAO = 69;

    // Código de manobra → ícone do pod (0xFF = sem ícone).
    private static final int[] ICONE = {
         0xFF,0x3C,0x00,0x01,0x02,0x09,0x14,0x15,
         0x18,0x19,0x18,0x19,0x16,0x17,0x1A,0x3D,
         0x1B,0x04,0x03,0x06,0x05,0x09,0x1E,0x1D,
         0x18,0x19,0x20,0x1F,0x22,0x21,0x1A,0x3D,
         0x09,0x08,0x07,0x30,0x2F,0x2E,0x2D,0x30,
         0x2F,0x1A,0x3D
    };

    // ================= CRC16 =================
    public static int crc16(byte[] dados, int tam) {
        // Plain CRC-16/CCITT-FALSE: most significant bit first, no reflection and no final XOR.
        // The standard check value for ASCII "123456789" is 0x29B1.
        int crc = 0xFFFF;
        for (int i = 0; i < tam; i++) {
            crc ^= (dados[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                int bit = crc & 0x8000;
                // The mask drops the bit shifted past 16, so crc stays within 0..0xFFFF between
                // steps.
                crc = (crc << 1) & 0xFFFF;
                if (bit != 0) crc ^= 0x1021;
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Monta o quadro inteiro: tamanho fixo, CRC16 nos 18 primeiros bytes.
     * @param bytesDados os bytes de dados — até 18
     */
    public static byte[] quadro(int... bytesDados) {
        // Two bytes are reserved for the CRC, so at most 18 data bytes fit. An empty call is
        // allowed and gives 18 zeros plus their CRC.
        if (bytesDados.length > TAMANHO - 2) {
            throw new IllegalArgumentException("no máximo " + (TAMANHO - 2) + " bytes de dados");
        }
        byte[] q = new byte[TAMANHO];
        for (int i = 0; i < bytesDados.length; i++) {
            // The cast keeps only the low 8 bits, so 0x141 is sent as 0x41 and -1 as 0xFF.
            q[i] = (byte) bytesDados[i];
        }
        // O resto vai 0x00; o CRC sai nos 18 primeiros (incluindo esse preenchimento).
        int crc = crc16(q, TAMANHO - 2);
        // The CRC goes high byte first. ler reads it back in the same order.
        q[TAMANHO - 2] = (byte) (crc >> 8);
        q[TAMANHO - 1] = (byte) (crc & 0xFF);
        return q;
    }

    // ================= PIN =================
    public static byte[] mostrarPin() {
        return quadro(PIN_COMANDO, PIN_MOSTRAR);
    }

    public static byte[] retomar() {
        return quadro(PIN_COMANDO, PIN_RETOMAR);
    }

    /** Pede a versão do firmware (a resposta vem com tipo 0x03). */
    public static byte[] pingFirmware() {
        return quadro(0x03);
    }

    public static byte[] pingWaypoint() {
        return quadro(0x30);
    }

    // ================= Telas =================
    public static byte[] ocioso() {
        return quadro(0x10, 0x11, 0x3C, 0x00, 0x00, 0x04, 0x40, 0x15, 0x00, 0x00, 0x41, 0x00, 0x04, 0x03);
    }

    public static byte[] chamada() {
        return quadro(0x40, 0x05);
    }

    /** Tela de atenção com o ícone {@link #ICONE_ATENCAO}. */
    public static byte[] atencao() {
        return quadro(0x10, 0x11, ICONE_ATENCAO, 0x00, 0xC8, 0x01, 0x00,
                      0xFF, 0xFF, 0xFF, 0x41, 0xFF, 0xFF, 0xFF);
    }

    /**
     * Escritas de início, em duas escritas separadas: carregando desligado e depois
     * mostrar o PIN.
     */
    public static byte[][] inicioPodNovo() {
        // Each entry is a full 20-byte frame, so the caller must write them one at a time and in
        // this order.
        return new byte[][]{carregando(false), mostrarPin()};
    }

    /** Indicador de carga: {@code true} liga, {@code false} desliga. */
    public static byte[] carregando(boolean carregando) {
        return quadro(0x10, 0x11, 0x1C, 0x00, 0x00, 0x00, carregando ? 0x01 : 0x00);
    }

    public static byte[] parar() {
        return quadro(0x10, 0x11, TELA_PARAR, 0x00, 0x00, 0x01, 0x00, 0xFF);
    }

    /** Quadro de hora em relógio 24h. */
    public static byte[] hora(int hh, int mm) {
        return hora(hh, mm, false);
    }

    /** Quadro de hora (0x50) com relógio 24h ou 12h com AM/PM separado. */
    public static byte[] hora(int hh, int mm, boolean modoTexto) {
        int[] relogio = relogio(hh, modoTexto);
        return quadro(0x50, relogio[0], mm, relogio[1]);
    }

    /** [hora, 0] no relógio 24h; [hora de 1 a 12, 1 = AM / 2 = PM] no de 12h. */
    public static int[] relogio(int hh, boolean modoTexto) {
        if (!modoTexto) {
            return new int[]{hh % 24, 0};
        }
        int hora12 = hh % 12;
        return new int[]{hora12 == 0 ? 12 : hora12, hh % 24 >= 12 ? 2 : 1};
    }

    /** Manda o PIN (tipo 0x20, dígitos em ASCII, de 4 a 6). */
    public static byte[] pin(String pin) {
        // Anything that is not a digit is stripped, so "12-34" becomes "1234". A null PIN ends up
        // empty and is rejected below.
        String digitos = pin == null ? "" : pin.replaceAll("\\D", "");
        if (digitos.length() < 4 || digitos.length() > 6) {
            throw new IllegalArgumentException("o PIN tem de 4 a 6 dígitos");
        }
        int[] x = new int[1 + digitos.length()];
        x[0] = TIPO_PIN;
        // Each digit is sent as its ASCII code, so '1' goes as 0x31. That makes at most 7 data
        // bytes.
        for (int i = 0; i < digitos.length(); i++) x[1 + i] = digitos.charAt(i);
        return quadro(x);
    }

    // ================= Helpers de distância =================
    /**
     * Devolve [hi, lo, unidade]:
     *   &lt;1000m     → unidade 1, valor em metros
     *   &gt;=1000m    → unidade 2, valor=round(metros/100) (centenas de metros)
     */
    public static int[] distancia(int metros) {
        // Negative distances are treated as 0.
        int m = Math.max(0, metros);
        if (m < 1000) {
            return new int[]{(m >> 8) & 0xFF, m & 0xFF, 1};
        }
        // Math.round on a float rounds halves up: 1250 m gives 13 hundreds, so the result is
        // [0x00, 0x0D, 2]. 999 m stays in metres as [0x03, 0xE7, 1].
        int centenas = Math.min(0xFFFF, Math.round(m / 100f));
        return new int[]{(centenas >> 8) & 0xFF, centenas & 0xFF, 2};
    }

    public static final int TELA_PARAR = 0x1C;

    /**
     * Quadro de manobra: ícone, distância, intensidade e setor; os 3 bytes de
     * {@code helpers} vão no fim (0xFF se faltarem). Com {@code parado} sai a tela
     * {@link #TELA_PARAR} no lugar do ícone.
     */
    public static byte[] manobra(int icone, int metros, int setor, int[] helpers, boolean parado, boolean ultima) {
        int[] d = distancia(metros);
        // Helpers are used only when there are exactly three of them. Otherwise all three slots go
        // out as 0xFF.
        boolean tem = helpers != null && helpers.length == 3;
        return quadro(0x10, 0x11, parado ? TELA_PARAR : icone,
                d[0], d[1], d[2], intensidade(metros, ultima),
                setor < 0 ? 0xFF : setor, 0xFF, 0xFF, 0x41,
                tem ? helpers[0] : 0xFF, tem ? helpers[1] : 0xFF, tem ? helpers[2] : 0xFF);
    }

    /**
     * Segunda linha da tela: "hora" (hora atual), "minutos" (tempo até a chegada)
     * ou, senão, a distância; null se nada couber.
     */
    public static int[] linhaDeBaixo(String complTipo, int metros, int segundos,
            int horaAtual, int minutoAtual) {
        return linhaDeBaixo(complTipo, metros, segundos, horaAtual, minutoAtual, false);
    }

    public static int[] linhaDeBaixo(String complTipo, int metros, int segundos,
            int horaAtual, int minutoAtual, boolean modoTexto) {
        if ("hora".equals(complTipo) && horaAtual >= 0 && minutoAtual >= 0) {
            int[] relogio = relogio(horaAtual, modoTexto);
            // The AM/PM flag goes in bits 6 and up, and the hour in the low bits. For 15h in
            // 12-hour mode that is (2 << 6) | 3 = 0x83. In 24-hour mode the flag is 0, so the byte
            // is just the hour.
            return new int[]{(relogio[1] << 6) | relogio[0], minutoAtual % 60, 0};
        }
        if ("minutos".equals(complTipo) && segundos >= 0) {
            // For example, 61 s gives 2 min and 0 s gives 0.
            int minutosTotais = (segundos + 59) / 60; // arredonda para cima
            // 3725 s gives 63 min, which becomes [1, 3, 0]. The hours field is capped at 63.
            return new int[]{Math.min(63, minutosTotais / 60), minutosTotais % 60, 0};
        }
        return metros >= 0 ? distancia(metros) : null;
    }

    private static final int[] SETOR = {0x10, 0x50, 0x20, 0x70, 0x40, 0x80, 0x30, 0x60};

    // Rumo em graus → código do setor (oito setores de 45°, o primeiro centrado no norte)
    public static int direcao(double graus) {
        // Java's % keeps the sign, so -30 stays -30 here.
        double n = graus % 360;
        // This brings the angle into 0..360, then adds half a sector so north's sector starts at
        // 0. For example, -30 becomes 330, then 352.5.
        double simbolo = ((n + 360) % 360 + 22.5) % 360;
        // simbolo is always below 360, so the index is 0..7. For example, 352.5 gives index 7,
        // which is 0x60, and 350° gives index 0, which is 0x10.
        return SETOR[(int) Math.floor(simbolo / 45)];
    }

    public static byte[] bussola(double graus) {
        int setor = direcao(graus);
        return quadro(0x10, 0x11, TELA_BUSSOLA, 0x00, 0x00, 0x00, setor, 0xFF, 0x00, 0x00, 0x00, 0xFF, 0xFF, 0xFF, setor);
    }

    /** Intensidade pela distância: mais forte quanto mais perto; bit baixo marca a última etapa. */
    public static int intensidade(int metros, boolean ultima) {
        // The checks run from nearest to farthest, so 30 m gives 0x30 and anything over 95 m gives
        // 0x00.
        int nivel = metros <= 10 ? 0x50 : metros <= 20 ? 0x40 : metros <= 45 ? 0x30
                : metros <= 70 ? 0x20 : metros <= 95 ? 0x10 : 0x00;
        // For example, 30 m on the last step gives 0x31.
        return ultima ? nivel | 0x01 : nivel;
    }

    /** Converte o maneuver e o modifier das direções em código de manobra (G_*). */
    public static int manobraGoogle(String maneuver, String mod) {
        if (maneuver == null) maneuver = "";
        if (mod == null)      mod = "";
        boolean esq = mod.contains("left");
        boolean dir = mod.contains("right");

        // The order of the checks matters. arrive and depart are decided before any modifier is
        // looked at.
        if (maneuver.equals("arrive")) return esq ? PodProtocolo.G_DESTINO_ESQ
                                   : dir ? PodProtocolo.G_DESTINO_DIR
                                   :       PodProtocolo.G_DESTINO;
        if (maneuver.equals("depart")) return PodProtocolo.G_PARTIDA;
        // This must come before the generic roundabout check, because "exit roundabout" also
        // contains "roundabout".
        if (maneuver.startsWith("exit roundabout") || maneuver.startsWith("exit rotary")) return PodProtocolo.G_ROTATORIA_SAIR_ANTI;
        if (maneuver.contains("roundabout") || maneuver.contains("rotary")) return PodProtocolo.G_ROTATORIA_ANTI;
        // uturn matches only as the exact modifier, and it is checked before left and right.
        if (mod.equals("uturn"))         return PodProtocolo.G_RETORNO_ANTI;
        // A fork with no side falls back to straight ahead.
        if (maneuver.equals("fork"))    return esq ? PodProtocolo.G_BIFURCA_ESQ : dir ? PodProtocolo.G_BIFURCA_DIR : PodProtocolo.G_RETO;
        if (maneuver.equals("merge"))   return esq ? PodProtocolo.G_JUNCAO_ESQ  : dir ? PodProtocolo.G_JUNCAO_DIR  : PodProtocolo.G_JUNCAO;
        if (maneuver.contains("off ramp")) return esq ? PodProtocolo.G_SAIDA_ESQ : dir ? PodProtocolo.G_SAIDA_DIR : PodProtocolo.G_SAIDA;
        if (mod.equals("sharp left"))  return PodProtocolo.G_FORTE_ESQ;
        if (mod.equals("sharp right")) return PodProtocolo.G_FORTE_DIR;
        if (mod.equals("slight left"))  return (maneuver.equals("continue") || maneuver.equals("new name")) ? PodProtocolo.G_MANTER_ESQ : PodProtocolo.G_SUAVE_ESQ;
        if (mod.equals("slight right")) return (maneuver.equals("continue") || maneuver.equals("new name")) ? PodProtocolo.G_MANTER_DIR : PodProtocolo.G_SUAVE_DIR;
        if (mod.equals("left"))         return PodProtocolo.G_ESQ;
        if (mod.equals("right"))        return PodProtocolo.G_DIR;

        // Unknown or null input always ends here. This method never returns G_DESCONHECIDA.
        return PodProtocolo.G_RETO;
    }

    // Código de manobra → ícone do pod; nas rotatórias (43..62) o ícone soma o número da saída
    public static int icone(int code, int exitNumber) {
        // Roundabout codes pick a base by parity. Odd codes start at 10 and even codes start at
        // 49, so code 44 with exit 3 gives 52.
        if (code >= 43 && code <= 62) {
            int base = (code - 43) % 2 == 0 ? 10 : 49;
            // The exit number is clamped to 0..9, so the icon stays inside its block of ten.
            return base + Math.max(0, Math.min(9, exitNumber));
        }
        if (code == 63) return 62;
        if (code == 64) return 63;
        if (code == RUA) return 9;
        // The table covers codes 0..42. Anything outside it, including negatives, gets no icon.
        if (code < 0 || code >= ICONE.length) return 0xFF;
        return ICONE[code];
    }

    // ================= Notificações =================
    /** Resposta do firmware. */
    public static final class Resposta {
        public int tipo;
        /** 0x20: 1 = aceito, 0 = rejeitado. */
        public boolean pinAceito;
        /** 0x03: versão maior do firmware, ou -1 se faltou. */
        public int versaoMaior = -1;
        /** 0x03: versão menor do firmware, ou -1 se faltou. */
        public int versaoMenor = -1;
        /** CRC dos 18 primeiros bytes bate com o que o pod mandou nos 2 últimos. */
        public boolean crcCerto;
    }

    /** Interpreta o que chegou do pod: traz o tipo e o check de CRC. */
    public static Resposta ler(byte[] dados) {
        Resposta r = new Resposta();
        // Empty or null input is reported as type -1 with every other field at its default.
        if (dados == null || dados.length == 0) { r.tipo = -1; return r; }
        r.tipo = dados[0] & 0xFF;
        // Shorter packets leave crcCerto false. Bytes after the 20th are ignored.
        if (dados.length >= TAMANHO) {
            int recebido = ((dados[TAMANHO - 2] & 0xFF) << 8) | (dados[TAMANHO - 1] & 0xFF);
            r.crcCerto = crc16(dados, TAMANHO - 2) == recebido;
        }
        // Resposta ao comando de PIN: o byte 1 traz aceito (1) / rejeitado (0).
        if (r.tipo == TIPO_PIN && dados.length > 1) {
            r.pinAceito = (dados[1] & 0xFF) == 1;
        }
        // Resposta 0x03: os bytes 1 e 2 trazem a versão maior e menor em BCD.
        if (r.tipo == 0x03 && dados.length > 2) {
            // BCD: 0x12 reads as 12. Both version fields keep -1 when fewer than 3 bytes arrive.
            r.versaoMaior = ((dados[1] & 0xF0) >> 4) * 10 + (dados[1] & 0x0F);
            r.versaoMenor = ((dados[2] & 0xF0) >> 4) * 10 + (dados[2] & 0x0F);
        }
        return r;
    }

    // ================= Para a tela (logs) =================
    /** Hex com espaço entre bytes. */
    public static String hex(byte[] dados) {
        StringBuilder sb = new StringBuilder();
        for (byte b : dados) {
            if (sb.length() > 0) sb.append(' ');
            // & 0xFF stops sign extension, so -1 prints as "FF". An empty array gives "".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Escreve sem resposta quando a característica aceita isso (bit 4) ou quando
     * não aceita escrita com resposta (bit 8).
     */
    public static boolean escritaSemResposta(int propriedades) {
        // Bits 0x04 and 0x08 are the standard GATT Write Without Response and Write properties.
        // When neither is set, this still returns true.
        return (propriedades & 4) != 0 || (propriedades & 8) == 0;
    }
}
