#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that maven-dependency-plugin listed, merges
# their classes into one jar for javac (-extdirs) and surefire, makes R and the resources package
# with aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar
fw=/usr/share/android-framework-res/framework-res.apk

# unpack LIST DIR: each AAR of LIST into DIR/N, their classes merged into DIR.jar
unpack() {
    rm -rf "$2" "$2.classes" && mkdir -p "$2" "$2.classes"
    local i=0 aar
    for aar in $(tr ':' ' ' < "$1"); do
        i=$((i + 1))
        mkdir -p "$2/$i" && (cd "$2/$i" && jar xf "$aar")
        for j in "$2/$i"/classes.jar "$2/$i"/libs/*.jar; do
            [ -f "$j" ] && (cd "$2.classes" && jar xf "$OLDPWD/$j")
        done
    done
    rm -rf "$2.classes/META-INF"
    jar cf "$2.jar" -C "$2.classes" .
}

if [ ! -f $out/ext/aars.jar ] || ! cmp -s $out/compile.txt $out/ext/list.txt; then
    mkdir -p $out/ext $out/ext-test
    unpack $out/compile.txt $out/u && mv $out/u.jar $out/ext/aars.jar
    # The AARs that only the tests bring (Robolectric's androidx.test).
    tr ':' '\n' < $out/compile.txt | sort > $out/c.sorted
    tr ':' '\n' < $out/test.txt | sort | comm -13 $out/c.sorted - | paste -sd: > $out/testonly.txt
    unpack $out/testonly.txt $out/t && mv $out/t.jar $out/ext-test/aars-test.jar
    cp $out/compile.txt $out/ext/list.txt
fi

res=(-S src/main/res)
pkgs=()
n=$(tr ':' '\n' < $out/compile.txt | grep -c .)
for i in $(seq 1 "$n"); do
    [ -d $out/u/$i/res ] && res+=(-S $out/u/$i/res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $out/u/$i/AndroidManifest.xml | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'anime.app.com.appnime' | awk '!seen[$0]++' | paste -sd:)

mkdir -p target/generated-sources/r target/android
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $fw "${res[@]}" \
    --extra-packages "$extra" -J target/generated-sources/r -F target/android/resources.ap_

mkdir -p $out/config/com/android/tools
cat > $out/config/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/android/resources.ap_
android_custom_package=anime.app.com.appnime
EOF
