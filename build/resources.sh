#!/bin/sh
# Run by Maven at generate-sources: unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes (Maven puts no AAR on a class path) and links
# the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/resources.apk, with R sources for each library package.
set -e
t=target
cap=node_modules/@capacitor
res="-S src/main/res -S $cap/android/capacitor/src/main/res"
pkgs=com.getcapacitor.android:com.capacitorjs.plugins.pushnotifications
mkdir -p $t/classes $t/assets $t/generated-sources/r
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf $d
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f $j ] && unzip -qo $j -d $t/classes
  done
  if [ -d $d/res ]; then
    # aapt v1 rejects <id name="x"/>; <item type="id" name="x"/> is the same resource.
    find $d/res -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|g' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
cp -r src/main/assets/. $cap/android/capacitor/src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets \
  -J $t/generated-sources/r --extra-packages $pkgs -F $t/resources.apk
# The committed ist.enigma.app.R keeps its ids; aapt's copy is not compiled.
rm $t/generated-sources/r/ist/enigma/app/R.java
