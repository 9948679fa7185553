package br.com.garvavo.beerota.carro;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;

/** Navegações grátis no carro: com internet, o servidor autoriza e conta cada navegação; sem
 *  internet, vale a contagem guardada no aparelho, e o servidor fica sabendo depois. Vale sempre
 *  o maior número conhecido (app ou carro), com no máximo 3 navegações grátis no total. */
final class NavGratisNoCarro {

    /**
     * All values live in one private preferences file, opened through the application context so
     * any Context reaches the same file.
     */
    private static final String PREFS = "beerota_carro_conta";

    private NavGratisNoCarro() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** O app do celular mandou os dados da conta ligada; o carro guarda. */
    static void guardarDoApp(Context c, JSONObject val) {
        SharedPreferences p = prefs(c);
        SharedPreferences.Editor ed = p.edit()
            .putString("token", val.optString("token", ""));
        // Só guarda a chave do aparelho se o formato for válido.
        String ap = val.optString("aparelho", "");
        // Accepts only 8 to 100 letters, digits, dots, underscores or hyphens. Otherwise the
        // editor leaves any previously stored key untouched.
        if (ap.matches("[A-Za-z0-9._-]{8,100}")) ed.putString("aparelho", ap);
        // The app's count is capped at 3 and never lowered. With 2 stored, an app value of 1 keeps
        // 2 and an app value of 7 stores 3.
        int usos = Math.min(3, val.optInt("usos", 0));
        ed.putInt("usosApp", Math.max(p.getInt("usosApp", 0), usos));
        // O estado PRO só muda se o app mandou.
        if (val.has("pro")) ed.putBoolean("pro", val.optBoolean("pro", false));
        ed.apply();
    }

    /** O token da conta se o app já entregou; null se ainda não entregou. */
    static String tokenGuardado(Context c) {
        SharedPreferences p = prefs(c);
        // contains() separates "never delivered" (null) from an empty token delivered by the app,
        // which comes back as "".
        return p.contains("token") ? p.getString("token", "") : null;
    }

