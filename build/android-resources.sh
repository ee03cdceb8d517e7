#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes where the compilers and Surefire
# see them, link the app's and the libraries' resources with aapt (R.java for every package and
# the resource apk Robolectric reads), and build the native stand-ins in stubs/native with gcc.
set -euo pipefail
target="$1"; framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
x="$target/aar-x"; gen="$target/generated-sources/r"
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$target/classes" "$target/test-aar-classes" "$target/native" \
  "$target/test-classes/com/android/tools"

unpack() { # aar, folder for its classes
  local d="$x/$(basename "$1" .aar)"
  mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d "$2"; done
  return 0
}
for a in "$target"/aars/*.aar; do unpack "$a" "$target/classes"; done
for a in "$target"/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" "$target/test-aar-classes"; done

# Library resources after the app's, dependents before what they depend on.
res=(-S "$base/src/main/res"); pkgs="m.mifan.acase:com.example.mapgooglelibrary:cn.renvofen.gpsmaplib"
for n in material appcompat-1 appcompat-resources; do
  for d in "$x"/$n*; do [ -d "$d/res" ] && res+=(-S "$d/res"); done
done
for d in "$x"/*; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$d" in */material*|*/appcompat-1*|*/appcompat-resources*) ;;
    *) [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res") ;; esac
  [ -d "$d/res" ] && [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
rm -rf "$target/assets"; cp -r "$base/src/main/assets" "$target/assets"
cp "$target"/pdfjs/META-INF/resources/webjars/pdfjs-dist/*/build/pdf{,.worker}.min.js "$target/assets/pdf-website/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$target/assets" -I "$framework" -J "$gen" --extra-packages "$pkgs" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.renvofen.llcase
PROPS

jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
for c in ls-player mp4Parser-lib; do
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/native/$c.c" -o "$target/native/lib$c.so"
done
