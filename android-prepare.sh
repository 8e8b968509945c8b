#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied to <target>/aar: their classes go to
# target/classes (androidx.test ones, which only the tests use, to target/test-classes), and one
# aapt run over src/main/res plus every AAR's res/ makes R.java and the resource apk that
# Robolectric reads through com/android/tools/test_config.properties.
set -e
target="$1"
framework="$2"
work="$target/aar-unpacked"
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resdirs=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$work/$name"
    unzip -q -o "$aar" -d "$work/$name"
    out="$target/classes"
    case "$name" in androidx.test*) out="$target/test-classes" ;; esac
    for jar in "$work/$name/classes.jar" "$work/$name"/libs/*.jar; do
        # support-v4's classes.jar holds only META-INF, and unzip exits 11 when nothing matches.
        [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]; }
    done
    [ -d "$work/$name/res" ] && resdirs+=(-S "$work/$name/res")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -I "$framework" \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview:android.support.mediacompat \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath -m src/main/assets)
android_custom_package=cwm.jhy.cwm
PROPS
