#!/usr/bin/env bash
# Run by Maven in generate-resources: puts the AARs' classes on the class paths, packages the manifest,
# the AARs' resources and the assets with Debian's aapt, compiles the R classes it writes, and tells
# Robolectric where that APK is.
set -euo pipefail
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
res=() packages=()

# unpack_aars SCOPE CLASSES: each AAR of target/aar/SCOPE not already taken, classes into CLASSES
unpack_aars() {
    for aar in "$target/aar/$1"/*.aar; do
        name=$(basename "$aar" .aar)
        [ "$1" = test ] && [ -d "$target/aar/main/$name" ] && continue
        dir=$target/aar/$1/$name
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
        [ "$1" = main ] || continue
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
        fi
    done
}
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets"
unpack_aars main "$target/classes"
unpack_aars test "$target/test-classes"

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    -A "$target/assets" -F "$target/ujian.apk" -m -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$target/classes" $(find "$target/generated-sources/r" -name '*.java')

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/ujian.apk
android_custom_package=id.sch.alirsyad.ujian
PROPS
