package br.com.garvavo.beerota.tripper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Decide e monta, a cada evento, a próxima tela + a linha de baixo do Tripper.
 * Puro: zero Context.
 */
public final class SetaPod {

  /** Distância (m) até a manobra em que a seta da esquina entra. */
  public static final int PERTO_M = 40;
  /** Metros depois do ponto da manobra usados para medir o rumo da saída. */
  static final int DEPOIS_DA_SAIDA_M = 25;

  /** Diferença (graus) entre rumo atual e rumo da saída acima da qual ainda está virando. */
  static final double ALINHADO_GRAUS = 25.0;

  /** Chuva a até esta distância (km) pede atenção. */
  static final double CHUVA_KM = 20.0;

  /** Distância (m) até o alvo em que se considera chegado. */
  static final int CHEGOU_ALVO_M = 40;

  /**
   * Only these hazard types arm the one-time warning; any other avisoTipo resets the hazard state
   * like an absent one.
   */
  static final Set<String> PERIGOS = new HashSet<>(Arrays.asList(
      "obra", "rua_fechada", "interdicao", "acidente", "perigo"));

  // ===== Configuração mandada pela webview (ponte opcoes) =====================
  /** Relógio 12h. */
  public volatile boolean ampm;
  /** Há uma chamada tocando no celular. */
  public volatile boolean tocando;
  /** Seta da esquina pelo rumo real da rua de saída. */
  public volatile boolean esquina = true;
  /** Linha de baixo: "distancia"|"minutos"|... */
  public volatile String linhaBaixo = "minutos";
  /** Bússola na espera em vez da animação parado/carregando. */
  public volatile boolean bussolaSemRota = true;
  /** Pisca de atenção para perigos, clima, chuva e motociclistas. */
  public volatile boolean avisos = true;
  /** Pisca de "reduza" quando há excesso de velocidade. */
  public volatile boolean piscar = true;
  /** Chamadas no LCD. */
  public volatile boolean chamadas = true;
  /** Alvo ativo (NaN/NaN = nenhum). */
  public volatile double alvoLat = Double.NaN;
  /**
   * Only alvoLat is tested for NaN when choosing target mode; semAlvo clears both.
   */
  public volatile double alvoLng = Double.NaN;

  /** Último rumo conhecido (para a bússola na espera). */
  private double ultimoRumo = 0.0;
  /** Rumo da rua de saída da esquina atual; NaN = nenhum. */
  private double rumoSaida = Double.NaN;
  /** Até quando (ms) a seta da curva vale. */
  private long curvaAte = 0L;
  private String perigoTipo = "";
  private int perigoUltDist = -1;

  // Longitude first: a reader that sees the new alvoLat also sees its alvoLng.
  public void alvo(double lat, double lng) { alvoLng = lng; alvoLat = lat; }
  public void semAlvo() { alvoLat = Double.NaN; alvoLng = Double.NaN; }

  /** Fora de rota: bússola ao vivo ou a animação parado / carregando. */
  private byte[] semRota(boolean noite) {
    if (bussolaSemRota) { ultimoModo = "espera"; return PodProtocolo.bussola(ultimoRumo); }
    ultimoModo = "parado";
    return PodProtocolo.carregando(noite);
  }

  /** Último modo decidido (para diagnóstico). */
  public String ultimoModo = "";

