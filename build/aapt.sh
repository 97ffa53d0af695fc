#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes, their res
# are compiled by Debian's aapt with the app's and Capacitor's into target/app.apk (the resource apk
# that Robolectric loads) and give the R classes of Capacitor and of each AAR.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/aar/unpacked r=target/generated-sources/r
rm -rf $out $r target/assets
mkdir -p $out $r target/classes target/assets
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
    d=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
    if [ -d "$d/res" ]; then
        # aapt v1 knows neither API 31's android:lStar nor the short form <id name="x"/>.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/"android:lStar"/d' \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
cp -r src/main/assets/. $cap/assets/native-bridge.js target/assets/
aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A target/assets -J $r -F target/app.apk
# The committed R classes are the ones compiled.
rm $r/br/com/milemex/gestao/R.java $r/androidx/viewpager/R.java
