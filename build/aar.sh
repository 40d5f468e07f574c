#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, their classes onto the class paths, and compiles the app's resources with theirs
# through Debian's aapt into target/resources.ap_, with the R classes in target/generated-sources/r.
# Robolectric finds that APK through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar
rm -rf "$work"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=()
packages=()
for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -e "$target/aars/main/$name.aar" ]; then
        classes=$target/classes
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
        fi
    else
        classes=$target/test-classes
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
    fi
done

manifest=$base/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.calrotec.sysscan
PROPS