  /**
   * Decide a próxima tela, em ordem: chamada, alvo, navegação livre,
   * recálculo, atenção/reduza, seta da esquina, curva em andamento, manobra;
   * sem navegação, a tela de espera.
   */
  public byte[] proximo(Entrada e, long agoraMs, TimeZone tz) {
    // The call screen wins over everything, even with no Entrada, and leaves the warning state
    // untouched.
    if (chamadas && tocando) {
      ultimoModo = "chamada";
      return PodProtocolo.chamada();
    }
    // Target mode needs free driving without an active route, a known position and a set target;
    // warnings are dropped so none fire on return.
    if (e != null && !e.ativo && e.livre && e.temPos && !Double.isNaN(alvoLat)) {
      esquecerAvisos();
      ultimoModo = "alvo";
      return apontar(e);
    }
    // Heading is kept only while driving, so the waiting compass shows the last real heading.
    if (e != null && (e.ativo || e.livre)) ultimoRumo = e.rumo;
    // No route and not free: a stale exit heading must not revive rule 2 later.
    if (e == null || (!e.ativo && !e.livre)) {
      rumoSaida = Double.NaN;
      esquecerAvisos();
      return semRota(e != null && e.noite);
    }
    if (!e.ativo) {
      esquecerAvisos();
      if (!bussolaSemRota) return semRota(e.noite);
      ultimoModo = "livre";
      return PodProtocolo.bussola(e.rumo);
    }
    // Recalculation returns before verAvisos, so no new warning is armed while the route is
    // changing.
    if (e.recalculando) {
      ultimoModo = "recalculando";
      rumoSaida = Double.NaN; // rota muda: a curva antiga não vale
      return manobra(e, tz, true);
    }

    // Arrive, depart, straight or a missing modifier count as no turn, so the corner arrow and the
    // 150 m quiet zone don't apply.
    boolean manobra = !e.tipo.equals("arrive") && !e.tipo.equals("depart")
        && !e.mod.equals("straight") && !e.mod.isEmpty();
    boolean rotatoria = e.tipo.contains("roundabout") || e.tipo.contains("rotary");
    // Runs on every event even when the flash is then suppressed; a request waits here up to
    // ATENCAO_VALIDA_MS.
    verAvisos(e, agoraMs);

    // Atenção e reduza só fora de uma curva e longe de uma manobra.
    if ((!esquina || Double.isNaN(rumoSaida) || agoraMs >= curvaAte)
        && (!manobra || e.ateManobra < 0 || e.ateManobra > ESPERA_CURVA_M)) {
      if (atencaoPedida >= 0) {
        // A request older than 20 s is dropped instead of flashing late: asked at 0, first checked
        // at 25000, it is discarded.
        if (agoraMs - atencaoPedida <= ATENCAO_VALIDA_MS) atencaoAte = agoraMs + ATENCAO_MS;
        atencaoPedida = -1;
      }
      if (agoraMs < atencaoAte) {
        ultimoModo = "atencao";
        return PodProtocolo.atencao();
      }
      // Blinks by wall clock: agoraMs 4500 gives second 4 (even) and shows reduza; 5500 shows the
      // normal screen.
      if (piscar && e.excesso && agoraMs / 1000 % 2 == 0) {
        ultimoModo = "reduza";
        return PodProtocolo.atencao();
      }
    }

    // 1) Perto da esquina: seta pelo rumo real da rua de saída.
    if (esquina && manobra && !rotatoria && e.ateManobra >= 0 && e.ateManobra <= PERTO_M) {
      // Without a position the rider is taken to be at the line start; a + ateManobra is the
      // maneuver point along the line.
      double a = e.temPos ? inicioNaLinha(e.linha, e.lat, e.lng) : 0;
      double novo = rumoDaSaida(e.linha, a + e.ateManobra);
      // NaN when the line ends before maneuver + 25 m; then the Google maneuver is shown.
      if (!Double.isNaN(novo)) {
        rumoSaida = novo;
        // Each event near the corner renews the 8 s window used by rule 2 and by the attention
        // gate.
        curvaAte = agoraMs + CURVA_MAX_MS;
        ultimoModo = "esquina";
        // Under 20° of turn iconeDaRua gives -1 and the Google icon is used.
        int plano = iconeDaRua(relativo(novo, e.rumo));
        return manobra(e, plano < 0 ? iconeDaManobra(e) : plano,
            Math.max(0, e.ateManobra), false, tz);
      }
    }

    // 2) Ainda virando: mantém a seta da curva até alinhar ou expirar.
    if (esquina && !Double.isNaN(rumoSaida) && agoraMs < curvaAte
        && e.vel > 3 && Math.abs(relativo(rumoSaida, e.rumo)) > ALINHADO_GRAUS) {
      // Reached only while speed is above 3 and the heading is still more than 25° off the exit.
      ultimoModo = "virando";
      int plano = iconeDaRua(relativo(rumoSaida, e.rumo));
      return manobra(e, plano < 0 ? iconeDaManobra(e) : plano, 0, false, tz);
    }
    // Once aligned, slow or expired, the exit heading is dropped so rule 2 cannot come back for
    // this corner.
    rumoSaida = Double.NaN;

    // 3) Manobra do Google.
    ultimoModo = "manobra";
    return manobra(e, tz, false);
  }

