#!/usr/bin/env bash
# Unpacks the AARs and the ViewPagerIndicator apklib that Maven copied to target/aar, then links
# every res/ folder with aapt into target/resources.ap_ and R.java (shared/BUILD.md).
set -euo pipefail
cd "$(dirname "$0")"
T=target; U=$T/unpacked
rm -rf "$U" "$T/generated-sources/r" "$T/generated-sources/apklib"
mkdir -p "$U" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/apklib" "$T/test-classes/com/android/tools"
res_args=(); pkgs=()
for f in "$T"/aar/*.aar "$T"/aar/*.apklib; do
  d="$U/$(basename "$f")"; mkdir -p "$d"
  unzip -qo "$f" 'classes.jar' 'res/*' 'src/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$T/classes" 2>/dev/null
  [ -f "$d/AndroidManifest.xml" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$d/res")
  fi
done
# ViewPagerIndicator: build its indicator from the apklib's sources, imports mapped as Jetifier does.
for j in CirclePageIndicator PageIndicator; do
  src=$(find "$U" -name "$j.java" | head -1)
  mkdir -p "$T/generated-sources/apklib/com/viewpagerindicator"
  sed -e 's/android\.support\.v4\.view\.ViewPager/androidx.viewpager.widget.ViewPager/g' \
      -e 's/android\.support\.v4\.view\./androidx.core.view./g' "$src" \
      > "$T/generated-sources/apklib/com/viewpagerindicator/$j.java"
done
extra=$(printf '%s\n' "${pkgs[@]}" rocks.wildmud.android.libs | grep -v '^com.garteria.mobile.newapps$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.garteria.mobile.newapps\n' \
  "$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
