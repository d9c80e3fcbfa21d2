#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1/aar/files: their classes go into the app's classes
# (main) or the test classes (test), as an APK carries its libraries' classes. Then Debian's aapt
# builds R for the app and for each AAR with resources, and the resource package that Robolectric
# reads through test_config.properties.
set -euo pipefail
target=$(realpath -m "$1")
out="$target/aar"
top=$(pwd)
res_args=(-S "$top/src/main/res")
packages=()

unpack() { # folder of AARs, folder for their classes
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        local dir="$out/x/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done
}

unpack "$out/files/main" "$target/classes"
unpack "$out/files/test" "$target/test-classes"

rm -rf "$out/r" && mkdir -p "$out/r"
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$top/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.velvonia.app.phrasebooklib
PROPS
