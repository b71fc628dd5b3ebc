#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and runs Debian's aapt, which makes the R classes
# (app and library packages) and the resource apk that Robolectric loads. Run by Maven in
# generate-sources with the build folder as $1.
set -e
B="$1"
mkdir -p "$B/aar" "$B/test-aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/aapt"
unpack() { # $1 = folder of .aar files, $2 = where their AARs go, $3 = where their classes go
    for f in "$1"/*.aar; do
        [ -f "$f" ] || continue
        d="$2/$(basename "$f" .aar)"
        if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
            rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
            for j in "$d/classes.jar" "$d"/libs/*.jar; do
                if [ -f "$j" ]; then
                    unzip -qo "$j" -d "$3" -x 'META-INF/*' || [ $? -eq 11 ] # 11: no META-INF to leave out
                fi
            done
        fi
    done
}
unpack "$B/aars" "$B/aar" "$B/classes"
unpack "$B/test-aars" "$B/test-aar" "$B/test-classes"
res=(); pkgs=()
for d in "$B"/aar/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep . | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$B/generated-sources/aapt" --extra-packages "$extra" -F "$B/app-resources.apk"
echo "android_resource_apk=$B/app-resources.apk" > "$B/test-classes/com/android/tools/test_config.properties"
