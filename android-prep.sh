#!/bin/sh
# Przygotowanie budowania (faza generate-sources w pom.xml): rozpakowuje AAR-y androidx na sciezke
# klas, pobiera zrodla Capacitora z npm, pakuje zasoby aaptem (R bibliotek do target/gen), zapisuje
# konfiguracje Robolectrica i certyfikat stand-ina przekaznika (stubs/) dla localhost.
set -e
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
CAP=$T/capacitor/package/capacitor/src/main
mkdir -p $T/classes $T/test-classes $T/gen $T/test-config/com/android/tools
if [ ! -d $CAP ]; then
  (cd $T && npm pack --silent @capacitor/android@7.4.4 >/dev/null && mkdir -p capacitor && tar xzf capacitor-android-7.4.4.tgz -C capacitor)
fi

RES="-S src/main/res -S $CAP/res"
PKGS=com.getcapacitor.android
for a in $T/aar/*/*.aar; do
  d=$T/aars/$(basename $a .aar)
  rm -rf $d && mkdir -p $d && unzip -q $a -d $d
  case $a in */test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    # 11: nothing under META-INF to leave out
    if [ -f $j ]; then unzip -qo $j -d $out -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; fi
  done
  if [ -n "$(ls $d/res 2>/dev/null)" ]; then
    # aapt v1 nie zna <id name="x"/> z nowszych AAR-ow
    find $d/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done

# android:lStar (API 31) brakuje we framework-res API 29: jednoatrybutowy pakiet "android"
X=$T/fwext
mkdir -p $X/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $X/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $X/res/values/attrs.xml
aapt package -f -x -M $X/AndroidManifest.xml -S $X/res -F $X/fwext.apk

rm -f $T/resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I $FW -I $X/fwext.apk $RES -A $CAP/assets --extra-packages $PKGS \
  -J $T/gen -F $T/resources.ap_ 2>&1 | grep -v 'is beyond type entryCount' || true
test -f $T/resources.ap_
# R aplikacji jest w src/main/java (recznie pisany, z przypietymi id), bez kopii od aapt
rm -f $T/gen/app/drasatia/messenger/R.java

cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=app.drasatia.messenger
PROPS

# certyfikat przekaznika dla localhost; ten sam plik jest magazynem zaufania JVM testow
if [ ! -f $T/relay.p12 ]; then
  keytool -genkeypair -alias relay -keyalg EC -groupname secp256r1 -dname CN=localhost \
    -ext san=dns:localhost -validity 3650 -storetype PKCS12 \
    -keystore $T/relay.p12 -storepass drasatia >/dev/null 2>&1
fi
