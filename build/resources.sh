#!/usr/bin/env bash
# Unpacks the support-library AARs, builds R and the resource package with Debian's aapt,
# and builds the engine stand-in (stubs/native) with gcc. Run by Maven (generate-sources).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/native" "$target/aar-res"

# AAR classes go to the class path; their res folders and packages go to aapt.
res_args=()
packages="com.garteren.navigation.app"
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
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages"

# The engine stand-in, named after the library segin/LibraryLoader loads.
lib=$(grep -o 'System.loadLibrary("[^"]*")' src/main/java/com/garteren/navigation/segin/LibraryLoader.java \
    | tail -1 | cut -d'"' -f2)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
if ls stubs/native/*.c >/dev/null 2>&1; then
    gcc -shared -fPIC -O1 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$lib.so" stubs/native/*.c -lm
fi
# Until segin.Kernel compiles, sdk/SDKLoader loads the stand-in under the SDK's own library name.
[ -f "$target/native/lib$lib.so" ] && ln -sf "lib$lib.so" "$target/native/libnavigationSDKJNI.so"
