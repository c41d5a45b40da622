#!/usr/bin/env bash
# Puts the Android libraries (AARs) on the class path and runs Debian's aapt:
# R classes for the app and every library package, and the resource APK Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
out=$target/aars-unpacked
gen=$target/generated-sources/aapt
stamp=$target/aapt.stamp
mkdir -p "$out" "$target/classes" "$target/test-classes" "$gen"

for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$out/$name
    classes=$target/classes
    case $name in androidx.test*) classes=$target/test-classes ;; esac
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ] || [ ! -e "$classes/.$name" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        touch "$classes/.$name"
    fi
done

# aapt: skip when nothing it reads has changed
if [ -f "$stamp" ] && [ -f "$target/resources.ap_" ] \
   && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$aars" -newer "$stamp" 2>/dev/null | head -1)" ]; then
    exit 0
fi
res=(-S "$base/src/main/res")
packages=()
for dir in "$out"/*/; do
    name=$(basename "$dir")
    case $name in androidx.test*) continue ;; esac
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    case $name in androidx.*) continue ;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"
# the project has its own Manifest.java
rm -f "$gen/com/selnolix/globalachatgratuit/Manifest.java"
touch "$stamp"
