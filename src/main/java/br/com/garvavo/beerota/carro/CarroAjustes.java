/*
 * Holds the car display's settings as static volatile fields that any thread can read, while
 * traffic and relief are kept in the "beerota_carro" SharedPreferences. Settings from the phone
 * arrive through pedir, which stores the value and then calls the aoAjuste listener when one is
 * set.
 */
package br.com.garvavo.beerota.carro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ajustes que a tela do celular manda ao display do carro NA HORA. Trânsito e relevo ficam
 * gravados nas preferências; os demais vivem em memória.
 */
public final class CarroAjustes {

    public static volatile boolean sons = true;
    public static volatile boolean radar = true;
    public static volatile String mapa = "auto";
    public static volatile boolean voz = true;
    public static volatile boolean lombadas = false;
    /**
     * Receives the key and the raw value after a change; when null, no one is told.
     */
    public static volatile java.util.function.BiConsumer<String, Object> aoAjuste;

    private CarroAjustes() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("beerota_carro", Context.MODE_PRIVATE);
    }

    public static boolean transito(Context c) { return prefs(c).getBoolean("transito", true); }

    public static boolean relevo(Context c) { return prefs(c).getBoolean("relevo", true); }
    public static void definirRelevo(Context c, boolean v) {
        // apply() writes to disk asynchronously, but the new value is readable through prefs at
        // once.
        prefs(c).edit().putBoolean("relevo", v).apply();
    }

    public static void definirTransito(Context c, boolean v) {
        prefs(c).edit().putBoolean("transito", v).apply();
    }

    public static void pedir(Context c, String chave, Object valor) {
        switch (chave) {
            // Only a Boolean true switches on; null, the string "true" or any other object switch
            // off.
            case "sons": sons = Boolean.TRUE.equals(valor); break;
            case "radar": radar = Boolean.TRUE.equals(valor); break;
            // String.valueOf turns a null value into the text "null".
            case "mapa": mapa = String.valueOf(valor); break;
            case "voz": voz = Boolean.TRUE.equals(valor); break;
            case "lombadas": lombadas = Boolean.TRUE.equals(valor); break;
            // Relief is saved and then announced to the listener, unlike traffic.
            case "relevo": definirRelevo(c, Boolean.TRUE.equals(valor)); break;
            case "transito": definirTransito(c, Boolean.TRUE.equals(valor)); return; // só grava, sem avisar
            default: return; // chave desconhecida não muda nada
        }
        // Reading the listener into a local first means a listener set to null between the check
        // and the call cannot cause a NullPointerException.
        java.util.function.BiConsumer<String, Object> avisar = aoAjuste;
        if (avisar != null) avisar.accept(chave, valor);
    }
}
