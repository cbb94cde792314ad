#!/usr/bin/env bash
# Build step (run by Maven): unpacks the AARs that Maven copied to target/aar, puts their classes on the
# class path, makes R and target/resources.ap_ for the app and every AAR in one aapt call, and tells
# Robolectric where they are.
set -e
top=$(cd "$(dirname "$0")" && pwd)
cd "$top/target"
res=() pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
  fi
  pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.velvinix.sclient\n' \
  "$top/src/main/AndroidManifest.xml" "$top/target/resources.ap_" > test-classes/com/android/tools/test_config.properties
