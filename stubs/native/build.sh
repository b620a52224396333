#!/usr/bin/env bash
# Builds libdmhelp.so, the Linux stand-in for the product's native helper library (dmhelp),
# into the folder given (Maven runs it in process-classes with target/classes/com/wm/distman/helpers,
# so that the library ships as a class-path resource). Needs gcc and the C library headers
# (Debian/Ubuntu: apt-get install -y gcc libc6-dev) and a JDK's JNI headers, found from
# JDK_HOME (Maven passes java.home), else JAVA_HOME, else the java on the PATH.
set -euo pipefail
out=${1:?usage: build.sh OUTPUT_DIR}
src=$(cd "$(dirname "$0")" && pwd)

if ! command -v gcc >/dev/null; then
  echo "build.sh: gcc not found; the native helper stand-in needs it (apt-get install -y gcc libc6-dev)" >&2
  exit 1
fi
jdk=${JDK_HOME:-${JAVA_HOME:-}}
if [ -z "$jdk" ] && command -v java >/dev/null; then
  jdk=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
fi
inc=
for d in "$jdk/include" "$jdk/../include"; do
  if [ -f "$d/jni.h" ]; then inc=$d; break; fi
done
if [ -z "$inc" ]; then
  echo "build.sh: no jni.h under the JDK '$jdk' (set JAVA_HOME to a JDK)" >&2
  exit 1
fi

mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -o "$out/libdmhelp.so" -I"$inc" -I"$inc/linux" "$src"/*.c
echo "build.sh: built $out/libdmhelp.so"
