#!/usr/bin/env bash
# Build step (generate-sources, run by pom.xml): puts the unpacked AARs' classes on the class path,
# links the resources with Debian's aapt (R.java and target/resources.ap_) and writes Robolectric's test_config.properties.
# Usage: prepare.sh BASEDIR
set -euo pipefail
base=$1
T=$base/target; A=$T/aars
mkdir -p "$T/test-classes"

# 1. AARs (copied by maven-dependency-plugin) unpacked, one folder each; target/classes is made anew
#    from their classes (kotlinc writes to target/kotlin-classes: it can't read nested classes from its
#    own output folder; the pom copies its classes into target/classes before javac).
rm -rf "$T/classes" "$T/kotlin-classes"; mkdir -p "$A" "$T/classes" "$T/kotlin-classes"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$A/$n
  if [ ! -f "$d.done" ] || [ "$f" -nt "$d.done" ]; then rm -rf "$d"; unzip -qo "$f" -d "$d"; touch "$d.done"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$T/classes"; fi
  done
done

# 2. Resources: library res/ copied and fixed for aapt 1, then one aapt run for all R classes.
L=$T/lib-res; rm -rf "$L"; mkdir -p "$L"
S=(-S "$base/src/main/res")
if [ -d "$base/stubs/android/res" ]; then S+=(-S "$base/stubs/android/res"); fi
pk=it.gmariotti.cardslib.library
for d in "$A"/*/; do
  n=$(basename "$d")
  case $n in monitor-*|espresso-*) continue ;; esac
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | sed 's/.*="\(.*\)"/\1/')
    if [ -n "$p" ]; then pk="$pk:$p"; fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$L/$n"; S+=(-S "$L/$n")
  fi
done
find "$L" -path '*/values*/*.xml' -exec perl -pi -e '
  s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
  s{<attr format="[^"]*" name="(android:[^"]*)"}{<attr name="$1"}g;
  s{<attr name="(android:[^"]*)" format="[^"]*"}{<attr name="$1"}g;' {} +
find "$L" -path '*/layout*/*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
assets=$base/src/main/assets
if [ ! -d "$assets" ]; then assets=$T/no-assets; mkdir -p "$assets"; fi
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  -A "$assets" --extra-packages "$(echo "$pk" | tr ':' '\n' | sort -u | paste -sd:)"

# 3. Where Robolectric finds the app.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$T/resources.ap_
android_custom_package=ru.brivatec
PROPS
