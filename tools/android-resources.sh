#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that Maven copied, puts their classes on
# the class paths and compiles the app's, Capacitor's and the AARs' resources with Debian's
# aapt (v1) into the R classes, the resource apk and Robolectric's test_config.properties.
# Usage: android-resources.sh TARGET_DIR CAPACITOR_MAIN_DIR APP_MAIN_DIR
set -euo pipefail
target=$1 capacitor=$2 app=$3
framework=/usr/share/android-framework-res/framework-res.apk

unpack_classes() { # AAR_DIR CLASSES_DIR
    local jar
    for jar in "$1"/classes.jar "$1"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "$jar" && rm -rf META-INF)
    done
    return 0
}

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" \
    "$target/test-classes/com/android/tools"

res=(-S "$app/res" -S "$capacitor/res")
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    unpack_classes "$dir" "$target/classes"
    [ -d "$dir/res" ] || continue
    # aapt v1 refuses <id name="x"/> in values XML
    find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # the project keeps its own androidx.coordinatorlayout.R
    [ "$package" = androidx.coordinatorlayout ] || packages+=("$package")
done
for aar in "$target"/test-aars/*.aar; do
    dir=$target/aar/test-$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    unpack_classes "$dir" "$target/test-classes"
done

# The manifest's own package is left out, so that the project's com.zenbenia.pos.R is the one compiled.
aapt package -f -m --auto-add-overlay -I "$framework" -M "$app/AndroidManifest.xml" "${res[@]}" \
    -A "$capacitor/assets" --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$capacitor/assets
android_custom_package=com.zenbenia.pos
EOF
