#!/usr/bin/env bash
# The generate-sources step of pom.xml: unpacks the androidx AARs that Maven copied, puts their
# classes where javac and surefire look, makes both R classes and the resource package with one
# aapt run, and writes the test config that Robolectric reads. Argument: framework-res.apk.
set -eu
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
packages=cz.selvibex.atlascore

unpack() { # $1: the AAR, $2: where its classes go
    local dir=$t/aar/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name="x"/>
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
}

for aar in $t/aar-main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aar-test/*.aar; do # the test class path's AARs that the app does not use
    if [ ! -f "$t/aar-main/$(basename "$aar")" ]; then unpack "$aar" $t/test-classes; fi
done
rm -rf $t/aar-main $t/aar-test

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -J $t/generated-sources/r --extra-packages "$packages" \
    -F $t/mammalsonline.ap_

here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$t/mammalsonline.ap_
android_custom_package=cz.selvibex.mammalsonline
PROPS
echo "aapt: R for cz.selvibex.mammalsonline and $packages"
