#!/usr/bin/env bash
# Builds the Android parts Maven cannot: merges the classes of the unpacked AARs into one jar,
# compiles the resources of the app and the AARs with Debian's aapt into one table (res.apk),
# generates the R classes of every package, and writes Robolectric's test_config.properties.
# Usage: android-res.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
for aar in "$aars"/*.aar; do
    [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done

# 1. classes of the AARs (and the jars they carry), where javac and the tests find them
if [ "$(ls "$aars" "$target"/test-aars 2>/dev/null)" != "$(cat "$target/aar-classes.stamp" 2>/dev/null)" ]; then
    mkdir -p "$target/classes"
    for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x "META-INF/*" 2>/dev/null || true
    done
    # AARs that only the tests use (androidx.test:monitor for Robolectric)
    mkdir -p "$target/test-classes"
    for aar in "$target"/test-aars/*.aar; do
        [ -f "$aar" ] && unzip -p "$aar" classes.jar > "$target/test-aar.jar" && unzip -qo "$target/test-aar.jar" -d "$target/test-classes" -x "META-INF/*" 2>/dev/null || true
    done
    ls "$aars" "$target"/test-aars > "$target/aar-classes.stamp" 2>/dev/null || true
fi

# 2. the AARs' resources, touched up for aapt 1
fixed=$target/aar-res
rm -rf "$fixed"
mkdir -p "$fixed"
resargs=()
packages=()
for aar in "$aars"/*/; do
    name=$(basename "$aar")
    [ -d "$aar/res" ] || continue
    [ -n "$(ls -A "$aar/res")" ] || continue
    cp -r "$aar/res" "$fixed/$name"
    for dir in "$fixed/$name"/*-v*; do
        [ -d "$dir" ] || continue
        level=$(basename "$dir" | sed -n 's/.*-v\([0-9][0-9]*\)$/\1/p')
        if [ -n "$level" ] && [ "$level" -gt 29 ]; then rm -rf "$dir"; fi
    done
    find "$fixed/$name" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
        s/<attr format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;' {} +
    find "$fixed/$name" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    resargs+=(-S "$fixed/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
done
packages+=(com.nornerex.core com.nornerex.map2d com.nornerex.vtm)

# 3. one resource table for the app and the AARs, and every package's R
mkdir -p "$base/src/main/assets" "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${resargs[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/res.apk" \
    --extra-packages "$extra"

# 4. where Robolectric finds them
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/res.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.nornerex.alminav
PROPS
