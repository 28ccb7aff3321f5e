#!/bin/bash
# Runs in generate-sources (exec-maven-plugin), after dependency:copy-dependencies has copied
# every AAR (main and test scope) to target/aar/<groupId>.<artifactId>-<version>.aar.
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (on the compile and test class path)
#  2. aapt (v1, Debian) links app res + all AAR res -> R.java for the app and every library package
#     + target/resources.ap_ (binary resources + manifest) for Robolectric
#  3. com/android/tools/test_config.properties tells Robolectric where that apk is.
set -euo pipefail
cd "$(dirname "$0")/.."
python3 tools/sources.py
T=target; AAR=$T/aar
# lottie-compose's POM imports a compose BOM that is not served: fetch the AAR alone, without reading its POM
# (dependency plugin 2.10's copy does; 3.x reads the descriptor and fails)
LC=$AAR/com.airbnb.android.lottie-compose-6.1.0.aar
[ -f $LC ] || mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:2.10:copy \
  -Dartifact=com.airbnb.android:lottie-compose:6.1.0:aar -DoutputDirectory=$AAR -Dmdep.prependGroupId=true
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt
for a in $AAR/*.aar; do   # unzip once per AAR version
  d="${a%.aar}"
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d" classes.jar 'libs/*' 'res/*' 'assets/*' AndroidManifest.xml 2>/dev/null || true
    [ -d "$d/res" ] && python3 tools/aar-res-fix.py "$d/res"
  fi
done
for d in $AAR/*/; do
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
done
rm -f $T/classes/module-info.class
RES=(-S src/main/res); DIRS=(src/main/res); PKGS=()
for d in $AAR/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES+=(-S "$d/res") && DIRS+=("$d/res")
  if [ -f "$d/AndroidManifest.xml" ] && [ -d "$d/res" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# Framework attrs newer than API 29 (e.g. android:lStar) that the res use: give aapt a second
# "android" include package holding just those attrs, with their real ids from the android-all jar.
FW=/usr/share/android-framework-res/framework-res.apk
ANDROID_ALL=$(ls ~/.m2/repository/org/robolectric/android-all/*/android-all-*.jar | head -1)
EXT=$T/android-ext; mkdir -p $EXT/res/values
aapt dump resources $FW | sed -n 's#.*spec resource 0x0101[0-9a-f]* android:attr/\([A-Za-z_0-9]*\).*#\1#p' | sort -u > $EXT/api29.txt
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | sed -n 's/.*public static final int \([A-Za-z_0-9]*\) = \([0-9]*\);/\1 \2/p' | sort > $EXT/all.txt
grep -rhoE 'android:[A-Za-z_0-9]+' "${DIRS[@]}" | sed 's/android://' | sort -u > $EXT/used.txt
{ echo '<resources>'
  join $EXT/used.txt $EXT/all.txt | while read -r n id; do
    grep -qx "$n" $EXT/api29.txt || printf '  <attr name="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n' "$n" "$n" "$id"; done
  echo '</resources>'; } > $EXT/res/values/attrs.xml
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $EXT/AndroidManifest.xml
aapt package -f -x -M $EXT/AndroidManifest.xml -S $EXT/res -F $EXT/android-ext.apk
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FW -I $EXT/android-ext.apk -A src/main/assets \
  "${RES[@]}" --extra-packages "$EXTRA" \
  -J $T/generated-sources/aapt -F $T/resources.ap_ 2>&1 | { grep -v 'ResourceType W\|nothing matches overlay' >&2 || true; }
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf $T/generated-sources/synthetic
python3 tools/gen-synthetics.py src/main/res "$APP_PKG" $T/generated-sources/synthetic $T/src-main stubs/sdk $T/classes
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
