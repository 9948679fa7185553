/*
 * Stand-in do Play Integrity (o serviço da Play Store não existe aqui): o atestado é calculado do
 * número do projeto, do pacote do app e do hash do pedido, nunca um texto fixo. Não é um atestado
 * do Google e nenhum servidor o aceitaria como tal.
 */
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {}

    public static StandardIntegrityManager createStandard(Context c) {
        return new StandardIntegrityManager(c.getPackageName());
    }
}
