#!/usr/bin/env bash
# Called by Maven (generate-sources) after dependency:copy-dependencies put every
# (transitive) AAR into target/aars. For each AAR: its classes.jar and libs/*.jar
# are unzipped into target/classes (so javac, kotlinc and surefire see them), its
# res/ is handed to Debian's aapt v1 together with the app's res/. aapt writes
# R.java (app package + every AAR package + extra app packages) and a binary
# resource apk, which Robolectric reads via com/android/tools/test_config.properties.
# It also lays the sources to compile into target/src-main (see below).
# Usage: aar-prep.sh <project basedir> <build directory>
set -euo pipefail
base=$1; out=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$out/generated-sources/r
cfg=$out/test-classes/com/android/tools
rm -rf "$out/aar" "$gen" "$out/src-main"; mkdir -p "$out/aar" "$gen" "$cfg" "$out/classes"

# the compiled sources: src/main/java and the stand-ins of stubs/java, less what build/excluded.txt lists
# (one path a line, relative to the project; # starts a comment)
cp -r "$base/src/main/java" "$out/src-main"
if [ -d "$base/stubs/java" ]; then cp -r "$base/stubs/java/." "$out/src-main/"; fi
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$base/build/excluded.txt" | while read -r f; do
  f=${f#src/main/java/}; f=${f#stubs/java/}
  if [ -n "$f" ]; then rm -f "$out/src-main/$f"; fi
done

res_args=(); pkgs=(com.obnomex.p4plib com.obnomex.audio)
for f in "$out"/aars/*.aar; do
  d=$out/aar/$(basename "$f" .aar)
  mkdir -p "$d"
  unzip -q -o "$f" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    # META-INF stays out but for the *.kotlin_module files, through which Kotlin finds top-level functions
    # (exit 11: nothing of the kind in that jar)
    if [ -f "$j" ]; then
      unzip -qq -o "$j" -x 'META-INF/*' -d "$out/classes" 2>/dev/null || [ $? = 11 ]
      unzip -qq -o "$j" 'META-INF/*.kotlin_module' -d "$out/classes" 2>/dev/null || [ $? = 11 ]
    fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 rejects four things aapt2-built AARs contain: bare <id name=".."/> (write <item type="id">),
    # a format on a framework attr inside declare-styleable (drop the format), "@id/x" used before
    # the "@+id/x" that defines it in the same layout (write "@+id/x"), and android:lStar, which the API-29
    # framework lacks (an own attr android_lStar keeps androidx.core's styleable field of that name)
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    res_args+=(-S "$d/res")
  fi
  # an R class is needed for every AAR whose R.txt is non-empty (its classes.jar refers to it)
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# a stand-in of stubs/java that replaces a served class: the served .class files go, so that the compiled stand-in is used
if [ -d "$base/stubs/java" ]; then
  (cd "$base/stubs/java" && find . -name '*.java') | while read -r f; do
    c=${f%.java}; rm -f "$out/classes/$c.class" "$out/classes/$c"\$*.class
  done
fi
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx com.obnomex.app | sort -u | paste -sd: -)

assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
aapt package -f -m --auto-add-overlay "${assets[@]}" \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" -F "$out/resources.ap_"

cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.obnomex.app
PROPS
echo "aar-prep: $(ls "$out"/aars/*.aar | wc -l) AARs, $(( ${#res_args[@]} / 2 )) AAR res dirs linked, R for $(echo "$extra" | tr ':' '\n' | wc -l) extra packages"
