#!/usr/bin/env bash
# Build step for Maven: unpacks the androidx AARs (classes onto the class path, res for aapt),
# has Debian's aapt make R and the resource APK, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar"
resources=()
packages=()
unpack() { # aar files dir, classes dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] && { [ "$1" = "$target/aar-files" ] || [ ! -e "$target/aar-files/$(basename "$aar")" ]; } || continue
        dir="$target/aar/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null || true
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
        # Debian's aapt knows ids only as <item type="id">, and its framework has no lStar.
        [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            [ -d "$dir/res" ] && resources+=(-S "$dir/res")
        fi
    done
}
unpack "$target/aar-files" "$target/classes"
unpack "$target/aar-test-files" "$target/test-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.welvalor.lifetime
PROPS
