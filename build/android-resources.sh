#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied under target/aars onto the class paths
# (main ones into target/classes, test-only ones into target/test-classes), then runs Debian's aapt
# once: R.java for the app and for each library package with resources, and the resource APK
# (target/resources.ap_) that Robolectric reads.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

res=()
packages=()
unpack() { # $1 = folder of copied AARs, $2 = class output folder, $3 = main or test
    local aar name dir jar
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        if [ "$3" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ]; then continue; fi
        name=$(basename "$aar" .aar)
        dir="$target/aars/unpacked/$name"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -e "$dir/classes.jar" ] || { echo "AAR without classes: $aar" >&2; exit 1; }
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
        if [ "$3" != main ]; then continue; fi
        # androidx.core restates support-compat's attributes in another format: its R (below) is
        # made from support-compat's resources, which hold the same names.
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $name != androidx.* ]]; then res+=("$name"); fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$target/aars/main" "$target/classes" main
unpack "$target/aars/test" "$target/test-classes" test
[ ${#res[@]} -gt 0 ] || { echo "no AAR was copied to $target/aars/main" >&2; exit 1; }

# Libraries before their dependencies: the support library's top layers first.
order() { case "$1" in *appcompat*) echo 0;; *support-v4*|*support-fragment*|*support-core-ui*) echo 1;; *support-compat*) echo 3;; *) echo 2;; esac; }
sources=(-S "$base/src/main/res")
for name in $(for n in "${res[@]}"; do echo "$(order "$n") $n"; done | sort | cut -d' ' -f2); do
    sources+=(-S "$target/aars/unpacked/$name/res")
done
# The custom-controls library keeps its resources in the app's res/ and reads them through its own R.
extra=$(printf '%s\n' com.pelrario.customcontrols "${packages[@]}" | sort -u | paste -sd: -)

mkdir -p "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${sources[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
