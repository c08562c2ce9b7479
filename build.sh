#!/bin/sh
# Called by Maven with the AARs it resolved: puts their classes in target/classes, makes R for the
# app and each library with Debian's aapt, and tells Robolectric where the manifest and resources are.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes/com/android/tools $t/gen
res= packages=
for aar in "$@"; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $t/classes
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res $res -J $t/gen -F $t/app.ap_ --extra-packages "${packages#:}"
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/app.ap_" > $t/classes/com/android/tools/test_config.properties
