#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# gathers the assets and runs Debian's aapt, which writes R (this app's and each library's) and
# the binary resource package target/resources.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-res $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/aar-res $t/assets $t/generated-sources/r
res=()
pkgs=()
for scope in main test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for aar in $t/aar/$scope/*.aar; do
        d=$t/aar-res/$(basename "$aar" .aar)
        # unzip exits 11 when a pattern matches nothing: not every AAR has classes or res
        unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? -eq 11 ]
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x "META-INF/*" -d $out 2>/dev/null
        if [ $scope = main ] && [ -d "$d/res" ]; then
            # aapt v1 takes no <id name="x"/> in values files
            find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
cp -r src/main/assets/. $t/assets/
find $t/webjar -name OpenLayers.js -o -name style.css | xargs -I{} cp {} $t/assets/
aapt package -f -m --auto-add-overlay --custom-package com.as.gpstracker \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $t/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
