#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after maven-dependency-plugin
# copied the AARs to target/aar/main (compile+runtime scope) and target/aar/test (test only).
#  1. puts every AAR's classes.jar (and libs/*.jar) on the class path by unzipping it into
#     target/classes (main AARs) or target/test-classes (test AARs);
#  2. runs Debian's aapt over src/main/res + every AAR's res/ -> target/resources.ap_ (the
#     resource apk Robolectric loads) and R.java for every AAR package that has an R.txt
#     (the app's own R.java from aapt is deleted: the hand-written one is compiled instead,
#     after checking that its ids are the ones aapt assigned), and adds src/main/assets to it;
#  3. writes target/AndroidManifest.xml (src manifest + uses-sdk + test AARs' activities) and
#     com/android/tools/test_config.properties for Robolectric.
# Needs: bash, unzip, perl, aapt (apt-get install unzip aapt android-framework-res).
set -euo pipefail

BASEDIR=${1:?basedir}
APP_PACKAGE=${2:?app package}
# What aapt links against (-I). Debian's framework-res.apk is API 29; the android-all 14
# jar (API 34) also works with this aapt, the android-all 15 jar does not.
FRAMEWORK=${3:-/usr/share/android-framework-res/framework-res.apk}
MIN_SDK=${MIN_SDK:-24}
TARGET_SDK=${TARGET_SDK:-35}

T="$BASEDIR/target"
X="$T/aar-x"                      # unpacked AARs
GEN="$T/generated-sources/r"      # R.java of main AAR packages
GEN_TEST="$T/generated-test-sources/r"
SRC_MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
MANIFEST="$T/AndroidManifest.xml"  # src manifest + <uses-sdk> if missing + test AARs' activities
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
HAND_R="$BASEDIR/src/main/java/${APP_PACKAGE//.//}/R.java"
APK="$T/resources.ap_"

