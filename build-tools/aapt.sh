#!/usr/bin/env bash
# Compiles app + AAR-library resources with Debian's aapt (API 29 framework-res.apk).
# Produces:  $OUT/resources.ap_  (binary resource apk, loaded by Robolectric)
#            $GEN/<pkg>/R.java    (app package + one R per AAR package that has resources)
# Usage: aapt.sh <basedir> <aarsDir> <outDir> <genDir>
set -euo pipefail
BASE=$1; AARS=$2; OUT=$3; GEN=$4
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$OUT" "$GEN"
args=(-S "$BASE/src/main/res")
if [ -d "$BASE/src/main/assets" ]; then args+=(-A "$BASE/src/main/assets"); fi
pkgs=(com.elrilix.whitelabel)
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  # R.txt lists the resources (own + transitive) the library's code refers to via <pkg>.R
  if [ -s "$d/R.txt" ] || [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then args+=(-S "$d/res"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${args[@]}" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$OUT/resources.ap_"
