#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks the AARs that Maven collected, puts their
# classes on the class path, and makes R for the app and every AAR package, and the compiled
# resources, with Debian's aapt.
# Arguments: the AAR folder, the classes folder, the folder for R, the resources file.
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4
base=$(cd "$(dirname "$0")" && pwd)
unpacked=$(dirname "$apk")/aar-unpacked
rm -rf "$unpacked" "$rdir"
mkdir -p "$unpacked" "$classes" "$rdir"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$rdir" -F "$apk"
