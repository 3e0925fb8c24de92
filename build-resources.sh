#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AAR's classes on the class path, makes R and the resource
# apk with Debian's aapt, and tells Robolectric where they are.
set -euo pipefail
top=$(pwd)
cd target
rm -rf aar-unpacked gen && mkdir -p aar-unpacked gen classes test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
done
# aapt v1 rejects <id name>, format on android: attributes and @id before @+id in these resources.
sed -i -E 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g;
    s/(<attr name="android:[^"]*") format="[^"]*"/\1/g' aar-unpacked/*/res/values*/*.xml
sed -i 's#@id/#@+id/#g' aar-unpacked/*/res/layout*/*.xml
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_
javac -nowarn -encoding UTF-8 -d classes $(find gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=com.example.tableorder
PROPERTIES
