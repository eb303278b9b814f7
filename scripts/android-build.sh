#!/usr/bin/env bash
# Android part of the build, run by Maven (pom.xml) before compiling:
# puts each AAR's classes on the class path, builds the resources with aapt2 against
# Debian's framework-res.apk (writing R for the app and each library package), builds
# the stand-in native-lib, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/res-flat" "$T/generated-sources/r" "$T/aar-unpacked"
mkdir -p "$T/classes" "$T/aar-unpacked" "$T/res-flat" "$T/generated-sources/r" "$T/native" "$T/test-classes/com/android/tools"

links=() packages=()
for file in "$T"/aar/*.aar; do
  aar="$T/aar-unpacked/$(basename "$file" .aar)"
  unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$T/classes"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  packages+=("$pkg")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    flat="$T/res-flat/$(basename "$aar").zip"
    aapt2 compile --dir "$aar/res" -o "$flat"
    links+=(-R "$flat")
  fi
done

aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --extra-packages "$extra" --java "$T/generated-sources/r" \
  "${links[@]}" "$T/res-flat/app.zip" -o "$T/resources.apk"

JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$T/native/libnative-lib.so" stubs/native-lib/native-lib.c

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.gardaria.duastatus
PROPS
