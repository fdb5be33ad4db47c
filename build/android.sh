#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources:
# - unpacks each AAR (target/aar-files/{main,test}) and puts its classes.jar into the classes the
#   app is built with (target/classes), or, for the test library, into target/test-classes;
# - links the app's resources with those of the AARs against the framework of Debian's
#   android-framework-res, writing one R class with one set of ids for the app and for each
#   library package, and the resource apk that Robolectric loads.
set -euo pipefail
base=$1; target=$2
unpack() { # aar file, classes dir
  local dir="$target/aars/$(basename "$1" .aar)"
  mkdir -p "$dir" "$2"
  (cd "$dir" && jar xf "$1")
  [ -f "$dir/classes.jar" ] && (cd "$2" && jar xf "$dir/classes.jar")
  rm -rf "$2/META-INF"
}
for aar in "$target"/aar-files/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-files/test/*.aar; do unpack "$aar" "$target/test-classes"; done

args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar-files/main/*.aar; do
  dir="$target/aars/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.apk" \
  --extra-packages "$extra"
