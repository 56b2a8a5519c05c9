#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (classes onto the class paths, res/ to aapt), then makes R and
# the resource package with Debian's aapt, and the class-path file through which Robolectric finds them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
main=$(tr ':' '\n' < "$target/aars-main.txt" | sort -u)
all=$(tr ':' '\n' < "$target/aars-all.txt" | sort -u)
res_args=()
packages=()
n=0
for aar in $all; do
  n=$((n + 1))
  dir=$aars/$n
  if [ ! -f "$dir/.done" ] || [ "$(cat "$dir/.done")" != "$aar" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    echo "$aar" > "$dir/.done"
  fi
  if grep -qxF "$aar" <<< "$main"; then out=$target/classes; else out=$target/test-classes; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    # unzip says 11 where a jar has no META-INF to leave out
    if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  # aapt takes one assets folder: the AARs' assets (pdfbox-android's fonts and glyph lists) are merged
  if [ -d "$dir/assets" ]; then mkdir -p "$target/assets"; cp -r "$dir/assets/." "$target/assets/"; fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# the first commit's own library pieces get an R of their own too
packages+=(com.example.releasenotesdownloader com.artifex.mupdfdemo)
assets=$( [ -d "$target/assets" ] && echo "$target/assets" || true )
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  ${assets:+-A "$assets"} \
  ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.draralor.automap
PROPS