  /** Aponta para o alvo; perto dele mostra o ícone de chegada. */
  private byte[] apontar(Entrada e) {
    int m = (int) Math.round(metros(e.lat, e.lng, alvoLat, alvoLng));
    int plano;
    if (m <= PERTO_M) plano = 60;
    else {
      int p = iconeDaRua(relativo(rumoEntre(e.lat, e.lng, alvoLat, alvoLng), e.rumo));
      // Under 20° toward the target a fixed icon replaces the turn arrow.
      plano = p >= 0 ? p : PodProtocolo.icone(PodProtocolo.G_RETO, 0);
    }
    return PodProtocolo.manobra(plano, m, -1, null, false, e.noite);
  }

  /**
   * Giro relativo (graus, negativo = esquerda) → ícone da seta mais próxima;
   * -1 quando o giro é pequeno demais.
   */
  public static int iconeDaRua(double giro) {
    // Bands: 20–55°, 55–125°, 125–165°, then 165° or more is one icon for either side; -90 gives
    // G_ESQ, 30 gives G_SUAVE_DIR.
    double g = Math.abs(giro);
    boolean esquerda = giro < 0;
    if (g < 20) return -1;
    int k = g < 55 ? (esquerda ? PodProtocolo.G_SUAVE_ESQ : PodProtocolo.G_SUAVE_DIR)
        : g < 125 ? (esquerda ? PodProtocolo.G_ESQ : PodProtocolo.G_DIR)
        : g < 165 ? (esquerda ? PodProtocolo.G_FORTE_ESQ : PodProtocolo.G_FORTE_DIR)
        : PodProtocolo.G_RETORNO_ANTI; // ~180°: meia-volta
    return PodProtocolo.icone(k, 0);
  }

  private static int iconeDaManobra(Entrada e) {
    int g = PodProtocolo.manobraGoogle(e.tipo, e.mod);
    return PodProtocolo.icone(g, e.saidaRotatoria);
  }

  // ===== Avisos ==============================================================

  /** Duração do pisca de atenção. */
  static final long ATENCAO_MS = 3000;
  /** Por quanto tempo um pedido de atenção ainda vale. */
  static final long ATENCAO_VALIDA_MS = 20000;

  private boolean chuvaVista;
  private boolean climaVisto;
  private boolean perigoVisto;
  /** Selos de motociclistas já avisados. */
  private final Set<String> motoVistos = new HashSet<>();
  /** Quando (ms) foi pedida atenção; -1 não pediu. */
  private long atencaoPedida = -1, atencaoAte = 0;

  /** Duração máxima da seta da curva. */
  static final long CURVA_MAX_MS = 8000;

  /** Até esta distância (m) da manobra não há atenção nem reduza. */
  static final int ESPERA_CURVA_M = 150;

  private void verAvisos(Entrada e, long agoraMs) {
    // Perigo: avisa uma vez ao chegar a distFalar; rearma com outro tipo ou
    // quando a distância salta mais de 100 m (nova ocorrência).
    if (e.avisoTipo != null && PERIGOS.contains(e.avisoTipo) && e.avisoDist >= 0) {
      // A jump of more than 100 m means a new occurrence: last 80 m, now 250 m rearms.
      if (!e.avisoTipo.equals(perigoTipo)
          || (perigoUltDist >= 0 && e.avisoDist > perigoUltDist + 100)) {
        perigoTipo = e.avisoTipo; perigoVisto = false; // outro obstáculo
      }
      perigoUltDist = e.avisoDist;
      if (!perigoVisto) {
        if (e.avisoDist <= distFalar(e.vel)) { perigoVisto = true; pedirAtencao(agoraMs); }
      }
    } else {
      // No hazard, or an unlisted type, resets so the same hazard reappearing later warns again.
      perigoTipo = ""; perigoUltDist = -1; perigoVisto = false;
    }
    // Clima: avisa quando aparece; rearma quando some.
    if (e.temClima && !climaVisto) { climaVisto = true; pedirAtencao(agoraMs); }
    if (!e.temClima) climaVisto = false;
    // Chuva forte por perto: uma vez.
    if (!chuvaVista && e.chuvaNivel >= 2
        && e.chuvaKm >= 0 && e.chuvaKm <= CHUVA_KM) {
      chuvaVista = true; pedirAtencao(agoraMs);
    }
    // Motociclista: um selo nunca visto = um aviso.
    if (e.motoSelos != null) for (String m : e.motoSelos)
      if (m != null && !m.isEmpty() && motoVistos.add(m)) pedirAtencao(agoraMs);
  }

