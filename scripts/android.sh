#!/usr/bin/env bash
# Called by Maven: puts each AAR's classes in target/classes, compiles all resources with aapt
# (R for Capacitor's and each AAR's package) and writes Robolectric's test config.
set -euo pipefail
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/gen" "$t/assets"
mkdir -p "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
cp -r "$cap/java/." "$t/gen/"
cp -r src/main/assets "$t/assets"
cp -r "$cap/assets/." "$t/assets/"
res=(-S src/main/res -S "$cap/res") pkgs=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" -J "$t/gen" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/app.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_merged_resources=$PWD/src/main/res
android_resource_apk=$t/app.apk
android_custom_package=com.dao.metier
CFG
