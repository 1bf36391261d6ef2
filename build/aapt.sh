#!/bin/sh
# usage: aapt.sh BASEDIR TARGETDIR  -- link app res + every AAR's res (unzipped in TARGET/aar/*) into
# TARGET/resources.ap_ and write R.java for the app and every library package to TARGET/generated-sources/r
set -e
B=$1; T=$2; FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/libres" "$T/generated-sources/r"; mkdir -p "$T/libres" "$T/generated-sources/r" "$T/assets"
S=""; PK=""
for d in "$T"/aar/*/; do
  n=$(basename "$d")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PK="$PK $p"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then cp -r "$d/res" "$T/libres/$n"; S="$S -S $T/libres/$n"; fi
done
# aapt v1 reads <item type="id" name=".."/> but not <id name=".."/>
find "$T/libres" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)" *>[^<]*</id>#<item type="id" name="\1"/>#g' {} +
# framework-res of API 29 has no android:lStar (API 31)
find "$T/libres" -name '*.xml' -path '*/values*' -exec sed -i -E '/<attr name="android:lStar" *\/>/d' {} +
# framework-res of API 29 has no android:dataExtractionRules (API 31) nor android:localeConfig (API 33):
# aapt links a copy of the manifest without them; Robolectric reads the full one
mkdir -p "$T/aapt-manifest"; sed -E '/android:(dataExtractionRules|localeConfig)=/d' "$B/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"
PK=$(echo $PK | tr ' ' '\n' | sort -u | tr '\n' ':' | sed 's/:$//')
aapt package -f -m --auto-add-overlay -M "$T/aapt-manifest/AndroidManifest.xml" -S "$B/src/main/res" $S \
  -I "$FW" -A "$B/src/main/assets" -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$PK"
# the app's R is src/main/java/.../R.java (public.xml pins its ids); drop aapt's copy of it
rm -f "$T/generated-sources/r/app/mildex/android/R.java"
cp -r "$B/src/main/assets/." "$T/assets/" 2>/dev/null || true
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=$(grep -o 'package="[^"]*"' "$B/src/main/AndroidManifest.xml" | cut -d'"' -f2)
PROPS
echo "aapt.sh: $(find "$T/generated-sources/r" -name R.java | wc -l) R.java files"
