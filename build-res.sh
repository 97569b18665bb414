#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, links the app's, Capacitor's and the AARs' resources with
# Debian's aapt (R classes into target/generated-sources/r, resources into target/resources.ap_),
# puts the AARs' classes on the class path and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aars" "$T/generated-sources/r" "$T/lstar"
mkdir -p "$T/aars" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/lstar/res/values"
res=() packages=()
for aar in "$T"/aar-files/*.aar; do
  dir=$T/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$T/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id/> tags in values: they become <item type="id"/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)">[^<]*</id>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# framework-res.apk is API 29; androidx.core names android:lStar (API 31), given here at its id.
cat > "$T/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/lstar/res/values/lstar.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$CAP/res" "${res[@]}" \
  -A "$CAP/assets" -I "$FRAMEWORK" -I "$T/lstar.apk" -J "$T/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galvatix.wowme
PROPS
