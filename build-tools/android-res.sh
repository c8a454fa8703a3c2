#!/usr/bin/env bash
# Runs in generate-sources. Inputs: target/aars/{main,all}/*.aar (copied by maven-dependency-plugin).
# Outputs: AAR classes unpacked into target/aar-classes (main) / target/aar-test-classes (test-only),
#          R.java for app + every library package, target/resources.ap_, test_config.properties.
set -euo pipefail
BASE=${1:?basedir}; T="$BASE/target"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
U="$T/aar-unpacked"; MAIN_CLS="$T/aar-classes"; TEST_CLS="$T/aar-test-classes"
rm -rf "$U" "$MAIN_CLS" "$TEST_CLS" "$T/generated-sources/r"; mkdir -p "$U" "$MAIN_CLS" "$TEST_CLS" "$T/generated-sources/r"
RES_ARGS=(); PKGS=()
for aar in "$T"/aars/all/*.aar; do
  n=$(basename "$aar" .aar); d="$U/$n"; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aars/main/$n.aar" ]; then dest="$MAIN_CLS"; else dest="$TEST_CLS"; fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  if [ "$dest" = "$MAIN_CLS" ]; then
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 does not know the aapt2 shorthand <id name="x"/>: rewrite to <item type="id" name="x"/>
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      RES_ARGS+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
AAPT=(aapt package -f -m --auto-add-overlay --no-version-vectors
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" -A "$BASE/src/main/assets"
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$EXTRA")
"${AAPT[@]}" || { echo "FAILED: ${AAPT[*]}" >&2; exit 1; }
# kotlin-android-extensions is published shaded for kotlin-compiler-embeddable; kotlin-maven-plugin runs the
# unshaded kotlin-compiler, so relocate org.jetbrains.kotlin.com.intellij -> com.intellij.
KP="$T/kotlin-plugins"
java -cp "$KP/asm.jar:$KP/asm-commons.jar" "$BASE/build-tools/Relocate.java" "$KP/kotlin-android-extensions-embeddable.jar" "$KP/kotlin-android-extensions.jar"
mkdir -p "$T/generated-test-resources/robolectric/com/android/tools"
cat > "$T/generated-test-resources/robolectric/com/android/tools/test_config.properties" <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.elvitro.jtpu
P
