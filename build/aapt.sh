#!/usr/bin/env bash
# Android resource pipeline for the Maven build (run by exec-maven-plugin in `initialize`):
# unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes.jar
# into target/classes (so they are on the compile and test classpaths), runs Debian's aapt over the manifest,
# src/main/res, the assets and the AARs' res to make R.java and the resource package, and writes
# the test_config.properties through which Robolectric finds that package.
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

# resource package for the app as package $1 (R is always dranozo.sdk.R)
package() {
  local out=target/robolectric/$1 manifest=src/main/AndroidManifest.xml
  mkdir -p "$out/com/android/tools"
  if [ "$1" != sdk ]; then
    sed "s/package=\"dranozo.sdk\"/package=\"$2\"/" src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
    manifest=$out/AndroidManifest.xml
  fi
  aapt package -f -m --auto-add-overlay --non-constant-id -J "$gen" -M src/main/AndroidManifest.xml \
    ${2:+--rename-manifest-package "$2"} -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
  cat > "$out/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/$manifest
android_merged_assets=$PWD/src/main/assets
android_custom_package=dranozo.sdk
EOF
}
package sdk
package app dranozo.app
