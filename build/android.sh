#!/bin/bash
# Build step run by Maven (antrun, generate-resources): puts the support library's AAR classes on the
# class path, compiles the Android resources with Debian's aapt, and builds the engine stand-in.
# Arguments: <target dir> <framework-res.apk> <java.home>
set -e
T="$1"; FRAMEWORK="$2"; JHOME="$3"
mkdir -p "$T/classes" "$T/test-classes" "$T/aarx" "$T/gen" "$T/native"

overlays=(); packages=()
unpack() {  # <aar> <classes dir>
  local d="$T/aarx/$(basename "$1" .aar)"
  rm -rf "$d"; unzip -qo "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$2" -x 'META-INF/*' || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$2" -x 'META-INF/*' || true; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    overlays+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  return 0
}
for a in "$T"/aar/main/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/aar/test/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I "$FRAMEWORK" -J "$T/gen" -F "$T/resources.ap_" ${extra:+--extra-packages "$extra"}
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

gcc -shared -fPIC -O1 -I"$JHOME/include" -I"$JHOME/include/linux" \
  -o "$T/native/libtalrifen14.so" stubs/engine/talrifen14.c
