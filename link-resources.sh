#!/usr/bin/env bash
# Run by Maven before compiling. Unpacks the AARs that Maven copied to target/aar, puts their
# classes in target/classes, and links their res/ with Capacitor's res/ and assets through
# Debian's aapt: R.java for every package into target/generated-sources/r, and target/app.ap_,
# the resources and assets that Robolectric loads (named in test_config.properties).
set -eu
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 knows neither the <id> tag nor the API 31 attribute android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S $cap/res "${res[@]}" -A $cap/assets \
    -J $t/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$PWD/$t/app.ap_" > $t/test-classes/com/android/tools/test_config.properties
