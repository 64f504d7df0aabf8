#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AAR and apklib dependencies that Maven copied to
# target/libs, puts the AARs' classes into target/classes (the test AARs' into target/test-classes),
# and runs aapt once to make R for the app and its libraries and the resource package
# target/resources.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/unpacked
gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes
for lib in target/test-libs/*.aar; do
    unzip -qo "$lib" classes.jar -d "$out/test"
    unzip -qo "$out/test/classes.jar" -d target/test-classes
done
res=()
for lib in target/libs/*.aar target/libs/*.apklib; do
    dir="$out/$(basename "$lib")"
    unzip -qo "$lib" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition:com.handmark.pulltorefresh.library