for tool in unzip aapt; do
  command -v "$tool" >/dev/null || { echo "android-prepare: '$tool' missing (apt-get install unzip aapt android-framework-res)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-prepare: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$X" "$GEN" "$GEN_TEST"
mkdir -p "$X" "$GEN" "$GEN_TEST" "$T/classes" "$T/test-classes/com/android/tools"

# ---- 1. unpack AARs, classes onto the class path --------------------------------------
declare -A SCOPE_OF_PKG=()
RES_DIRS=()
for scope in main test; do
  [ "$scope" = main ] && dest="$T/classes" || dest="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="$X/$scope/$(basename "$aar" .aar)"
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || [ $? -eq 11 ]
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_DIRS+=("$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      # a package needed by main code stays main even if a test AAR shares it
      [ "${SCOPE_OF_PKG[$pkg]:-}" = main ] || SCOPE_OF_PKG[$pkg]=$scope
    fi
  done
done

# ---- 2. manifest for the test apk: a minimal "merge" -----------------------------------------
# Test AARs declare activities that tests launch (ui-test-manifest: androidx.activity.ComponentActivity,
# used by createComposeRule()); they are copied in. Main AARs' providers (androidx.startup's
# InitializationProvider: lifecycle-process, emoji2, profileinstaller) are left out on purpose.
ACTIVITIES=$(for m in "$X"/test/*/AndroidManifest.xml; do [ -f "$m" ] && perl -0777 -ne \
  'while (/(<activity\b[^>]*?\/>|<activity\b[^>]*[^\/]>.*?<\/activity>)/sg) { print "        $1\n" }' "$m"; done)
ACTIVITIES=${ACTIVITIES//\$\{applicationId\}/$APP_PACKAGE}
ACTIVITIES="$ACTIVITIES" MIN_SDK="$MIN_SDK" TARGET_SDK="$TARGET_SDK" perl -0777 -pe '
  s{(<manifest\b[^>]*>)}{$1\n    <uses-sdk android:minSdkVersion="$ENV{MIN_SDK}" android:targetSdkVersion="$ENV{TARGET_SDK}" />} unless /<uses-sdk\b/;
  s{(\s*</application>)}{\n$ENV{ACTIVITIES}$1} if length $ENV{ACTIVITIES};' "$SRC_MANIFEST" > "$MANIFEST"

# ---- 3. aapt ------------------------------------------------------------------------------
# aapt (v1) predates two things that AARs now contain:
#  - <id name="x"/> (aapt2 shorthand) -> <item name="x" type="id"/>
#  - declare-styleable children naming framework attrs newer than $FRAMEWORK (e.g.
#    android:lStar, API 31, in androidx.core's ColorStateListItem): renamed to a local attr
#    android_X, so R.styleable.<Styleable>_android_X still exists for the library's code
#    (it then reads "no value" instead of crashing with NoSuchFieldError).
KNOWN_ATTRS="$T/framework-attrs.txt"
aapt dump resources "$FRAMEWORK" 2>/dev/null | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$KNOWN_ATTRS"
if [ ${#RES_DIRS[@]} -gt 0 ]; then
  find "${RES_DIRS[@]}" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
  find "${RES_DIRS[@]}" -path '*/values*/*.xml' -print0 | xargs -0 -r grep -ho '<attr name="android:[A-Za-z0-9_]*"[[:space:]]*/>' \
    | sed 's/.*android:\([A-Za-z0-9_]*\).*/\1/' | sort -u | comm -23 - "$KNOWN_ATTRS" | while read -r a; do
      echo "android-prepare: framework lacks android:$a, declared as local attr android_$a" >&2
      find "${RES_DIRS[@]}" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"float|integer|reference|color|boolean|dimension|string\"/>#g"
    done
fi

EXTRA=$(IFS=:; echo "${!SCOPE_OF_PKG[*]}")
S_ARGS=(-S "$APP_RES")
for r in "${RES_DIRS[@]}"; do S_ARGS+=(-S "$r"); done
run_aapt() {  # $1 = apk to write, rest = extra aapt args
  local out=$1; shift
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$MANIFEST" "$@" "${S_ARGS[@]}" -I "$FRAMEWORK" \
    -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
    --output-text-symbols "$T" -F "$out"
}

# Pin the ids of the hand-written R.java: pass 1 links without pins and lists the real resource
# names (R field Theme_IXVOTRA = style Theme.IXVOTRA), then public.xml is generated from R.java.
PUBLIC_RES="$T/generated-res/public"
# one declaration per line, so the awk below sees "class x {" and "int y = 0x..;" separately
[ -f "$HAND_R" ] && sed 's/[{;]/&\n/g' "$HAND_R" > "$T/hand-R.txt"
rm -rf "$PUBLIC_RES"; mkdir -p "$PUBLIC_RES/values"
if [ -f "$HAND_R" ]; then
  run_aapt "$T/unpinned.ap_"
  aapt dump resources "$T/unpinned.ap_" | sed -n 's/.*spec resource 0x7f[0-9a-f]* [^:]*:\([a-z]*\)\/\([^:]*\):.*/\1 \2/p' > "$T/resource-names.txt"
  awk '
    FNR == NR { n = $2; gsub(/[.:-]/, "_", n); real[$1 "/" n] = $2; next }
    /class [a-z_]+/ { match($0, /class [a-z_]+/); cls = substr($0, RSTART + 6, RLENGTH - 6) }
    /static (final )?int [A-Za-z0-9_]+ *= *0x/ && cls != "styleable" {
      match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
      match($0, /0x[0-9a-fA-F]+/); val = substr($0, RSTART, RLENGTH)
      if ((cls "/" name) in real) printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", cls, real[cls "/" name], val
    }
    BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from the hand-written R.java by tools/android-prepare.sh -->\n<resources>" }
    END { print "</resources>" }' "$T/resource-names.txt" "$T/hand-R.txt" > "$PUBLIC_RES/values/public.xml"
  rm -rf "$GEN"; mkdir -p "$GEN"
fi
run_aapt "$APK" -S "$PUBLIC_RES"
# src/main/assets into the resource apk, so Robolectric serves it. Not with aapt: its -A rejects
# file names that are not ASCII (the samples are named in Chinese), and `aapt add` stores names
# without the zip's UTF-8 flag, which Robolectric then reads as Latin-1. The JDK's jar writes the flag.
[ -d "$APP_ASSETS" ] && jar --update --no-manifest --file "$APK" -C "$BASEDIR/src/main" assets

# the app's R: the hand-written one is compiled; aapt's is only used to check ids
rm -f "$GEN/${APP_PACKAGE//.//}/R.java"
if [ -f "$HAND_R" ]; then
  awk '
    FNR == NR { if ($1 == "int") id[$2 "." $3] = tolower($4); next }   # target/R.txt
    /class [a-z_]+/ { match($0, /class [a-z_]+/); cls = substr($0, RSTART + 6, RLENGTH - 6) }
    /static (final )?int [A-Za-z0-9_]+ *= *0x/ {
      match($0, /int [A-Za-z0-9_]+/); name = substr($0, RSTART + 4, RLENGTH - 4)
      match($0, /0x[0-9a-fA-F]+/); val = tolower(substr($0, RSTART, RLENGTH))
      if (!((cls "." name) in id)) { printf "android-prepare: R.%s.%s is no resource of the app or its AARs\n", cls, name > "/dev/stderr"; bad = 1 }
      else if (id[cls "." name] != val) { printf "android-prepare: R.%s.%s = %s in R.java but aapt gave %s\n", cls, name, val, id[cls "." name] > "/dev/stderr"; bad = 1 }
    }
    END { exit bad }' "$T/R.txt" "$T/hand-R.txt"
fi
# R classes of test-only AAR packages go to the test sources
for pkg in "${!SCOPE_OF_PKG[@]}"; do
  if [ "${SCOPE_OF_PKG[$pkg]}" = test ]; then
    mkdir -p "$GEN_TEST/${pkg//.//}"
    mv "$GEN/${pkg//.//}/R.java" "$GEN_TEST/${pkg//.//}/R.java"
  fi
done
find "$GEN" -mindepth 1 -type d -empty -delete

# ---- 4. Robolectric's build-system config ------------------------------------------------
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
EOF
echo "android-prepare: $(ls "$T/aar/main" | wc -l) main + $(ls "$T/aar/test" 2>/dev/null | wc -l) test AARs, R for ${#SCOPE_OF_PKG[@]} packages, $APK"
