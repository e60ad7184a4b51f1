#!/usr/bin/env bash
# Joins the AARs to the build: their classes go into target/classes, and aapt makes R
# (for the app and each AAR package) and target/resources.ap_ from all the resources.
set -euo pipefail
aars=$1
top=$(cd "$(dirname "$0")/.." && pwd)
target=$top/target
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  fi
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" -A "$top/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
