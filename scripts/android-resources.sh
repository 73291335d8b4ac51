#!/usr/bin/env bash
# Android's part of the build that Maven lacks (run by Maven at generate-sources): each AAR's
# classes go onto the class path (target/classes and target/aar-classes.jar), the app's, Capacitor's and the libraries'
# resources go through Debian's aapt into one resources apk with the R classes of every package,
# and Robolectric is told where the manifest, the apk and the assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
work=$target/aar-unpacked
gen=$target/generated-sources/r
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$work" "$gen" "$target/assets" "$target/aar-classes" "$target/aar-classes.jar"
mkdir -p "$work" "$gen" "$target/classes" "$target/aar-classes" "$target/assets" "$target/test-classes/com/android/tools"

resdirs=(-S src/main/res -S "$capacitor/res")
packages=(com.caltanex.nativeLayer com.getcapacitor.android)
for aar in "$target"/aar/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/aar-classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt (v1) against API 29 framework resources needs these three rewrites.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
        resdirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# javac and the tests take them from target/classes, Kotlin from a jar.
cp -r "$target/aar-classes/." "$target/classes/"
(cd "$target/aar-classes" && zip -q -r "$target/aar-classes.jar" .)

cp -r "$capacitor/assets/." "$target/assets/"
if [ -d src/main/assets ]; then cp -r src/main/assets/. "$target/assets/"; fi

extra=$(printf '%s:' "${packages[@]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "${extra%:}" -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_merged_assets=$target/assets
android_custom_package=com.caltanex
EOF
