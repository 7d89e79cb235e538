#!/usr/bin/env bash
# Build step run by Maven (generate-sources): installs Capacitor's npm package when missing,
# unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes into
# target/classes, where javac and surefire see them), and packages the app's, Capacitor's and
# the AARs' resources with Debian's aapt into target/resources.ap_, with R classes for
# Capacitor and every AAR package that has resources. The app's own R is the committed one.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
gen=$out/generated-sources/r
mkdir -p "$out/aar" "$out/classes" "$gen"

res_dirs=()
packages=(com.getcapacitor.android)
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither android:lStar (API 31) nor the <id name="x"/> shorthand.
      find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    fi
    touch "$dir/.unpacked"
  fi
  if [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res_dirs[@]}" -A "$cap/assets" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
# The committed R.java is the app's R; public.xml pins aapt's ids to its values.
rm -f "$gen/br/com/ui2/Beehome/R.java"
