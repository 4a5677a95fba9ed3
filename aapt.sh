#!/bin/sh
# Unpacks the AAR libraries (classes and resources) and builds R.java and the resource package with aapt.
# R is made for the app's package, for the packages of the project that import their own R without holding
# an R.java, and for every AAR's package.
set -e
out=target
for a in $out/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; unzip -qo $a -d $d 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out/aar-classes
done
libres=$(for r in $out/aar/*/res; do [ -d $r ] && printf ' -S %s' $r; done)
own=com.caverock.androidsvg:com.selrovik.android.korraonboarding:com.selrovik.ui.convexbutton:com.selrovik.ui.validationedittext
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $out/aar/*/AndroidManifest.xml | sort -u | paste -sd:)
mkdir -p $out/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r -F $out/resources.ap_ \
  --extra-packages $own:$pkgs -S src/main/res $libres -A src/main/assets
