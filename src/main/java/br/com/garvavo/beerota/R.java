package br.com.garvavo.beerota;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131099766;

        private color() {}
    }

    public static final class drawable {
        public static int abelha_carro_1 = 2131230840;
        public static int abelha_carro_2 = 2131230841;
        public static int ic_buscar = 2131230883;
        public static int ic_destinos = 2131230892;
        public static int ic_engrenagem = 2131230893;
        public static int ic_launcher_background = 2131230897;
        public static int ic_launcher_foreground = 2131230898;
        public static int ic_stat_beerota = 2131230912;
        public static int splash = 2131230988;
        public static int widget_botao = 2131230992;
        public static int widget_fundo = 2131230993;

        private drawable() {}
    }

    public static final class id {
        public static int webview = 2131296805;
        public static int widget_aviso = 2131296808;
        public static int widget_botao = 2131296809;
        public static int widget_icone = 2131296810;
        public static int widget_lado = 2131296811;
        public static int widget_nota = 2131296812;
        public static int widget_pontos = 2131296813;
        public static int widget_posicao = 2131296814;
        public static int widget_raiz = 2131296815;
        public static int widget_temp = 2131296816;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492894;
        public static int capacitor_bridge_layout_main = 2131492898;
        public static int widget_beerota = 2131492994;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623937;
        public static int ic_launcher_background = 2131623938;
        public static int ic_launcher_foreground = 2131623939;
        public static int ic_launcher_round = 2131623940;

        private mipmap() {}
    }

    public static final class raw {
        public static int alerta_chuva_forte = 2131755008;
        public static int alerta_defesa_civil = 2131755009;
        public static int alerta_tempestade = 2131755010;
        public static int beerota_aviso = 2131755011;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131820574;
        public static int custom_url_scheme = 2131820613;
        public static int default_web_client_id = 2131820615;
        public static int gcm_defaultSenderId = 2131820632;
        public static int google_api_key = 2131820636;
        public static int google_app_id = 2131820637;
        public static int google_crash_reporting_api_key = 2131820638;
        public static int google_storage_bucket = 2131820639;
        public static int package_name = 2131820754;
        public static int project_id = 2131820760;
        public static int title_activity_main = 2131820768;
        public static int widget_descricao = 2131820770;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_NoActionBar = 2131886092;
        public static int AppTheme_NoActionBarLaunch = 2131886093;

        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2132017152;
        public static int config = 2132017154;
        public static int file_paths = 2132017155;
        public static int network_security_config = 2132017163;
        public static int widget_beerota_info = 2132017164;

        private xml() {}
    }
}
