#!/usr/bin/env bash
# What the Android build makes from src/main/res, done with Debian's aapt: R for the app and for each
# AAR, the resources package and test_config.properties that Robolectric reads, the view-binding
# classes; and the AARs' classes put on the class paths (main ones in target/classes, the test
# runner's in target/test-classes).
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
gen=target/generated-sources/android
mkdir -p "$gen" target/classes target/test-classes/com/android/tools

for kind in main test; do
    for aar in target/aar-files/$kind/*.aar; do
        dir=target/aars/$kind/$(basename "$aar" .aar)
        [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
        # aapt 1 takes an id only in its <item type="id"> form.
        [ ! -d "$dir/res/values" ] || sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml
    done
done
classes() { for jar in "$@"; do [ -f "$jar" ] && unzip -qo "$jar" -d "$to"; done; return 0; }
to=target/classes classes target/aars/main/*/classes.jar target/aars/main/*/libs/*.jar
to=target/test-classes classes target/aars/test/*/classes.jar

res=(-S src/main/res)
packages=()
for aar in target/aars/main/*/; do
    # The app names only PictureSelector's classes; its layouts need ConstraintLayout, which it lacks.
    if [[ $aar != *pictureselector* ]] && [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$gen" -F target/app-resources.ap_ ${extra:+--extra-packages "$extra"}

python3 build/bindings.py src/main/res/layout "$gen" com.privolor.lilyclub

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/target/app-resources.ap_
android_custom_package=com.privolor.lilyclub
PROPS
