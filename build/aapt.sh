#!/usr/bin/env bash
# Android resource pipeline for the Maven build (run by exec-maven-plugin in `initialize`):
# unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes.jar
# into target/classes (so they are on the compile and test classpaths), runs Debian's aapt over the manifest,
# src/main/res, the assets and the AARs' res to make R.java and the resource package, and writes
# for each app that Robolectric hosts (the SDK under test, the hub, the example game) the
# test_config.properties through which Robolectric finds its package.
set -euo pipefail
cd "$(dirname "$0")/.."
aar=target/aar
gen=target/generated-sources/r
rm -rf "$aar/x" "$gen"
mkdir -p "$aar/x" target/classes "$gen"
res=() packages=()
for f in "$aar"/*.aar; do
  name=$(basename "$f" .aar)
  unzip -q -o "$f" -d "$aar/x/$name"
  for jar in "$aar/x/$name/classes.jar" "$aar/x/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  # Amplitude's layouts don't go through aapt v1; the SDK uses none of its resources
  [ "$name" = android-sdk ] && continue
  [ -d "$aar/x/$name/res" ] && [ -n "$(ls -A "$aar/x/$name/res")" ] && res+=(-S "$aar/x/$name/res")
  # a library whose R.txt names resources reads its own R class, which the AAR leaves to the app
  [ -s "$aar/x/$name/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/x/$name/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")

# Resource package and manifest of the app as package $2 (R stays dranozo.sdk.R): the SDK's manifest,
# renamed, with the <application> entries of the manifest $3 (the example game's) merged in.
package() {
  local out=target/robolectric/$1
  mkdir -p "$out/com/android/tools"
  { [ -n "${3:-}" ] && sed -n '/<application>/,/<\/application>/{//!p}' "$3"; } > "$out/entries.xml" || true
  sed -e "s/package=\"dranozo.sdk\"/package=\"$2\"/" -e "s/authorities=\"dranozo\.sdk\./authorities=\"$2./" \
    -e "/<\/application>/{e cat $out/entries.xml" -e "}" src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
  aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M "$out/AndroidManifest.xml" \
    --custom-package dranozo.sdk -S src/main/res -S example/res "${res[@]}" -A src/main/assets \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
  cat > "$out/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/$out/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=dranozo.sdk
EOF
}
package sdk dranozo.sdk
package app dranozo.app
package game dranozo.example example/AndroidManifest.xml
