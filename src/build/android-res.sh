#!/usr/bin/env bash
# Maven step (generate-sources) that does what the Android Gradle plugin would: unpacks the AARs that
# dependency:copy-dependencies put in target/aars (and target/test-aars), puts their classes on the
# class path (target/classes, test-only ones in target/test-classes), and runs aapt over the app's
# and the AARs' resources to make the R classes (target/generated-sources/r) and
# target/resources.ap_, which Robolectric loads.
set -euo pipefail
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=()
packages=()
for scope in aars test-aars; do
  out=$t/classes
  [ "$scope" = test-aars ] && out=$t/test-classes
  for aar in "$t/$scope"/*/*.aar; do
    name=$(basename "$aar" .aar)
    # A test-scope copy of a main AAR is already on the main class path.
    [ "$scope" = test-aars ] && [ -e "$t/unpacked/$name" ] && [ ! -e "$t/unpacked/$name/.test" ] && continue
    d=$t/unpacked/$name
    rm -rf "$d"
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ "$scope" = test-aars ] && touch "$d/.test"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # Debian's aapt is v1 and knows framework attributes up to API 29.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>##g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# ResourcesCompat reads the lStar attribute under its android: name, which aapt dropped above.
sed -i 's#^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar=\2;#' \
  "$t/generated-sources/r/androidx/core/R.java"
