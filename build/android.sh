#!/bin/bash
# Maven puts no AAR on a class path. This unpacks the AARs it resolved ($1, joined by ':'): their
# classes into target/classes, their resources and manifests under target/aar. aapt then links the
# app's manifest with those resources into target/resources.apk and writes an R class for each
# package, and test_config.properties tells Robolectric where the manifest and the apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/gen
mkdir -p target/aar target/gen target/classes target/test-classes/com/android/tools
res=() packages=()
IFS=: read -ra aars <<< "$1"
for aar in "${aars[@]}"; do
    dir=$PWD/target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd target/classes && jar xf "$jar")
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt is aapt1: it reads ids only as <item type="id"> and knows no lStar.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/gen -F target/resources.apk
javac -nowarn -d target/classes $(find target/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalsarex.pocket\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.apk" \
    > target/test-classes/com/android/tools/test_config.properties
