#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the androidx aars that
# maven-dependency-plugin copied to target/aar, and makes the resource APK and the R classes with
# Debian's aapt (apt packages aapt and android-framework-res).
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1 target=$2
work=$target/aar/unpacked
rm -rf "$work" "$target/generated-sources/aapt"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
packages=() resdirs=()
for kind in main test; do
  out=$target/classes; [ $kind = test ] && out=$target/test-classes
  for aar in "$target/aar/$kind"/*.aar; do
    name=$(basename "$aar" .aar)
    # the main aars are on the test classpath already
    [ $kind = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    dir=$work/$name; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # a library that reads its own R gets it made by aapt, from a copy of its res that aapt 1 reads
    if [ $kind = main ] && [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
      resdirs+=(-S "$dir/res")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/aapt" -F "$target/duga.ap_" --extra-packages "$extra"
