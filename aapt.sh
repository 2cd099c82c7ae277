#!/bin/sh
# Runs Debian's aapt over the app's res and each unpacked AAR's res: R for the app and every library package.
base=$1; unpacked=$2; target=$3
args=""; pkgs="com.peldalin.phr.fssdwrmyy"
for d in "$unpacked"/*/; do
  [ -d "$d/res" ] && args="$args -S $d/res"
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
exec aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" $args -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$pkgs"
