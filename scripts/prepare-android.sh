#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR into
# target/aars/ .
#  1. unzips each AAR into target/aar/<name>/ and its classes.jar and libs/*.jar
#     into target/classes (on both the compile and the test classpath);
#  2. runs aapt over the app's res + every AAR's res, generating R.java for the
#     app and for every library package, and the binary resource apk
#     (target/resources.ap_) that Robolectric loads.
#  3. lays the compiled source tree target/src-main: links to src/main/java and
#     stubs/main/java, less the paths given as excluded (relative to src/main/java);
#  4. runs Debian's aidl over src/main/aidl.
# usage: prepare-android.sh <basedir> <builddir> "<excluded paths>"
set -euo pipefail
BASE=$1
OUT=$2
EXCLUDED=${3:-}
AARS=$OUT/aar
CLASSES=$OUT/classes
GEN=$OUT/generated-sources/r
LIBRES=$OUT/aar-res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29, Debian android-framework-res

mkdir -p "$CLASSES"
rm -rf "$AARS" "$GEN" "$LIBRES"
mkdir -p "$AARS" "$GEN" "$LIBRES"
for aar in "$OUT"/aars/*.aar; do
  unzip -qo "$aar" -d "$AARS/$(basename "$aar" .aar)"
done
rm -rf "$OUT/aars"   # copy-dependencies re-copies next build; avoids stale AARs after a version change

res_args=()
packages=()
for dir in "$AARS"/*/; do
  name=$(basename "$dir")
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$CLASSES"
  done
  pkg=$(grep -o 'package="[^"]*"' "$dir"AndroidManifest.xml | head -1 | cut -d'"' -f2)
  if [ -d "$dir"res ] && [ -n "$(ls -A "$dir"res)" ]; then
    cp -r "$dir"res "$LIBRES/$name"
    # aapt (v1) does not know the <id name="x"/> shorthand that AAPT2-built AARs use
    find "$LIBRES/$name" -path '*/values*/*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$LIBRES/$name")
    packages+=("$pkg")
  fi
done

rm -rf "$CLASSES/module-info.class" "$CLASSES/META-INF/versions"

# framework-res.apk is API 29; androidx.core >= 1.7 declares <attr name="android:lStar"/>
# (API 31). Build a one-attribute "android" package (-x => package id 0x01) that
# defines lStar with its real public id (android.R.attr.lStar = 0x01010647) and
# include it next to framework-res.apk.
LSTAR=$OUT/android-lstar
mkdir -p "$LSTAR/res/values"
echo '<manifest package="android"/>' > "$LSTAR/AndroidManifest.xml"
cat > "$LSTAR/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$LSTAR/AndroidManifest.xml" -S "$LSTAR/res" -F "$LSTAR.apk"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$LSTAR.apk" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/resources.ap_" \
  2> >(grep -v 'ResourceType W' >&2)   # drop aapt's harmless entry-count warnings about the lStar include
SRC=$OUT/src-main
rm -rf "$SRC"
mkdir -p "$SRC"
cp -rs "$BASE/src/main/java/." "$SRC/"
[ -d "$BASE/stubs/main/java" ] && cp -rs "$BASE/stubs/main/java/." "$SRC/"
for path in $EXCLUDED; do rm -rf "${SRC:?}/$path"; done

AIDL=$OUT/generated-sources/aidl
rm -rf "$AIDL"
mkdir -p "$AIDL"
if [ -d "$BASE/src/main/aidl" ]; then
  find "$BASE/src/main/aidl" -name '*.aidl' -exec aidl -I"$BASE/src/main/aidl" -o"$AIDL" {} \;
fi
echo "prepare-android: $(ls -d "$AARS"/*/ | wc -l) AARs, R for app + ${#packages[@]} library packages"
