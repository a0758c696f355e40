#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs, runs Debian's aapt to make R and the
# resource apk that Robolectric reads, and builds the native engine stand-in (stubs/game) with gcc.
# Usage: prepare-android.sh BASEDIR JAVA_HOME
set -euo pipefail
base=$1; jdk=$2; t=$base/target
cd "$base"
framework=/usr/share/android-framework-res/framework-res.apk

# AARs: their classes go into target/classes (main) and target/test-classes (test), which Maven puts on the class
# paths; their res folders and packages go to aapt.
res_args=(); packages=()
for scope in main test; do
    out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
    mkdir -p "$out"
    for aar in "$t"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/$(basename "$aar" .aar)
        rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$aar")
        [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
        if [ "$scope" = main ] && [ -s "$d/R.txt" ]; then
            if [ -d "$d/res" ]; then
                # Debian's aapt reads ids only in the <item type="id"> form.
                find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
                res_args+=(-S "$d/res")
            fi
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
    rm -rf "$out/META-INF"
done

mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" -A src/main/assets -I "$framework" --extra-packages "$extra" \
    -F "$t/resources.apk"

# Robolectric reads the binary resources through this file on the test class path.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.valvodex.generic
PROPS

mkdir -p "$t/native"
gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" stubs/game/game.c -o "$t/native/libgame.so" -lpthread
