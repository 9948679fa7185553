#!/usr/bin/env bash
# Prepara o build Maven do app: abre as AARs (classes em target/classes, as só de teste em
# target/test-classes), junta os recursos com o aapt do Debian, gera as classes R das
# bibliotecas e escreve o test_config.properties que o Robolectric lê.
# Uso (pelo exec-maven-plugin, em generate-sources): build/preparar.sh <capacitor src/main>
set -euo pipefail

raiz=$(cd "$(dirname "$0")/.." && pwd)
capacitor=$1
alvo=$raiz/target
framework=/usr/share/android-framework-res/framework-res.apk
cd "$alvo"

# 1. Classes das AARs
abrir_classes() { # <aar> <destino>
    local tmp
    tmp=$(mktemp -d)
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$2"
    done
    rm -rf "$tmp"
}
mkdir -p classes test-classes
for a in aar/main/*.aar; do abrir_classes "$a" classes; done
for a in aar/test/*.aar; do
    [ -f "aar/main/$(basename "$a")" ] || abrir_classes "$a" test-classes
done

# 2. Recursos das AARs (o aapt v1 não lê <id name="x"/>)
rm -rf res-aar res-app r && mkdir -p res-aar r generated-sources/r
pacotes=com.getcapacitor.android
dirs_aar=()
for a in aar/main/*.aar; do
    n=$(basename "$a" .aar)
    unzip -q -o "$a" 'res/*' AndroidManifest.xml R.txt -d "res-aar/$n" 2>/dev/null || true
    if [ -s "res-aar/$n/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "res-aar/$n/AndroidManifest.xml" | head -1)
        pacotes="$pacotes:$p"
    fi
    if [ -d "res-aar/$n/res" ]; then
        find "res-aar/$n/res" -path '*/values*/*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
        dirs_aar+=(-S "res-aar/$n/res")
    fi
done

# 3. Os números do R.java à mão ficam: um public.xml gerado a partir dele os fixa
cp -r "$raiz/src/main/res" res-app
python3 - "$raiz/src/main/java/br/com/garvavo/beerota/R.java" > res-app/values/public.xml <<'PY'
import re, sys
tipo = None
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
for linha in open(sys.argv[1]):
    m = re.search(r'static final class (\w+)', linha)
    if m:
        tipo = m.group(1)
        continue
    m = re.search(r'static int (\w+) = (\d+);', linha)
    if m:
        nome = m.group(1).replace('_', '.') if tipo == 'style' else m.group(1)
        if tipo == 'id':
            print(f'    <item type="id" name="{nome}"/>')
        print(f'    <public type="{tipo}" name="{nome}" id="0x{int(m.group(2)):08x}"/>')
print('</resources>')
PY

# 4. android:lStar e android:usesPermissionFlags (API 31) não existem no framework-res do
#    Debian (API 29): um pacote "android" mínimo os define nos ids reais
mkdir -p lstar/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > lstar/AndroidManifest.xml
cat > lstar/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="usesPermissionFlags"><flag name="neverForLocation" value="0x00010000"/></attr>
    <public type="attr" name="usesPermissionFlags" id="0x01010644"/>
</resources>
XML
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -F lstar/lstar.apk

# 5. Os assets do app com os do Capacitor (native-bridge.js)
rm -rf assets && mkdir assets
cp -r "$capacitor/assets/." "$raiz/src/main/assets/." assets/

# 6. Tudo junto: o app vence o Capacitor, que vence as AARs
aapt package -f -m --auto-add-overlay \
    -M "$raiz/src/main/AndroidManifest.xml" \
    -I "$framework" -I lstar/lstar.apk \
    -S res-app -S "$capacitor/res" "${dirs_aar[@]}" \
    -A assets \
    -J generated-sources/r \
    --custom-package com.getcapacitor.android \
    --extra-packages "$pacotes" \
    -F resources.ap_

# 7. O que o Robolectric lê
mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$raiz/src/main/AndroidManifest.xml
android_resource_apk=$alvo/resources.ap_
android_custom_package=br.com.garvavo.beerota
EOF
