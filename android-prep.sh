#!/bin/bash
# Turns the AARs copied by maven-dependency-plugin (target/aars/*.aar) into
#  - classes in target/classes (never overwriting a class already there),
#  - aapt v1 compatible res folders (target/android/res/<aar>),
#  - R.java for the app and every library package (target/generated-sources/r),
#  - raw resources that the build brings in: OpenCV's cascades (Debian's opencv-data) and the
#    embedding network's stand-in (stubs/face_net.prototxt),
#  - a binary resource table target/android/resources.ap_,
#  - com/android/tools/test_config.properties for Robolectric (target/test-classes).
# Usage: android-prep.sh <basedir> <app-package> [framework-res.apk]
set -euo pipefail
B=$(cd "$1" && pwd); PKG=$2
FW=${3:-/usr/share/android-framework-res/framework-res.apk}
T=$B/target; A=$T/android; GEN=$T/generated-sources/r
rm -rf "$A" "$GEN"; mkdir -p "$A/aar" "$A/res" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
fwattrs=$A/framework-attrs.txt
aapt dump resources "$FW" 2>/dev/null | sed -n 's#.* android:attr/\([A-Za-z0-9_]*\):.*#\1#p' | sort -u > "$fwattrs"
pkgs=""; sopts=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d=$A/aar/$n
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  # -n: keep class files already present (the project's own copies compiled earlier win)
  [ -f "$d/classes.jar" ] && unzip -qn "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qn "$j" -d "$T/classes" -x 'META-INF/*'; done
  [ -d "$d/res" ] || continue
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  r=$A/res/$n; cp -r "$d/res" "$r"; sopts+=(-S "$r")
  # 1. qualifier folders for API 30+ (framework-res.apk is API 29; @android:color/system_* etc.)
  find "$r" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])$' -exec rm -rf {} +
  # 2. forward references to ids declared later with @+id
  find "$r" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
  v=$r/values/values.xml; [ -f "$v" ] || continue
  # 3. <macro> (aapt2 only): inline the values, drop the elements
  if grep -q '<macro ' "$v"; then
    sed -n 's#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\([<"]\\)|\2\\1|g#p' "$v" > "$r.macros.sed"
    find "$r" -name '*.xml' -exec sed -i -f "$r.macros.sed" -e '/<macro /d' {} +
  fi
  # 4. <id name=.../> shorthand, 5. dimen with a fraction, 6. format= on android: attrs in styleables
  sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
         -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
         -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "$v"
  # 7. framework attrs newer than the framework-res.apk in styleables (android:lStar): make them
  #    local attrs named android_X so the R.styleable field names the library uses still exist
  for a in $(grep -o '<attr name="android:[A-Za-z0-9_]*"' "$v" | cut -d: -f2 | tr -d '"' | sort -u | comm -23 - "$fwattrs"); do
    sed -i "s#<attr name=\"android:$a\"/>#<attr name=\"android_$a\" format=\"float|integer|reference|color|boolean|dimension|string\"/>#g" "$v"
    echo "android-prep: $n: android:$a -> android_$a" >&2
  done
done
mkdir -p "$A/appres/raw"
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml \
   /usr/share/opencv4/haarcascades/haarcascade_eye.xml "$B/stubs/face_net.prototxt" "$A/appres/raw/"
start=$(date +%s%N)
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" -S "$A/appres" "${sopts[@]}" \
  -I "$FW" --extra-packages "${pkgs#:}" -J "$GEN" -F "$A/resources.ap_"
echo "android-prep: aapt took $(( ($(date +%s%N) - start) / 1000000 )) ms, $(ls "$T"/aars/*.aar | wc -l) AARs" >&2
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
PROPS
