#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (see pom.xml), in place of Android's Gradle
# plugin: unpacks the AARs that target/aar holds onto the class paths, compiles the app's and the
# AARs' resources with Debian's aapt into target/resources.ap_, writes the libraries' R classes,
# fails when an id of the committed R.java came out otherwise, and writes Robolectric's
# test_config.properties.
set -euo pipefail
target=$(realpath "$1")
framework=/usr/share/android-framework-res/framework-res.apk
app_package=com.example.suptestsafeworker
gen=$target/generated-sources/r
unpacked=$target/aar/unpacked
rm -rf "$gen" "$unpacked"
mkdir -p "$gen" "$unpacked" "$target/classes" "$target/test-classes/com/android/tools"

res_dirs=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
for aar in "$target"/aar/test/*.aar; do
  dir=$unpacked/test-$(basename "$aar" .aar)
  unzip -q -o "$aar" classes.jar -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_dirs[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"

# The committed R.java is the app's R: the generated one only checks that its ids held.
app_r=$gen/${app_package//.//}/R.java
awk 'FNR == 1 { file++ }
     /class [a-z]+ / { type = $0; sub(/.* class /, "", type); sub(/ .*/, "", type) }
     file == 1 && /int [A-Za-z0-9_]+=0x/ {
       name = $0; sub(/.*int /, "", name); id = name; sub(/=.*/, "", name); sub(/.*=/, "", id); sub(/;.*/, "", id)
       built[type "." name] = id }
     file == 2 && /static int [A-Za-z0-9_]+ = [0-9]+;/ {
       name = $0; sub(/.*static int /, "", name); id = name; sub(/ .*/, "", name); sub(/.*= /, "", id); sub(/;.*/, "", id)
       want = sprintf("0x%08x", id)
       if ((type "." name) in built && built[type "." name] != want) {
         print "R." type "." name ": aapt gave " built[type "." name] ", R.java has " want; bad = 1 } }
     END { exit bad }' "$app_r" src/main/java/${app_package//.//}/R.java
rm "$app_r"

# Every library package gets an R; one holds the values and the others extend its classes, as a
# full copy for each would slow javac down a great deal.
full=${packages[0]}
full_r=$gen/${full//.//}/R.java
sed -i 's/public static final class/public static class/' "$full_r"
for package in "${packages[@]:1}"; do
  { echo "package $package;"
    echo "public final class R {"
    sed -n "s/.*public static class \([a-z]*\) .*/    public static final class \1 extends $full.R.\1 {}/p" "$full_r"
    echo "}"
  } > "$gen/${package//.//}/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPERTIES
