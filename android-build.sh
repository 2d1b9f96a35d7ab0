#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aars
# (classes onto target/classes, test-only ones onto target/test-classes), makes R for the app and
# for every library with resources with Debian's aapt, packs the resources Robolectric loads, and
# writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r" "$target/test-config/com/android/tools"

unpack() { # $1 aar, $2 class folder; prints the res folder and package when the AAR has R.txt
    local aar=$1 classes=$2 dir
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        # aapt v1 does not know the <id name="x"/> shorthand
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        echo "$dir/res $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
}

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    read -r res pkg < <(unpack "$aar" "$target/classes"; echo) || true
    if [ -n "${res:-}" ]; then res_args+=(-S "$res"); packages+=("$pkg"); fi
done
for aar in "$target"/test-aars/*.aar; do
    [ -e "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.simple.apps.video.editor
EOF
