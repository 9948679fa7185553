/*
 * Speaks navigation prompts through one process-wide instance, either by playing a supplied MP3 or
 * with Android TextToSpeech. falar decides whether to cut the current phrase or hold the newest
 * one. dizer takes transient ducking audio focus and starts the phrase under a numbered id.
 * terminou runs when a phrase ends and plays a held phrase if it is still fresh, or else releases
 * focus 1.5 s later. Text that arrives before the engine is ready waits in pendente. Callbacks
 * from the engine and the player take the instance lock too.
 */
package br.com.garvavo.beerota.carro;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public final class VozNavegacao {
    public static synchronized VozNavegacao de(Context ctx) {
        // Stores the application context, so the singleton keeps no Activity alive.
        if (instancia == null) instancia = new VozNavegacao(ctx.getApplicationContext());
        return instancia;
    }
    private static VozNavegacao instancia;

    /**
     * Holding focus this long after a phrase lets back-to-back prompts keep other audio ducked
     * instead of bouncing its volume.
     */
    static final long SEGURAR_MS = 1500;

    /**
     * A held phrase that has waited longer than this is dropped when the current phrase ends.
     */
    static final long PENDENTE_VALE_MS = 8_000;

    /**
     * Once a phrase has run this long, a new one interrupts it as if it were stuck.
     */
    static final long FRASE_PRESA_MS = 12_000;

    private final Context ctx;
    private final AudioManager audio;
    private TextToSpeech tts;
    private boolean pronta = false;
    private boolean falhou = false;
    private String idiomaPtBr = "?";
    /**
     * Only the latest text is kept; a newer one overwrites it.
     */
    private String pendente = null;

    /**
     * Each phrase gets the id "beerota-" plus this counter. terminou ignores any id except the
     * latest, so a phrase cut off by a newer one cannot clear the newer one's state.
     */
    private int numero = 0;
    private String esperando = null;

    private String esperandoAudio = null;
    private MediaPlayer tocador = null;
    private long esperandoDesde = 0;
    private long comecouEm = 0;
    private final Handler principal = new Handler(Looper.getMainLooper());
    /**
     * Covers MP3 playback, which tts.isSpeaking cannot see.
     */
    private boolean ocupada = false;
    private final Runnable soltarDepois = () -> { synchronized (this) { soltarFoco(); } };
    private boolean comFoco = false;
    private AudioFocusRequest foco;

    private VozNavegacao(Context ctx) {
        this.ctx = ctx;
        this.audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    private synchronized void iniciar() {
        // After one failure the engine is never created again.
        if (tts != null || falhou) return;
        try {
            tts = new TextToSpeech(ctx, status -> {
                synchronized (VozNavegacao.this) {
                    if (status != TextToSpeech.SUCCESS) {
                        falhou = true;
                        tts = null;
                        CarroDiag.registrar("voz: o motor de voz do Android não iniciou ("
                                + status + ")");
                        return;
                    }
                    int r = tts.setLanguage(new Locale("pt", "BR"));
                    boolean ok = r != TextToSpeech.LANG_MISSING_DATA
                            && r != TextToSpeech.LANG_NOT_SUPPORTED;
                    idiomaPtBr = ok ? "sim" : "não";
                    // If pt-BR data is missing or unsupported, the device default language is
                    // used, and idiomaPtBr records "não".
                    if (!ok) tts.setLanguage(Locale.getDefault());
                    tts.setSpeechRate(1.05f);
                    tts.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String id) {}
                        @Override
                        public void onDone(String id) { terminou(id); }
                        @Override
                        public void onError(String id) { terminou(id); }
                    });
                    pronta = true;
                    CarroDiag.registrar("voz: motor pronto (português do Brasil: " + idiomaPtBr + ")");
                    // Text queued before initialization finished is spoken as soon as the engine
                    // becomes ready.
                    if (pendente != null) {
                        String s = pendente;
                        pendente = null;
                        dizer(s);
                    }
                }
            });
        } catch (Exception e) {
            falhou = true;
            tts = null;
        }
    }

    public void falar(String texto) { falar(texto, false, null); }

    public void falar(String texto, boolean prioridade) { falar(texto, prioridade, null); }

    /**
     * Returns null for empty input, undecodable input or 100 bytes or fewer. Such audio falls back
     * to TextToSpeech in dizer.
     */
    static byte[] mp3(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        try {
            byte[] b = Base64.decode(base64, Base64.DEFAULT);
            return (b == null || b.length <= 100) ? null : b;
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void falar(String texto, boolean prioridade, String audioMp3Base64) {
        if (texto == null || texto.trim().isEmpty()) return;
        iniciar();
        // Without a ready engine and without audio, the text waits. With audio it goes ahead,
        // because MP3 playback does not need the engine.
        if (!pronta && audioMp3Base64 == null) { pendente = texto; return; }

        long agora = System.currentTimeMillis();
        boolean falando = ocupada;
        if (!falando) {
            try {
                falando = tts != null && pronta && tts.isSpeaking();
            } catch (Exception ignored) {}
        }
        // For example, a non-priority phrase arriving 3 s into another is held, replacing any
        // earlier held one. A priority phrase, or any phrase arriving 12 s or more after the
        // current one started, interrupts.
        if (deveEsperar(falando, prioridade, agora - comecouEm)) {
            esperando = texto;
            esperandoAudio = audioMp3Base64;
            esperandoDesde = agora;
        } else {
            esperando = null;
            esperandoAudio = null;
            // Stops any MP3 before the new phrase. TextToSpeech output is replaced by QUEUE_FLUSH
            // instead.
            pararTocador();
            dizer(texto, audioMp3Base64);
        }
    }

    private void pararTocador() {
        MediaPlayer p = tocador;
        tocador = null;
        if (p == null) return;
        try { p.stop(); } catch (Exception ignored) {}
        try { p.release(); } catch (Exception ignored) {}
    }

    private boolean tocar(byte[] mp3) {
        try {
            // One fixed cache file is overwritten for every clip.
            File f = new File(ctx.getCacheDir(), "voz-navegacao.mp3");
            try (FileOutputStream out = new FileOutputStream(f)) { out.write(mp3); }
            final MediaPlayer p = new MediaPlayer();
            // Stored at once, so pararTocador in the catch also releases a player that failed.
            tocador = p;
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            p.setDataSource(f.getAbsolutePath());
            // dizer has already incremented numero, so this id matches what terminou expects.
            final String fim = "beerota-" + numero;
            p.setOnCompletionListener(mp -> {
                synchronized (VozNavegacao.this) {
                    // The player is released only if it is still the current one, because
                    // pararTocador may already have released it.
                    if (tocador == mp) { tocador = null; mp.release(); }
                }
                terminou(fim);
            });
            p.setOnErrorListener((mp, w, x) -> {
                synchronized (VozNavegacao.this) {
                    if (tocador == mp) { tocador = null; mp.release(); }
                }
                terminou(fim);
                return true;
            });
            p.prepare();
            p.start();
            return true;
        } catch (Exception e) {
            CarroDiag.registrar("voz: o MP3 da voz escolhida não tocou ("
                    + e.getClass().getSimpleName() + "); fiquei calada");
            pararTocador();
            return false;
        }
    }

    private void dizer(String texto) { dizer(texto, null); }

    private void dizer(String texto, String audioMp3Base64) {
        byte[] mp3 = mp3(audioMp3Base64);
        if (mp3 != null) {
            // Cuts off a TextToSpeech phrase so the two outputs do not overlap.
            try { if (tts != null && pronta && tts.isSpeaking()) tts.stop(); } catch (Exception ignored) {}
            principal.removeCallbacks(soltarDepois);
            pegarFoco();
            comecouEm = System.currentTimeMillis();
            ocupada = true;
            numero++;
            // When playback fails, the phrase is not retried with TextToSpeech; the busy flag and
            // audio focus are simply released.
            if (!tocar(mp3)) {
                ocupada = false;
                soltarFoco();
            }
            return;
        }
        // Without an engine, the text becomes pending and focus is released.
        if (!pronta || tts == null) { pendente = texto; soltarFoco(); return; }
        try {
            principal.removeCallbacks(soltarDepois);
            pegarFoco();
            comecouEm = System.currentTimeMillis();
            ocupada = true;
            String id = "beerota-" + (++numero);
            tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, id);
        } catch (Exception e) { soltarFoco(); }
    }

    private synchronized void terminou(String id) {
        // Callbacks from superseded phrases are ignored.
        if (!("beerota-" + numero).equals(id)) return;
        ocupada = false;
        String s = esperando;
        String mp3 = esperandoAudio;
        esperando = null;
        esperandoAudio = null;
        // A fresh held phrase starts right away and keeps focus. Otherwise focus is released after
        // SEGURAR_MS.
        if (s != null && pendenteVale(esperandoDesde, System.currentTimeMillis())) {
            dizer(s, mp3);
            return;
        }
        principal.removeCallbacks(soltarDepois);
        principal.postDelayed(soltarDepois, SEGURAR_MS);
    }

    /**
     * Discards pending and held text, stops both outputs and releases focus at once.
     */
    public synchronized void calar() {
        pendente = null;
        esperando = null;
        esperandoAudio = null;
        ocupada = false;
        pararTocador();
        try {
            if (tts != null && pronta) tts.stop();
        } catch (Exception ignored) {}
        soltarFoco();
    }

    public synchronized String[] estado() {
        iniciar();
        // Also starts the engine. Returns ready, pt-BR available and failed, each as "sim" or
        // "não".
        return new String[]{ pronta ? "sim" : "não", idiomaPtBr, falhou ? "sim" : "não" };
    }

    private void pegarFoco() {
        // comFoco prevents repeated requests. On newer platforms the one request object is reused
        // so abandonAudioFocusRequest matches it.
        if (audio == null || comFoco) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (foco == null) {
                    foco = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                            .build();
                }
                audio.requestAudioFocus(foco);
            } else {
                audio.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
            comFoco = true;
        } catch (Exception ignored) {}
    }

    private void soltarFoco() {
        if (audio == null) return;
        // Cleared before the call, so a throwing abandon still lets the next phrase request focus
        // again.
        comFoco = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (foco != null) audio.abandonAudioFocusRequest(foco);
            } else {
                audio.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {}
    }

    static boolean deveEsperar(boolean falando, boolean prioridade, long falandoHa) {
        // For example, speaking, not priority and 5000 ms in gives true, while 12000 ms gives
        // false.
        return falando && !prioridade && falandoHa < FRASE_PRESA_MS;
    }

    static boolean pendenteVale(long esperandoDesde, long agora) {
        // The bound is inclusive: exactly 8000 ms of waiting still counts as valid.
        return agora - esperandoDesde <= PENDENTE_VALE_MS;
    }
}
