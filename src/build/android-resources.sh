#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Before it, maven-dependency-plugin has copied
# the AARs into target/aar (main: compile+runtime scope) and target/aar-test (test scope).
#  1. unzip each AAR into target/aar/<name>/, its classes.jar (and libs/*.jar) into
#     target/classes (test AARs: target/test-classes), so javac and surefire see them;
#  2. aapt (Debian, v10) links src/main/res with every AAR's res/ into R.java for the app
#     package and each library package, plus target/app-resources.ap_ (binary resources);
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
# Needs: bash, unzip, aapt, android-framework-res (apt-get install aapt android-framework-res unzip).
set -euo pipefail
BASEDIR=${1:?basedir}
TARGET=${2:?build directory}
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
GEN=$TARGET/generated-sources/r
APK=$TARGET/app-resources.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }

# unpack_aars <dir with *.aar> <classes output dir>; appends to RES_ARGS / PACKAGES
RES_ARGS=()
PACKAGES=""
unpack_aars() {
  local dir=$1 classes=$2 aar d pkg j
  mkdir -p "$classes"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi
    done
    pkg=$(manifest_package "$d/AndroidManifest.xml")
    # the old support library (under material-dialogs) redefines AndroidX's attributes in other formats:
    # its resources are not linked, its R classes come from the AndroidX resources of the same names
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ $pkg != android.support.* ]]; then
      # aapt v10 knows <item type="id" name=".."/>, not the short <id name=".."/> (lifecycle 2.3+, savedstate 1.1+)
      { grep -rlZ --include='*.xml' '<id name=' "$d/res" || true; } | xargs -0 -r sed -i 's|<id name=\("[^"]*"\)[[:space:]]*/>|<item type="id" name=\1/>|g'
      RES_ARGS+=(-S "$d/res")
    fi
    [ -n "$pkg" ] && PACKAGES="$PACKAGES${PACKAGES:+:}$pkg"
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
}

unpack_aars "$TARGET/aar" "$TARGET/classes"
MAIN_RES_ARGS=("${RES_ARGS[@]}")
MAIN_PACKAGES=$PACKAGES
RES_ARGS=(); PACKAGES=""
unpack_aars "$TARGET/aar-test" "$TARGET/test-classes"   # classes only: test AARs are not linked

APP_PACKAGE=$(manifest_package "$MANIFEST")
rm -rf "$GEN"; mkdir -p "$GEN"
ARGS=(package -f -m --auto-add-overlay
  -M "$MANIFEST"
  -I "$FRAMEWORK"
  -J "$GEN"
  -F "$APK")
[ -d "$RES" ] && ARGS+=(-S "$RES")        # first -S wins over the libraries' resources
ARGS+=("${MAIN_RES_ARGS[@]}")
[ -d "$ASSETS" ] && ARGS+=(-A "$ASSETS")
[ -n "$MAIN_PACKAGES" ] && ARGS+=(--extra-packages "$MAIN_PACKAGES")
echo "aapt ${ARGS[*]}"
"$AAPT" "${ARGS[@]}"

CFG=$TARGET/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$CFG")"
cat > "$CFG" <<CONFIG
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
CONFIG
echo "wrote $CFG"
