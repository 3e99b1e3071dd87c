#!/usr/bin/env bash
# Run by Maven in generate-sources: bash build-android.sh <build dir>.
# Unpacks the aars that maven-dependency-plugin copied into <build dir>/aar/{main,test} (once each),
# then runs aapt (every build) and writes Robolectric's test_config.properties.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
out=$(realpath -m "$1")
pkg=uz.myid.android.sdk

# unpack AAR CLASSES_DIR: classes.jar and libs/*.jar into CLASSES_DIR; res rewritten for aapt1
unpack() {
  local d=$out/aar-unpacked/$(basename "$1" .aar)
  [ -f "$d/.done" ] && return
  rm -rf "$d" && mkdir -p "$d" "$2"
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2"; done
  [ ! -d "$d/res" ] || find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  touch "$d/.done"
}
for a in "$out"/aar/main/*.aar; do unpack "$a" "$out/classes"; done
for a in "$out"/aar/test/*.aar; do unpack "$a" "$out/test-classes"; done

# aapt: project res first, then each aar's res; R classes also for each aar package that has resources
res=() pkgs=()
[ ! -d src/main/res ] || res+=(-S src/main/res)
for a in "$out"/aar/main/*.aar; do
  d=$out/aar-unpacked/$(basename "$a" .aar)
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  [ ! -s "$d/R.txt" ] || pkgs+=("$(grep -o ' package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --custom-package "$pkg" ${extra:+--extra-packages "$extra"} \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

# Robolectric finds the compiled resources through this file on the test classpath
mkdir -p "$out/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$out/resources.ap_" "$pkg" \
  > "$out/test-classes/com/android/tools/test_config.properties"
