#!/bin/sh
# Unpacks the support library's aars (their classes into target/classes, Robolectric's own aars'
# into target/test-classes) and makes R and the resource package target/resources.ap_ from the
# app's and the support library's resources with Debian's aapt.
set -e
cd target
mkdir -p aar classes test-classes generated-sources/r
for aar in test-aars/*.aar; do
    unzip -qo "$aar" classes.jar -d aar/test
    unzip -qo aar/test/classes.jar -d test-classes
done
res=""
packages=""
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "${packages#:}" -F resources.ap_
