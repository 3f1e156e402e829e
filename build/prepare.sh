#!/usr/bin/env bash
# Prepares what Maven cannot: AAR classes on the class path, resources and R through Debian's aapt,
# the AIDL stub, BuildConfig, Robolectric's test config, and the source copy the compilers read.
# Arguments: flavor versionCode versionName updateUrl
set -euo pipefail
FLAVOR=$1 CODE=$2 NAME=$3 UPDATE_URL=$4
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes" "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/extra" "$T/src-main"

unpack() { # unpack an AAR once: classes (and libs) into the given class folder
  local aar=$1 dest=$2 name; name=$(basename "$aar" .aar)
  local x="$T/aar-x/$name"
  [ -f "$x/.done" ] && return 0
  rm -rf "$x"; mkdir -p "$x"; unzip -qo "$aar" -d "$x"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do # exit 11: nothing but the manifest in the jar
    if [ -f "$j" ]; then unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? = 11 ]; fi
  done
  if [ -d "$x/res" ]; then # aapt 1 reads <item type="id">, and framework-res (API 29) has no lStar
    find "$x/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  fi
  touch "$x/.done"
}
MAIN_AARS=$(ls "$T"/aar/main/*.aar 2>/dev/null || true)
for a in $MAIN_AARS; do unpack "$a" "$T/classes"; done
for a in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"
done

# Resources: the app's first, then each main AAR's; R for the app package stays the committed one.
RES=(-S src/main/res); PKGS=()
for a in $MAIN_AARS; do
  x="$T/aar-x/$(basename "$a" .aar)"
  [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ] && RES+=(-S "$x/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$x/res" ] && PKGS+=("$p")
done
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --min-sdk-version 26 --target-sdk-version 35 \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
rm -f "$T/generated-sources/r/net/ixlavex/mytools/R.java"

# Sources: src/main/java with the stand-ins for outside libraries that the app calls (stubs/app).
rm -rf "$T/src-main"; cp -r src/main/java "$T/src-main"; cp -r stubs/app/. "$T/src-main/"

# AIDL and BuildConfig
for f in $(cd src/main/aidl 2>/dev/null && find . -name '*.aidl'); do
  aidl -Isrc/main/aidl -o"$T/generated-sources/extra" "src/main/aidl/$f"
done
mkdir -p "$T/generated-sources/extra/net/ixlavex/mytools"
cat > "$T/generated-sources/extra/net/ixlavex/mytools/BuildConfig.java" <<JAVA
package net.ixlavex.mytools;

public final class BuildConfig {
  public static final String APPLICATION_ID = "net.ixlavex.mytools";
  public static final String FLAVOR = "$FLAVOR";
  public static final int VERSION_CODE = $CODE;
  public static final String VERSION_NAME = "$NAME";
  public static final String UPDATE_URL = "$UPDATE_URL";
}
JAVA

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=net.ixlavex.mytools
PROPS
