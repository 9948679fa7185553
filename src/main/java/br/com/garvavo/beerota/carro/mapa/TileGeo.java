package br.com.garvavo.beerota.carro.mapa;

import java.util.ArrayList;
import java.util.List;

/**
 * O tile de mapa em metros.
 *
 * <p>O tamanho em metros do lado do tile sai de {@code [z, y]}; cada camada converte suas
 * coordenadas pela própria extensão.
 */
public final class TileGeo {

    /** Classes de via. */
    public static final int N_VIAS = 8;
    /**
     * These numbers are indices into vias and also a rank: nomesDe keeps only names whose class is
     * V_LOCAL or above, so the order here matters.
     */
    public static final int V_TRILHA = 0, V_SERVICO = 1, V_LOCAL = 2, V_TERCIARIA = 3,
            V_SECUNDARIA = 4, V_PRIMARIA = 5, V_TRONCO = 6, V_RODOVIA = 7;

    /** Camadas de polígonos. */
    public static final int N_POLIGONOS = 4;
    /**
     * Indices into poligonos, which has N_POLIGONOS lists.
     */
    public static final int AGUA = 0, VERDE = 1, AREA = 2, PREDIO = 3;

    /** Via nomeada, uma linha só, com a classe da via. */
    public static final class Nome {
        public final int classe;
        public final String texto;
        public final float[] linha;

        Nome(int classe, String texto, float[] linha) {
            this.classe = classe;
            this.texto = texto;
            this.linha = linha;
        }
    }

    public final int z, x, y;
    public final double tamanhoM;
    public final List<Nome> nomes = new ArrayList<>();
    /**
     * Both arrays have fixed length N_POLIGONOS and N_VIAS, with one list per layer or class.
     */
    public final List<float[]>[] poligonos;
    public final List<float[]>[] vias;

    @SuppressWarnings("unchecked")
    private TileGeo(int z, int x, int y, double tamanhoM) {
        this.z = z;
        this.x = x;
        this.y = y;
        this.tamanhoM = tamanhoM;
        poligonos = new List[N_POLIGONOS];
        vias = new List[N_VIAS];
        for (int i = 0; i < poligonos.length; i++) poligonos[i] = new ArrayList<>();
        for (int i = 0; i < vias.length; i++) vias[i] = new ArrayList<>();
    }

    /** Metros de lado de um tile na linha y, no zoom z. */
    public static double tamanhoDoTile(int z, int y) {
        double n = Math.pow(2, z);
        // Latitude at the row's centre (y + 0.5), from inverse Web Mercator. For z=0, y=0 the
        // centre is the equator, so the side is the full circumference, about 40075017 m.
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * (y + 0.5) / n))));
        // circunferência da Terra no equador, em metros
        return Math.cos(Math.toRadians(lat)) * 4.0075016686E7 / n;
    }

    /** Decodifica o pbf e devolve o tile em metros. */
    public static TileGeo de(int z, int x, int y, byte[] pbf) {
        // The side is computed once from the row centre, and every layer of the tile scales by it.
        TileGeo tile = new TileGeo(z, x, y, tamanhoDoTile(z, y));
        for (Mvt.Camada camada : Mvt.ler(pbf)) {
            switch (camada.nome) {
                case "water": poligonosDe(tile, camada, AGUA, false); break;
                case "landcover": poligonosDe(tile, camada, VERDE, false); break;
                // landuse: parte vira verde, parte é descartada (ver poligonosDe)
                case "landuse": poligonosDe(tile, camada, AREA, true); break;
                case "building": poligonosDe(tile, camada, PREDIO, false); break;
                case "transportation": viasDe(tile, camada); break;
                case "transportation_name": nomesDe(tile, camada); break;
                default: break;
            }
        }
        return tile;
    }

    private static void poligonosDe(TileGeo tile, Mvt.Camada camada, int onde, boolean recortado) {
        // Metres per tile unit. For example, a 400 m tile with extent 4096 gives about 0.0977 m
        // per unit.
        float passo = (float) (tile.tamanhoM / camada.extensao);
        for (Mvt.Elemento elemento : camada.elementos) {
            if (elemento.tipo != Mvt.POLIGONO) continue;
            int camadaNossa;
            if (!recortado) {
                camadaNossa = onde;
            } else {
                // classes verdes vão para VERDE; residencial e sem classe ficam de fora
                switch (elemento.classe) {
                    case "park": case "cemetery": case "pitch": case "grass":
                    case "forest": case "wood": camadaNossa = VERDE; break;
                    // Anything not listed, including an unknown class, stays in AREA.
                    case "residential": case "": continue;
                    default: camadaNossa = onde;
                }
            }
            for (float[] anel : Mvt.geometria(elemento)) {
                // Each ring becomes its own entry in the list.
                tile.poligonos[camadaNossa].add(emMetros(anel, passo));
            }
        }
    }

    private static void viasDe(TileGeo tile, Mvt.Camada camada) {
        float passo = (float) (tile.tamanhoM / camada.extensao);
        for (Mvt.Elemento elemento : camada.elementos) {
            if (elemento.tipo != Mvt.LINHA) continue;
            int classe = classeDaVia(elemento.classe);
            // túnel fica de fora
            if (classe < 0 || elemento.ponte.equals("tunnel")) continue;
            for (float[] linha : Mvt.geometria(elemento)) {
                tile.vias[classe].add(emMetros(linha, passo));
            }
        }
    }

    private static void nomesDe(TileGeo tile, Mvt.Camada camada) {
        float passo = (float) (tile.tamanhoM / camada.extensao);
        for (Mvt.Elemento elemento : camada.elementos) {
            // só linhas com nome, de via local para cima
            if (elemento.tipo != Mvt.LINHA || elemento.nome.isEmpty()) continue;
            int classe = classeDaVia(elemento.classe);
            // This also drops -1, trails and service roads.
            if (classe < V_LOCAL) continue;
            for (float[] linha : Mvt.geometria(elemento)) {
                tile.nomes.add(new Nome(classe, elemento.nome, emMetros(linha, passo)));
            }
        }
    }

    /** Classe de via da camada; -1 para classe que não vira via. */
    static int classeDaVia(String classe) {
        switch (classe) {
            case "motorway": return V_RODOVIA;
            case "trunk": return V_TRONCO;
            case "primary": return V_PRIMARIA;
            case "secondary": return V_SECUNDARIA;
            case "tertiary": return V_TERCIARIA;
            case "minor": return V_LOCAL;
            case "service": return V_SERVICO;
            case "path": case "track": return V_TRILHA;
            default: return -1;
        }
    }

    private static float[] emMetros(float[] sujo, float passo) {
        float[] limpo = new float[sujo.length];
        // no tile o Y cresce para baixo; aqui cresce para cima
        for (int i = 0; i + 1 < sujo.length; i += 2) {
            limpo[i] = sujo[i] * passo;
            limpo[i + 1] = -sujo[i + 1] * passo;
        }
        return limpo;
    }

    /** Lat/lon para coordenadas de tile a zoom {@code z}, sem truncar. */
    public static double[] emTiles(double lat, double lon, int z) {
        double n = Math.pow(2, z);
        double s = Math.sin(Math.toRadians(lat));
        return new double[]{
                n * ((lon + 180.0) / 360.0),
                n * (1.0 - Math.log((1 + s) / (1 - s)) / (2 * Math.PI)) / 2.0,
        };
    }
}
