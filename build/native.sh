#!/usr/bin/env bash
# Builds the engine stand-in (stubs/native) with gcc after javac, against the JNI headers javac wrote
# for the Java natives (target/jni), so a C function that differs from its Java declaration fails.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/native" "$target/jni"
# The engine stand-in, named after the library segin/LibraryLoader loads.
lib=$(grep -o 'System.loadLibrary("[^"]*")' src/main/java/com/garteren/navigation/segin/LibraryLoader.java \
    | tail -1 | cut -d'"' -f2)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
cat "$target"/jni/*.h > "$target/jni-all.h" 2>/dev/null || : > "$target/jni-all.h"
if ls stubs/native/*.c >/dev/null 2>&1; then
    gcc -include "$target/jni-all.h" -shared -fPIC -O1 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
        -o "$target/native/lib$lib.so" stubs/native/*.c -lm
fi
