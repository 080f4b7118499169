#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1, puts their classes beside the app's ($3), and makes
# R (into $2/r) and the resource apk ($2/resources.apk) from the app's res/ and theirs in one
# aapt run.
set -euo pipefail
aars=$1 out=$2 classes=$3
base=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$out"
mkdir -p "$out/r" "$classes"
res=(-S "$base/src/main/res")
pkgs=()
for aar in "$aars"/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$out/r" -F "$out/resources.apk"
