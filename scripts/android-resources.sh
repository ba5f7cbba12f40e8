#!/bin/bash
# Called by pom.xml in the initialize phase, after the AARs are copied to target/aars/{main,test}:
# unpacks their classes onto the main and test class paths, then makes R (for com.example and for
# every library package whose code reads its own R) and the resource package that Robolectric
# loads, with Debian's aapt.
set -euo pipefail
target=$1
framework=$2
project=$(dirname "$target")
cd "$target"
mkdir -p classes test-classes generated-sources/r
res_args=()
packages=()
for scope in main test; do
    out=classes
    [ "$scope" = test ] && out=test-classes
    for aar in aars/"$scope"/*.aar; do
        # The test folder holds the main AARs too: those are on the main class path already.
        [ "$scope" = test ] && [ -f aars/main/"$(basename "$aar")" ] && continue
        dir=aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt 10 rejects <id name="x"/> in values files.
            { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g'
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$project/src/main/AndroidManifest.xml" -S "$project/src/main/res" "${res_args[@]}" \
    -I "$framework" -J generated-sources/r -F resources.ap_ --extra-packages "$extra"
