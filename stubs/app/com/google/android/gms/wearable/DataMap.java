/* Stand-in da Wearable API: os campos de um item de dados. */
package com.google.android.gms.wearable;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataMap {
    private final Map<String, Object> campos = new LinkedHashMap<>();

    public void putString(String chave, String valor) { campos.put(chave, valor); }

    public void putLong(String chave, long valor) { campos.put(chave, valor); }

    public String getString(String chave) { return (String) campos.get(chave); }

    public long getLong(String chave) { return (Long) campos.getOrDefault(chave, 0L); }
}
