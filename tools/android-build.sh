#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it in generate-sources), standing in for the
# Android Gradle plugin: installs Capacitor from npm, puts the classes of the AARs that Maven copied
# on the class path, links the resources with Debian's aapt into one apk per application id
# (tv, beta, mobile), writes the library R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
cap=node_modules/@capacitor/android/capacitor/src/main
splash=node_modules/@capacitor/splash-screen/android/src/main
framework=/usr/share/android-framework-res/framework-res.apk

[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund

# AAR classes go on the class path through target/classes (target/test-classes for test AARs).
resources=(-S src/main/res -S "$cap/res" -S "$splash/res")
packages=com.getcapacitor.android:com.capacitorjs.plugins.splashscreen
mkdir -p "$out/classes" "$out/test-classes"
for library in "$out"/aar/main/* "$out"/aar/test/*; do
  classes=$out/classes
  [[ $library == */aar/test/* ]] && classes=$out/test-classes
  if [[ $library == *.jar ]]; then
    unzip -qqo "$library" -d "$classes"
    continue
  fi
  dir=$out/aar/unpacked/$(basename "$library" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qqo "$library" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    resources+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
# What aapt 1 cannot read: <id> tags, and an API 30 value.
sed -i 's/<id name=/<item type="id" name=/' "$out"/aar/unpacked/*/res/values/values.xml
sed -i '/windowLayoutInDisplayCutoutMode/d' "$out"/aar/unpacked/core-splashscreen-*/res/values-v30/values-v30.xml

aapt package -x -f -M stubs/android-attrs/AndroidManifest.xml -S stubs/android-attrs/res \
  -F "$out/android-attrs.apk"

rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r"
for app in tv beta mobile; do
  manifest=src/main/AndroidManifest.xml
  options=()
  assets=$out/assets/$app
  rm -rf "$assets" && mkdir -p "$assets"
  cp -r "$cap/assets/." src/main/assets/. "$assets"
  case $app in
    beta) options=(--rename-manifest-package ru.drabevex.tv.beta) ;;
    mobile)
      manifest=src/mobile/AndroidManifest.xml
      options=(--rename-manifest-package ru.drabevex.mobile)
      cp -r src/mobile/assets/. "$assets" ;;
    tv) options=(--extra-packages "$packages" -m -J "$out/generated-sources/r") ;;
  esac
  # aapt warns about the stand-in attributes' ids; only its errors are shown.
  rm -f "$out/$app.apk"
  aapt package --auto-add-overlay --non-constant-id \
    -M "$manifest" -I "$framework" -I "$out/android-attrs.apk" "${resources[@]}" \
    -A "$assets" -F "$out/$app.apk" "${options[@]}" 2>&1 | { grep -i error || true; }
  [ -f "$out/$app.apk" ]
  config=$out/config/$app/com/android/tools
  mkdir -p "$config"
  cat > "$config/test_config.properties" <<EOF
android_resource_apk=$PWD/$out/$app.apk
android_merged_manifest=$PWD/$manifest
android_custom_package=ru.drabevex.tv
EOF
done
# The committed src/main/java/ru/drabevex/tv/R.java is the app's R.
rm "$out/generated-sources/r/ru/drabevex/tv/R.java"