  /** Arma o pedido de atenção. Respeita a config. */
  private void pedirAtencao(long agoraMs) {
    // Only one pending request at a time; later ones merge into it. With avisos off nothing is
    // armed, but the callers still mark the warning as seen.
    if (avisos && atencaoPedida < 0) atencaoPedida = agoraMs;
  }

  /**
   * Runs when leaving the route or entering target mode; every warning can fire again afterwards.
   */
  private void esquecerAvisos() {
    perigoTipo = ""; perigoUltDist = -1;
    chuvaVista = false; climaVisto = false; perigoVisto = false;
    atencaoPedida = -1; atencaoAte = 0; motoVistos.clear();
  }

  /** Quando falar do perigo: ~13 s de rolamento, limitado a 150–400 m.
   *  Até 10 km/h usa 11 m/s. */
  static int distFalar(int velKmh) {
    // 60 km/h → 16.7 m/s × 13 = 217 m; 120 km/h → 433, capped at 400; at 10 km/h or less 11 × 13 =
    // 143 → 150.
    double v = velKmh > 10 ? velKmh / 3.6 : 11.0;
    return (int) Math.round(Math.max(150, Math.min(400, v * 13)));
  }

  private byte[] manobra(Entrada e, TimeZone tz, boolean atrasado) {
    // A negative (unknown) maneuver distance is shown as 0.
    return manobra(e, iconeDaManobra(e), Math.max(0, e.ateManobra), atrasado, tz);
  }

  private byte[] manobra(Entrada e, int plano, int restarM, boolean atrasado) {
    return manobra(e, plano, restarM, atrasado, null);
  }

  /** Variante com seta+distância explícitas. */
  private byte[] manobra(Entrada e, int plano, int restarM, boolean atrasado, TimeZone tz) {
    int iconeDepois = e.temDepois ? PodProtocolo.icone(
        PodProtocolo.manobraGoogle(e.depoisTipo, e.depoisMod), 0) : -1;
    int hh = -1, mm = -1;
    // chegadaMs 0 leaves hour and minute at -1; a null tz uses the device zone.
    if (e.chegadaMs > 0) {
      Calendar c = Calendar.getInstance(tz != null ? tz : TimeZone.getDefault());
      c.setTimeInMillis(e.chegadaMs);
      hh = c.get(Calendar.HOUR_OF_DAY);
      mm = c.get(Calendar.MINUTE);
    }
    String lb = baixoSemRepetir(linhaBaixo, e.restanteM, restarM);
    return PodProtocolo.manobra(plano, restarM, iconeDepois,
        PodProtocolo.linhaDeBaixo(lb, e.restanteM, e.restanteS, hh, mm, ampm), atrasado, e.noite);
  }

  /** Modo distância repetiria a distância da manobra: nesse caso vira minutos. */
  static String baixoSemRepetir(String lb, int restanteM, int mManobra) {
    // restanteM 520 with the maneuver at 500 differ by 20 < 30, so minutes are shown; an unknown
    // restanteM (-1) keeps the mode.
    return "distancia".equals(lb) && restanteM >= 0 && Math.abs(restanteM - mManobra) < 30
        ? "minutos" : lb;
  }

  /** Distância aproximada (m) entre dois pontos (projeção plana local). */
  static double metros(double lat1, double lng1, double lat2, double lng2) {
    // Flat projection, about 111320 m per degree, with longitude scaled by the cosine of the mean
    // latitude; 0.001° of latitude ≈ 111 m. Good only for short spans.
    return Math.hypot((lng2 - lng1) * 111320.0 * Math.cos(Math.toRadians((lat1 + lat2) / 2.0)),
        (lat2 - lat1) * 111320.0);
  }

