#!/usr/bin/env bash
# Unpacks the support-library AARs and builds R and the resource package with Debian's aapt.
# Run by Maven (generate-sources); build/native.sh builds the engine stand-in after javac.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-res"

# AAR classes go to the class path; their res folders and packages go to aapt.
res_args=()
# The code also names the R classes of two libraries it doesn't use otherwise (an id, a colour).
packages="com.garteren.navigation.app:android.support.v4:com.google.android.gms"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-res/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        packages="$packages:$pkg"
    fi
done
for aar in "$target"/test-aar/*.aar; do
    [ -f "$aar" ] || continue
    unzip -q -o -p "$aar" classes.jar > "$target/test-aar/$(basename "$aar" .aar).jar"
    unzip -q -o "$target/test-aar/$(basename "$aar" .aar).jar" -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages"
# aapt writes no folder entries into the package; Robolectric's AssetManager.list names a subfolder
# of the assets only from such an entry (on Android the folders are listed without them).
(cd src/main && find assets -mindepth 1 -type d | sed 's|$|/|' | zip -q "../../$target/resources.ap_" -@)