    /** A chave do aparelho: a mesma do app (mandada pela conta), ou o ANDROID_ID. */
    static String aparelho(Context c) {
        String g = prefs(c).getString("aparelho", "");
        // A stored key from the app wins over ANDROID_ID. Any failure reading ANDROID_ID yields ""
        // instead of throwing.
        if (!g.isEmpty()) return g;
        try {
            String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id != null ? id : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** As navegações já usadas que o carro conhece, juntando o número do app e o do carro. */
    static int usosLocais(Context c) {
        SharedPreferences p = prefs(c);
        return GratisNoCarro.usosConhecidos(p.getInt("usosApp", 0), p.getInt("usosCarro", 0));
    }

    private static String corpo(Context c, String token, int usados) throws Exception {
        JSONObject o = new JSONObject().put("aparelho", aparelho(c));
        if (token != null) o.put("token", token);
        // A negative count leaves "usos" out of the body. Start and count calls pass -1, and only
        // the sync sends a number.
        if (usados >= 0) o.put("usos", usados);
        return o.toString();
    }

    /** Guarda o que o servidor respondeu: se esse beerota é PRO e, sem PRO, as navegações usadas. */
    private static void lembrar(Context c, String corpoResposta) {
        try {
            // An unparsable reply throws here and is swallowed, so nothing is stored.
            JSONObject o = new JSONObject(corpoResposta);
            // "pro" is always rewritten, and becomes false when the reply lacks it.
            SharedPreferences.Editor ed = prefs(c).edit().putBoolean("pro", o.optBoolean("pro", false));
            // Sem PRO, o usosCarro fica com o maior número conhecido.
            if (!o.optBoolean("pro", false) && o.has("usos")) {
                // This is the same cap-and-max rule as for the app count, so the car count never
                // goes down from a server reply.
                int u = Math.min(3, o.optInt("usos", 0));
                ed.putInt("usosCarro", Math.max(prefs(c).getInt("usosCarro", 0), u));
            }
            ed.apply();
        } catch (Exception ignored) {}
    }

    /** Se houve navegação contada só no celular, manda agora ao servidor o número de usos
     *  conhecido. Não conta de novo: é o mesmo número de antes. */
    private static void sincronizarPendente(Context c, boolean conta) {
        if (!prefs(c).getBoolean("pendente", false)) return;
        try {
            lembrar(c, ApiDoCarro.pedir(c, "POST", (conta ? "/eu" : "/carro") + "/nav-gratis/sincronizar",
                corpo(c, null, usosLocais(c)), 6000, conta));
            // The pending flag is cleared only after the request returned without throwing. On
            // failure it stays set, so the next start retries the sync.
            prefs(c).edit().putBoolean("pendente", false).apply();
        } catch (Exception e) {
            CarroDiag.registrar("grátis no carro: a sincronização fica para depois (" + e.getMessage() + ")");
        }
    }

    /** Uma navegação autorizada no carro. */
    static final class Vez {
        boolean comLogin;
        boolean pro;
        boolean semRede;
        String token = "";
        int restantes = -1;
    }

    /** Autoriza a navegação pelo servidor. Com internet, vale a resposta do servidor. Sem internet,
     *  o carro consulta a contagem local. Devolve null quando as navegações grátis acabaram. */
    static Vez iniciar(Context c) {
        // Com conta ligada tenta primeiro pela conta; se o servidor não aceita o login, tenta uma
        // vez pelo aparelho.
        boolean conta = !ApiDoCarro.token(c).isEmpty();
        sincronizarPendente(c, conta);
        // If no attempt produces an answer, the offline rules below apply.
        GratisNoCarro.Resposta r = GratisNoCarro.Resposta.SEM_REDE;
        String resp = null;
        // There are at most two attempts. The second runs only when the account attempt got
        // SEM_LOGIN, and it goes through the device path.
        for (int tent = 0; tent < 2; tent++) {
            try {
                resp = ApiDoCarro.pedir(c, "POST", (conta ? "/eu" : "/carro") + "/nav-gratis/iniciar",
                    corpo(c, null, -1), 8000, conta);
                r = GratisNoCarro.Resposta.NAVEGA;
            } catch (ApiDoCarro.Erro e) {
                r = GratisNoCarro.doIniciar(e.status, e.codigo);
            } catch (Exception e) {
                r = GratisNoCarro.Resposta.SEM_REDE;
            }
            if (r != GratisNoCarro.Resposta.SEM_LOGIN || !conta) break;
            conta = false;
        }
        CarroDiag.registrar("grátis no carro: " + r + (conta ? " (conta)" : " (aparelho)"));
        if (r == GratisNoCarro.Resposta.ACABOU) {
            // Pins the car count at 3 and clears PRO, so later offline starts also refuse.
            prefs(c).edit().putInt("usosCarro", 3).putBoolean("pro", false).apply();
            return null;
        }
        Vez v = new Vez();
        v.comLogin = conta;
        if (r == GratisNoCarro.Resposta.NAVEGA && resp != null) {
            lembrar(c, resp);
            try {
                JSONObject o = new JSONObject(resp);
                v.pro = o.optBoolean("pro", false);
                v.token = o.optString("token", "");
                v.restantes = o.optInt("restantes", -1);
            } catch (Exception ignored) {}
            return v;
        }
        // Sem resposta do servidor: só vale se a contagem local ainda tem a navegação.
        if (!GratisNoCarro.podeSemRede(prefs(c).getBoolean("pro", false), usosLocais(c))) return null;
        v.semRede = true;
        v.pro = prefs(c).getBoolean("pro", false);
        // Sem internet, o que resta vem da contagem local.
        v.restantes = Math.max(0, 3 - usosLocais(c));
        return v;
    }

    /** Conta uma navegação grátis (sem PRO): anota no celular como pendente e tenta contar no
     *  servidor; se não der, a sincronização fica para depois. */
    static void contar(Context c, Vez v) {
        // PRO navigations are never counted.
        if (v == null || v.pro) return;
        // The local count goes up first, capped at 3, and is marked pending. The navigation is
        // therefore counted even if the server call below fails.
        prefs(c).edit()
            .putInt("usosCarro", Math.min(3, usosLocais(c) + 1))
            .putBoolean("pendente", true).apply();
        // An empty token means the start had no server reply. The pending flag makes the next
        // start send the sync.
        if (v.token.isEmpty()) {
            CarroDiag.registrar("grátis no carro: contada no celular (sem internet ao começar)");
            return;
        }
        try {
            lembrar(c, ApiDoCarro.pedir(c, "POST", (v.comLogin ? "/eu" : "/carro") + "/nav-gratis/contar",
                corpo(c, v.token, -1), 8000, v.comLogin));
            prefs(c).edit().putBoolean("pendente", false).apply();
            CarroDiag.registrar("grátis no carro: contada no servidor");
        } catch (Exception e) {
            CarroDiag.registrar("grátis no carro: contada no celular, o servidor fica para depois (" + e.getMessage() + ")");
        }
    }

    /** Os quatro números que o carro guarda, para testes. */
    static int[] numerosParaTeste(Context c) {
        SharedPreferences p = prefs(c);
        // The order is usosApp, usosCarro, pendente, pro, with the booleans as 1/0.
        return new int[] {
            p.getInt("usosApp", 0), p.getInt("usosCarro", 0),
            p.getBoolean("pendente", false) ? 1 : 0, p.getBoolean("pro", false) ? 1 : 0
        };
    }
}