  /** Rumo (0–360, 0 = norte) de um ponto para outro. */
  public static double rumoEntre(double lat1, double lng1, double lat2, double lng2) {
    // atan2(east, north) puts 0 at north and 90 at east; +360 and % 360 map the result into [0,
    // 360).
    return (Math.toDegrees(Math.atan2(
        (lng2 - lng1) * 111320.0 * Math.cos(Math.toRadians((lat1 + lat2) / 2.0)),
        (lat2 - lat1) * 111320.0)) + 360.0) % 360.0;
  }

  /** Ponto a {@code dist} metros do início da linha (lat,lng,lat,lng,...); null se além do fim. */
  static double[] pontoNaLinha(double[] linha, double dist) {
    if (linha == null || linha.length < 4) return null;
    double andado = 0.0;
    for (int i = 2; i + 1 < linha.length; i += 2) {
      double lat1 = linha[i - 2], lng1 = linha[i - 1];
      double lat2 = linha[i], lng2 = linha[i + 1];
      double seg = metros(lat1, lng1, lat2, lng2);
      // seg > 0 skips repeated points, which would divide by zero.
      if (andado + seg >= dist && seg > 0.0) {
        double t = (dist - andado) / seg;
        return new double[]{lat1 + (lat2 - lat1) * t, lng1 + (lng2 - lng1) * t};
      }
      andado += seg;
    }
    return null;
  }

  /** Rumo da rua de saída, medido entre {@code dist} e {@code dist} + DEPOIS_DA_SAIDA_M. */
  public static double rumoDaSaida(double[] linha, double dist) {
    double[] a = pontoNaLinha(linha, Math.max(0.0, dist));
    double[] b = pontoNaLinha(linha, Math.max(0.0, dist) + DEPOIS_DA_SAIDA_M);
    if (a != null && b != null) return rumoEntre(a[0], a[1], b[0], b[1]);
    return Double.NaN;
  }

  /** Distância ao longo da linha até a projeção mais próxima de (lat,lng). */
  static double inicioNaLinha(double[] linha, double lat, double lng) {
    if (linha == null || linha.length < 4) return 0.0;
    // Positions are taken relative to (lat,lng), so the rider sits at the origin and t is the
    // clamped projection onto each segment.
    double cos = Math.cos(Math.toRadians(lat));
    double melhor = Double.MAX_VALUE;
    double achado = 0.0;
    double andado = 0.0;
    for (int i = 2; i + 1 < linha.length; i += 2) {
      double ax = (linha[i - 1] - lng) * 111320.0 * cos;
      double ay = (linha[i - 2] - lat) * 111320.0;
      double dx = (linha[i + 1] - lng) * 111320.0 * cos - ax;
      double dy = (linha[i] - lat) * 111320.0 - ay;
      double q = dx * dx + dy * dy;
      double seg = Math.sqrt(q);
      double t = q > 0.0 ? Math.max(0.0, Math.min(1.0, -(ax * dx + ay * dy) / q)) : 0.0;
      double dist = Math.hypot(ax + dx * t, ay + dy * t);
      // Strict < keeps the earliest segment when two are equally close.
      if (dist < melhor) {
        achado = andado + t * seg;
        melhor = dist;
      }
      andado += seg;
    }
    return achado;
  }

  /** Diferença de rumos em (-180, 180]. */
  public static double relativo(double a, double b) {
    // relativo(10, 350) = 20 and relativo(350, 10) = -20; an exact -180 is reported as 180.
    double d = ((a - b) % 360.0 + 540.0) % 360.0 - 180.0;
    return d == -180.0 ? 180.0 : d;
  }

  /** Entrada da decisão, preenchida a cada evento. */
  public static final class Entrada {
    public boolean ativo, livre, temPos, recalculando, excesso;
    public double lat, lng;
    public int vel;
    /**
     * -1 here and in the distances and counts below means unknown.
     */
    public int ateManobra = -1;
    public String tipo = "", mod = "";
    public boolean noite;
    public boolean temDepois;
    public String depoisTipo = "", depoisMod = "";
    public int restanteM = -1, restanteS = -1;
    /** ms epoch; 0 = sem. */
    public long chegadaMs;
    public double rumo;
    public double[] linha = new double[0];
    public String avisoTipo = ""; public int avisoDist = -1;
    public int chuvaNivel; public double chuvaKm = -1;
    public boolean temClima;
    public String[] motoSelos = new String[0];
    public int saidaRotatoria;
  }
}
