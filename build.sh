#!/usr/bin/env bash
# Called by Maven in generate-sources: puts the classes of the AAR dependencies on the class
# paths (Maven reads no AAR) and makes com.gartalin.R and the resources APK with aapt.
# Arguments: the build folder, Android's framework-res.apk, the folder for R.java.
set -euo pipefail
target=$1 framework=$2 rout=$3
unpack() { # unpack <folder of AARs> <output folder>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$aar" classes.jar && cd "$2" && jar xf "$tmp/classes.jar")
    rm -rf "$tmp"
  done
  rm -rf "$2/META-INF"
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"
mkdir -p "$rout"
aapt package -f -m -J "$rout" -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" \
  -F "$target/resources.apk"
