#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where javac and surefire see
# them, links the app's and every AAR's res with Debian's aapt into R and resources.ap_, and makes
# the stand-in server's certificate and the hosts file that the tests' JVM uses.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
x=$target/aar/x
rm -rf "$x" && mkdir -p "$x" "$target/classes" "$target/test-classes"
res=() pkgs=()
unpack() { # aar, classes folder
  local d=$x/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}
for a in "$target"/aar/main/*.aar; do unpack "$a" "$target/classes"; done
for a in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$a")" ] || unpack "$a" "$target/test-classes"
done
# aapt v1 does not know these aapt2 idioms of newer AARs
for d in "$x"/*/res; do
  find "$d" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$d" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$target/resources.ap_"
# the stand-in server's certificate, trusted by the app's JVM in the tests
hosts=$(sed -n 's/.*"hosts": *\[\(.*\)\].*/\1/p' "$base/stubs/server/data.json" | tr -d '" ' | tr ',' ' ')
if [ ! -f "$target/standin.p12" ]; then
  san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=${san%,}" -keystore "$target/standin.p12" -storetype PKCS12 -storepass standin -keypass standin
fi
for h in $hosts; do echo "127.0.0.1 $h"; done > "$target/hosts"
