#!/bin/bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR into target/aar/
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=(); pkgs=()
for a in $T/aar/*.aar; do
  d=${a%.aar}/; rm -rf "$d"; unzip -qo "$a" -d "$d"
  # aapt v1 does not know the <id name="x"/> shorthand written by newer AGP
  [ -d "$d"res ] && find "$d"res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  # AAR classes are not put on the classpath by Maven: merge them into target/classes
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  # library R classes are not in classes.jar: aapt regenerates them (--extra-packages)
  if [ -s "$d"R.txt ]; then
    pkgs+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
    [ -d "$d"res ] && res+=(-S "${d}res")
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}"):de.blinkt.openvpn" \
  -J $T/generated-sources/r -F $T/resources.ap_
# read by Robolectric's DefaultManifestFactory (binary resources)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOP
# the config server's self-signed certificate for localhost, trusted by the tests' JVM (pom.xml)
[ -f $T/localhost.p12 ] || keytool -genkeypair -keystore $T/localhost.p12 -storetype PKCS12 -storepass changeit \
  -alias localhost -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost -validity 3650 >/dev/null 2>&1
# copy-dependencies never deletes: drop the copies so a changed version leaves no stale .aar behind
rm -rf $T/aar
