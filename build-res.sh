#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the unpacked AARs' classes on the class path, makes R for the app
# and each library with resources, and the resource apk and test config that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S res)
packages=()
for file in $t/aars/*.aar $t/aars/*.apklib; do
    rm -rf "${file%.*}" && mkdir -p "${file%.*}" && (cd "${file%.*}" && jar xf "../$(basename "$file")")
done
for aar in $t/aars/*/; do
    [ -f "$aar/classes.jar" ] && (cd $t/classes && jar xf "../../$aar/classes.jar")
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p $t/test-aar-classes
for file in $t/test-aars/*.aar; do
    (cd $t/test-aar-classes && jar xf "../../$file" classes.jar && jar xf classes.jar && rm classes.jar)
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M AndroidManifest.xml "${res[@]}" -A assets \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
base=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$base/$t/resources.ap_
android_merged_manifest=$base/AndroidManifest.xml
android_merged_assets=$base/assets
android_custom_package=ir.pelretro.app
EOF
