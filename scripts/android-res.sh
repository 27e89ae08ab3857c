#!/usr/bin/env bash
# Builds the Android side of the project for Maven: puts the AARs' classes on the class path,
# makes R (for the app and for each library with resources) and the resource apk with Debian's
# aapt, and points Robolectric at that apk.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aars-x" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aars-x/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.core's res holds all of support-compat's names, and aapt stops on two of them;
    # android.support.compat.R is still made through --extra-packages.
    if [ -d "$dir/res" ] && [ "$package" != "android.support.compat" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

echo "android_resource_apk=$(pwd)/$target/resources.ap_" \
    > "$target/test-classes/com/android/tools/test_config.properties"
