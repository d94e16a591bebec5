#!/bin/sh
# Builds the stand-in native library "pdf" (pdf.c) into <outdir>/libpdf.so with the machine's gcc and JDK headers.
# zlib (for compressed object streams) is used when its header is there.
set -e
out=${1:?usage: build.sh <outdir>}
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
zlib=""
if [ -f /usr/include/zlib.h ]; then
	zlib="-DHAVE_ZLIB -lz"
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$out/libpdf.so" "$here/pdf.c" -lm $zlib
