#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX / Material / Play-services /
# zxing AARs that maven-dependency-plugin copied into target/aar, puts their classes on the class
# path (target/classes; androidx.test:monitor's into target/aar/test/classes), and links the app's
# resources with theirs through Debian's aapt into target/resources.ap_. aapt also writes the R
# classes of the library packages; the app's own R.java is the hand-kept one in src/main/java.
# Last, it makes the stub server's certificate (target/stub-keystore.p12) and a trust store that
# holds it (target/stub-truststore.jks).
set -euo pipefail
cd "$(dirname "$0")/.."
aar=target/aar
gen=target/generated-sources/r
mkdir -p target/classes "$aar/test/classes"
rm -rf "$gen" "$aar/x"
res=() pkgs=()
for f in "$aar"/*.aar "$aar"/test/*.aar; do
  d="$aar/x/$(basename "$f" .aar)"
  mkdir -p "$d"
  unzip -qo "$f" -d "$d"
  out=target/classes
  case "$f" in "$aar"/test/*) out="$aar/test/classes" ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 reads neither <id name=".."/>, nor a format on an android: attr inside
    # declare-styleable, nor "@id/" for an id that a library layout defines first.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$gen/com/dortevo/funtastic/R.java"

if [ ! -f target/stub-truststore.jks ]; then
  san=dns:localhost,ip:127.0.0.1
  for h in $(awk '!/^#/ {for (i = 2; i <= NF; i++) print $i}' stubs/hosts); do san="$san,dns:$h"; done
  keytool -genkeypair -keystore target/stub-keystore.p12 -storetype PKCS12 -storepass changeit \
    -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=funtastic-stub -ext "san=$san" >/dev/null 2>&1
  keytool -exportcert -keystore target/stub-keystore.p12 -storepass changeit -alias stub -file target/stub.crt >/dev/null 2>&1
  keytool -importcert -noprompt -keystore target/stub-truststore.jks -storepass changeit -alias stub -file target/stub.crt >/dev/null 2>&1
fi
